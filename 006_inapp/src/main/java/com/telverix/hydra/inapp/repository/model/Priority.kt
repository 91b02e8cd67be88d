/*
 * Two-value enum, PROMO or TRANS, with no fields or methods.
 */
package com.telverix.hydra.inapp.repository.model

enum class Priority {
    PROMO, TRANS,
}
