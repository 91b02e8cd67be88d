/*
 * Wraps a ResponseCallback as an error lambda forwarding a nullable code and message to
 * notifyError.
 */
package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.interfaces.ResponseCallback

fun fetchClientCredentialsOnError(callback: ResponseCallback): (Int?, String?) -> Unit {
    return { code, message -> callback.notifyError(code, message) }
}
