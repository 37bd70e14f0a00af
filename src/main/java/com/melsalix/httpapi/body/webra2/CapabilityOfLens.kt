/*
 * Holds lens capability values: integer zoom, focus and iris bounds, with iris_type as the only
 * String field.
 */
package com.melsalix.httpapi.body.webra2

class CapabilityOfLens (
    val type: Int,
    val mfz: Int,
    val focus_comp_dnn: Int,
    val zoom_min: Int,
    val zoom_max: Int,
    val focus_comp_temp: Int,
    val focus_min: Int,
    val focus_max: Int,
    val iris_type: String,
    val iris_max: Int,
    val iris_min: Int
)
