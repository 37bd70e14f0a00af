package com.melsalix.nviewer.activities.nviewer_setting.dto

/**
 * Ports are held as strings, so no numeric range is enforced here.
 */
data class LocalDeviceInformation (
    val dvr_server_name: String,
    val url: String,
    val http_port: String,
    val rtsp_port: String,
    val user_id: String,
    val user_pw: String,
    val auto_login: Int,
    val device_type: Int,
    val mac: String,
    val sequrinet_id: String,
    val idx: Int
)
