/*
 * Models a call's outcome as a success with status code and payload, a general failure, or an SSL
 * failure.
 */
package com.telverix.hydra.android.sdk.network.dto

sealed class NetworkResult<out T> {
    data class Success<T>(
        val responseCode: Int,
        val data: T,
        val responseMessage: String = ""
    ) : NetworkResult<T>()
    /**
     * Typing with Nothing under the covariant out T lets each failure case fit any
     * NetworkResult<T>.
     */
    data class Error(val exception: Throwable) : NetworkResult<Nothing>()
    data class SslError(val exception: Throwable) : NetworkResult<Nothing>()
}
