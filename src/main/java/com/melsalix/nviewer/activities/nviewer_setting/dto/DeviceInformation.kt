/*
 * Pairs the local and sequrinet device lists in one immutable value.
 */
package com.melsalix.nviewer.activities.nviewer_setting.dto

/**
 * Neither list may be null, but either may be empty.
 */
data class DeviceInformation (
    val local: List<LocalDeviceInformation>,
    val sequrinet: List<SequrinetDeviceInformation>
)
