/*
 * Contract for saving and reading back a single push token string.
 */
package com.telverix.hydra.firebase.repository

interface LocalRepository {
    fun setPushToken(token: String)
    fun getPushToken(): String
}
