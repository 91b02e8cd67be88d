/*
 * Wraps an AuthCallback as a no-argument suspend lambda that calls notifyError.
 */
package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.interfaces.AuthCallback

fun performAuthorizationOnError(authCallback: AuthCallback): (suspend () -> Unit) {
    return {authCallback.notifyError()}
}
