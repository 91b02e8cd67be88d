/*
 * Wraps a ResponseCallback as a success lambda passing the response string to notifySuccess.
 */
package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.interfaces.ResponseCallback

fun fetchCampaignTriggersOnSuccess(callback: ResponseCallback): (String) -> Unit {
    return { response -> callback.notifySuccess(response) }
}
