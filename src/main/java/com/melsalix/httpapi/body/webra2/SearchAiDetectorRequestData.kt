/*
 * Holds search parameters: sixteen per-channel check_ch strings, start and end times split into
 * string parts from year to second, an event_type_mask string and a search string.
 */
package com.melsalix.httpapi.body.webra2

/**
 * Only engine, type, direction and count are integers; every other property, including the time
 * parts and the log_id pair, is a String, so numeric values such as years go in as text.
 */
class SearchAiDetectorRequestData (
    val check_ch0: String,
    val check_ch1: String,
    val check_ch2: String,
    val check_ch3: String,
    val check_ch4: String,
    val check_ch5: String,
    val check_ch6: String,
    val check_ch7: String,
    val check_ch8: String,
    val check_ch9: String,
    val check_ch10: String,
    val check_ch11: String,
    val check_ch12: String,
    val check_ch13: String,
    val check_ch14: String,
    val check_ch15: String,
    val fromyear: String,
    val frommonth: String,
    val fromday: String,
    val fromhour: String,
    val fromminute: String,
    val fromsecond: String,
    val toyear: String,
    val tomonth: String,
    val today: String,
    val tohour: String,
    val tominute: String,
    val tosecond: String,
    val event_type_mask: String,
    val search_str : String,
    val engine: Int,
    val type: Int,
    val log_id: String,
    val log_id_overflow: String,
    val direction: Int,
    val count: Int
)
