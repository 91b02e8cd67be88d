/*
 * Two gateway values whose name() and valueOf() spellings are lowercase: fcm and xiaomi.
 */
package com.telverix.hydra.pushbase.notification.model

enum class GATEWAY {
    fcm,
    xiaomi,
}
