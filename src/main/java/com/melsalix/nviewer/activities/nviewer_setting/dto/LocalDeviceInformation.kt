package com.melsalix.nviewer.activities.nviewer_setting.dto

import com.google.gson.annotations.SerializedName

/**
 * Ports are held as strings, so no numeric range is enforced here. The serialized names are the
 * keys DBAdapter.fetchServerListToJsonString writes.
 */
data class LocalDeviceInformation (
    @SerializedName("servername") val dvr_server_name: String,
    val url: String,
    @SerializedName("httpport") val http_port: String,
    @SerializedName("rtspport") val rtsp_port: String,
    @SerializedName("user") val user_id: String,
    @SerializedName("pw") val user_pw: String,
    @SerializedName("autoLogin") val auto_login: Int,
    val device_type: Int,
    val mac: String,
    val sequrinet_id: String,
    val idx: Int
)
