/*
 * Enumerates the push services a Token can belong to; only FCM exists.
 */
package com.telverix.hydra.pushbase.model

enum class PushService {
    FCM
}
