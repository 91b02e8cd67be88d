/*
 * Enumerates six notification style constants, three of them carousel variants.
 */
package com.telverix.hydra.pushbase.notification.model

enum class STYLE {
    BIG_TEXT,
    BIG_PICTURE,
    VIDEO,
    MANUAL_CAROUSEL,
    AUTO_CAROUSEL,
    FILMSTRIP_CAROUSEL
}
