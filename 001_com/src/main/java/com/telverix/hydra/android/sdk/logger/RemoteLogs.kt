/*
 * Holds one log entry's type, message and timestamp, all as strings.
 */
package com.telverix.hydra.android.sdk.logger

data class RemoteLogs(
    val logType:String,
    val message:String,
    val timestamp: String
)
