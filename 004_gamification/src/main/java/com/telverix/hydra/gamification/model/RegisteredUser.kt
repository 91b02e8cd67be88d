/*
 * Carries a registered user's identifiers; all six are nullable and default to null, so partial
 * data still constructs.
 */
package com.telverix.hydra.gamification.model

data class RegisteredUser(
    val userId: String? = null,
    val gluId: String? = null,
    val referralLink: String? = null,
    val sessionId: String? = null,
    val client: String? = null,
    val deviceId: String? = null
)
