/*
 * Holds three read-only Stream values, with no logic or checks.
 */
package com.melsalix.httpapi.body.webra2

class encodingMode0(
    val main   : Stream,
    val second : Stream,
    val third  : Stream
)
