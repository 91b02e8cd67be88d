/*
 * Keeps one row per account holding the client id and secret in encrypted form. The extension
 * function turns a row back into usable credentials by decrypting both fields with the key that
 * XORCipher supplies.
 */
package com.telverix.hydra.android.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telverix.hydra.android.sdk.network.ClientCredentialsResponse
import com.telverix.hydra.android.sdk.utils.XORCipher
import unnamed.SecurityUtil

/**
 * An account's client credentials, both stored encrypted.
 */
@Entity(tableName = "ClientSecret")
data class ClientSecret(
    @PrimaryKey @ColumnInfo(name = "account_id") val accountId: String,
    @ColumnInfo(name = "client_id") val clientId: String,
    @ColumnInfo(name = "client_secret") val clientSecret: String
)

/** The decrypted credentials, or null when they cannot be decrypted. */
fun ClientSecret.toClientCredentialsResponse(): ClientCredentialsResponse? = try {
    val key = XORCipher.getSecretKey()
    val id = SecurityUtil.decrypt(clientId, key)
    val secret = SecurityUtil.decrypt(clientSecret, key)
    /**
     * Both fields must decrypt to non-empty text. If either half fails, the result is null instead
     * of partial credentials, and so is any exception from key lookup or decryption.
     */
    if (id.isNullOrEmpty() || secret.isNullOrEmpty()) null else ClientCredentialsResponse(id, secret)
} catch (e: Exception) {
    null
}
