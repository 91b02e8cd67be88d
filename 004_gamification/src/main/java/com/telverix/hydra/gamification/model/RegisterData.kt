package com.telverix.hydra.gamification.model

/**
 * The token is null when the server issued none; the user is null when it resolved none.
 */
data class RegisterData(
    val token: String? = null,
    val user: RegisteredUser? = null
)
