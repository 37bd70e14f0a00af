/*
 * Groups eleven read-only String values in one object. There is no validation, so any string,
 * including an empty one, is stored as given.
 */
package com.melsalix.httpapi.body.webra2

class VendorCode(
    val sn            : String,
    val heater        : String,
    val ir_led        : String,
    val dnn           : String,
    val vendor        : String,
    val nation        : String,
    val na            : String,
    val date_index    : String,
    val sensor        : String,
    val mega          : String,
    val lens          : String
)
