/*
 * Same shape as encodingMode0: three read-only Stream values and no logic.
 */
package com.melsalix.httpapi.body.webra2

class encodingMode1(
    val main   : Stream,
    val second : Stream,
    val third  : Stream
)
