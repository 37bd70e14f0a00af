/*
 * Describes one video stream: size is a String, while fps, bitrate and codec are integers.
 */
package com.melsalix.httpapi.body.webra2

class Stream (
    val fps: Int,
    val size: String,
    val bitrate: Int,
    val codec: Int
)
