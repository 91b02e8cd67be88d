/*
 * Wraps a String so that Room applies EncryptionConverter to it.
 */
package com.telverix.hydra.android.sdk.database.db

data class EncryptedData(
    val value: String
)
