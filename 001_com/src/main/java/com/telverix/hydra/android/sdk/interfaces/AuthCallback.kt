/*
 * Suspending success and error callbacks that carry no payload.
 */
package com.telverix.hydra.android.sdk.interfaces

interface AuthCallback {
    suspend fun notifySuccess()
    suspend fun notifyError()
}
