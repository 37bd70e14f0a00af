package com.melsalix.nviewer.activities.nviewer_setting.dto

import com.google.gson.annotations.SerializedName

/**
 * Generated equals and hashCode cover every field, including user_pw, not only idx. The serialized
 * names are the keys DBAdapter.fetchServerListToJsonString writes.
 */
data class SequrinetDeviceInformation(
    val mac: String,
    @SerializedName("user") val user_id: String,
    @SerializedName("pw") val user_pw: String,
    @SerializedName("autoLogin") val auto_login: Int,
    val idx: Int,
    val sequrinet_id: String,
    @SerializedName("servername") val dvr_server_name: String
)
