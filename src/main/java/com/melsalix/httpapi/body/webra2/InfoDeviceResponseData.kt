/*
 * Gathers the device details nested in InfoDeviceResponse: chip and lens capabilities, three
 * Stream entries named main, second and third, and model, network and time format data.
 */
package com.melsalix.httpapi.body.webra2

/**
 * It is a plain class, not a data class, so it has no generated equals, hashCode or toString.
 */
class InfoDeviceResponseData (
    val caps_chip: CapabilityOfChips,
    val caps_lens: CapabilityOfLens,
    val main: Stream,
    val second: Stream,
    val third: Stream,
    val model: ModelInfo,
    val vendor: String,
    val vcode: VendorCode,
    val network: NetworkInfo,
    val setLanguage: String,
    val encode_mode: String,
    val timeinfo: TimeFormatInfo,
    val e0: encodingMode0,
    val e1: encodingMode1,
    val e3: encodingMode3,
    val e4: encodingMode4
)
