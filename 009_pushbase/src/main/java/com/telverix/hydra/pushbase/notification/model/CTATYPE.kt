/*
 * Kinds of action a CTA can carry: external URL, deep link, or UNKNOWN.
 */
package com.telverix.hydra.pushbase.notification.model

enum class CTATYPE {
    EXTERNAL_URL,
    DEEP_LINK,
    UNKNOWN,
}
