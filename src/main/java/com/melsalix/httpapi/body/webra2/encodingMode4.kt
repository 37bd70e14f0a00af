/*
 * Same two-Stream shape as encodingMode3, read-only and without behavior.
 */
package com.melsalix.httpapi.body.webra2

class encodingMode4(
    val main   : Stream,
    val second : Stream
)
