/*
 * Holds a device's model naming strings, reached through InfoDeviceResponseData.model.
 */
package com.melsalix.httpapi.body.webra2

class ModelInfo(
    val model_type: String,
    val modelname: String,
    val activex_model: String,
    val model: String,
    val modelname_std: String
)
