/*
 * Pairs a push token string with the PushService it belongs to.
 */
package com.telverix.hydra.pushbase.model

data class Token(val token: String, val service: PushService)
