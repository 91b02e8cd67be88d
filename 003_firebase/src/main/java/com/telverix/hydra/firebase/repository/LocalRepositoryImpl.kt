/*
 * Stores the push token in shared preferences under one fixed key, delegating reads and writes to
 * SharedPrefsHelper.
 */
package com.telverix.hydra.firebase.repository

import com.telverix.hydra.android.sdk.utils.SharedPrefsHelper

object LocalRepositoryImpl : LocalRepository {

    private const val PUSH_TOKEN_KEY = "PUSH_TOKEN"

    override fun setPushToken(token: String) {
        SharedPrefsHelper.write(PUSH_TOKEN_KEY, token)
    }

    override fun getPushToken(): String {
        // An empty string is passed as the default value for this read.
        return SharedPrefsHelper.read(PUSH_TOKEN_KEY, "")
    }
}
