/*
 * Describes a container's type, banner, size, position, radius and padding as optional strings,
 * plus Android screen data.
 */
package com.telverix.hydra.gamification.model

import com.google.gson.annotations.SerializedName

data class ContainerConfig(
    val type: String? = null,
    val bannerId: String? = null,
    val height: String? = null,
    val width: String? = null,
    val position: String? = null,
    val borderRadius: String? = null,
    @SerializedName("vertical_padding") val verticalPadding: String? = null,
    @SerializedName("horizontal_padding") val horizontalPadding: String? = null,
    val android: AndroidScreenData? = null
)
