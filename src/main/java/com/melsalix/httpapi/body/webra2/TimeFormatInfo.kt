/*
 * Holds the time and date format settings as integers.
 */
package com.melsalix.httpapi.body.webra2

class TimeFormatInfo (
    val timeFormat: Int,
    val dateFormat: Int
    )
