package com.melsalix.nviewer.Model

/**
 * One AI search result: its label, 0-based channel, the log id pair that pages the search, and
 * the event time in seconds. Size, confidence and box are taken but not kept (nothing shows them).
 */
class EventModel(
    val dataLabel: String?,
    val channel: Int,
    val logId: Long,
    val logIdOverflow: Long,
    width: Int,
    height: Int,
    confidence: Double,
    x1: Double,
    y1: Double,
    x2: Double,
    y2: Double,
    val timestampSec: Long,
    timestampMsec: Long
) {
    /** 1 detector, 2 face, 3 licence plate; 0 when not set. */
    var type: Int = 0
}
