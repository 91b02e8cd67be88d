/*
 * Process-wide singleton holding mutable sets of token and non-Hydra push listeners; duplicates
 * collapse.
 */
package com.telverix.hydra.firebase.listener

import com.telverix.hydra.pushbase.listener.TokenAvailableListener

object FcmListener {
    val tokenListeners = mutableSetOf<TokenAvailableListener>()
    val nonHydraPushListener = mutableSetOf<NonHydraPushListener>()
}
