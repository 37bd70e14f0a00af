/*
 * Holds a device's chip capability values, all as read-only integers.
 */
package com.melsalix.httpapi.body.webra2

class CapabilityOfChips (
    val jpeg_fps: Int,
    val motion_area_row: Int,
    val focus_area_row: Int,
    val type: Int,
    val focus_area_col: Int,
    val codec: Int
)
