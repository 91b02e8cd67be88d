package com.telverix.hydra.gamification.model

import com.google.gson.annotations.SerializedName

/**
 * "_id" and "__v" map to id and version, and visible defaults to true when the key is absent.
 */
data class EntryPointData(
    @SerializedName("_id")
    val id: String = "",
    val status: String? = null,
    val visible: Boolean = true,
    val name: String? = null,
    val consumer: String? = null,
    val client: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val triggerType: String? = null,
    val actionEventConfig: ActionEventConfig? = null,
    @SerializedName("__v")
    val version: String? = null,
    val mobile: MobileConfig? = null,
    val visibility: EntryPointVisibility? = null,
)
