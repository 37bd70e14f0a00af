/*
 * Holds two read-only Stream values, main and second, and nothing else.
 */
package com.melsalix.httpapi.body.webra2

class encodingMode3(
    val main   : Stream,
    val second : Stream
)
