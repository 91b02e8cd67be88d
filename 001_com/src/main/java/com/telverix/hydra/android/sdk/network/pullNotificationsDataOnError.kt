/*
 * Wraps a ResponseCallback as an error lambda forwarding the code and a nullable message to
 * notifyError.
 */
package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.interfaces.ResponseCallback

fun pullNotificationsDataOnError(callback: ResponseCallback): (Int, String?) -> Unit {
    return  {code, message -> callback.notifyError(code, message)}
}
