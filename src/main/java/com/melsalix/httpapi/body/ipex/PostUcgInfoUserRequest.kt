/*
 * Wraps a single read-only string, SequriID, set once at construction.
 */
package com.melsalix.httpapi.body.ipex

class PostUcgInfoUserRequest(
    val SequriID: String
) {
}
