/*
 * Wraps a ResponseCallback as an error lambda forwarding code and message to notifyError.
 */
package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.interfaces.ResponseCallback

fun fetchCampaignTriggersOnError(callback: ResponseCallback): (Int, String) -> Unit {
    return { code, message -> callback.notifyError(code, message) }
}
