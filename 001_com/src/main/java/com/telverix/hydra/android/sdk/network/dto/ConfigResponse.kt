/*
 * Wraps config data with warning and error message lists that default to empty.
 */
package com.telverix.hydra.android.sdk.network.dto

data class ConfigResponse(
    val data: ConfigData,
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList()
)
