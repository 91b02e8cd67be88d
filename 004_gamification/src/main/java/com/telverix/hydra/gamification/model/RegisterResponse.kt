/*
 * Holds a registration reply, where success defaults to false and data to null.
 */
package com.telverix.hydra.gamification.model

data class RegisterResponse(
    val success: Boolean = false,
    val data: RegisterData? = null
)
