/*
 * Callback interface invoked with a Token once one becomes available.
 */
package com.telverix.hydra.pushbase.listener

import com.telverix.hydra.pushbase.model.Token

interface TokenAvailableListener {
    fun onTokenAvailable(token: Token)
}
