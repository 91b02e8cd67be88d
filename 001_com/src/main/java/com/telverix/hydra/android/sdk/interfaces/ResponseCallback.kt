/*
 * Callback that receives a response string on success, or a nullable error code and message.
 */
package com.telverix.hydra.android.sdk.interfaces

interface ResponseCallback {

    fun notifySuccess(response: String)

    fun notifyError(errorCode: Int?, errorMessage: String?)
}
