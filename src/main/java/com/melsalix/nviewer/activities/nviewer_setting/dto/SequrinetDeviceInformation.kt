package com.melsalix.nviewer.activities.nviewer_setting.dto

/**
 * Generated equals and hashCode cover every field, including user_pw, not only idx.
 */
data class SequrinetDeviceInformation(
    val mac: String,
    val user_id: String,
    val user_pw: String,
    val auto_login: Int,
    val idx: Int,
    val sequrinet_id: String,
    val dvr_server_name: String
)
