/*
 * Room type converter that passes EncryptedData through SecurityUtil.encrypt when saving and
 * SecurityUtil.decrypt when loading, using the key from XORCipher.getSecretKey(). Null or empty
 * input maps to null in both directions. Any exception is printed, and the converter returns null.
 */
package com.telverix.hydra.android.sdk.database.db

import androidx.room.TypeConverter

import com.telverix.hydra.android.sdk.utils.XORCipher

import unnamed.SecurityUtil

class EncryptionConverter {

    @TypeConverter
    fun fromEncryptedData(encryptedData: EncryptedData?): String? {
        return if (encryptedData?.value.isNullOrEmpty()) null
        else try {
            SecurityUtil.encrypt(encryptedData?.value, XORCipher.getSecretKey())!!
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @TypeConverter
    fun toEncryptedData(value: String?): EncryptedData? {
        return if (value.isNullOrEmpty()) null
        else try {
            val decrypted = SecurityUtil.decrypt(value, XORCipher.getSecretKey())!!
            EncryptedData(decrypted)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
