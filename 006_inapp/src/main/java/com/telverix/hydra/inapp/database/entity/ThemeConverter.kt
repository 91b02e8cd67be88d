/*
 * Converts string maps to Gson JSON encrypted by SecurityUtil with XORCipher's key, and reverses
 * both steps on read; as a provided converter, an instance must be given to the database builder.
 */
package com.telverix.hydra.inapp.database.entity

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter

import com.telverix.hydra.android.sdk.utils.XORCipher
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import unnamed.SecurityUtil

@ProvidedTypeConverter
class ThemeConverter {
    @TypeConverter
    fun fromString(value: String?): Map<String, String>? {
        val listType: Type = object : TypeToken<Map<String, String>>() {}.type
        // Falls back to the stored text when it can't be decrypted
        var themeNameString: String = value ?: ""
        try {
            // If this throws, including the NPE from !! on a null result, the raw text is parsed
            // instead; a null column becomes an empty string.
            themeNameString =
                SecurityUtil.decrypt(value, XORCipher.getSecretKey())!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val data: String = themeNameString
        return Gson().fromJson(data, listType)
    }

    @TypeConverter
    fun fromStringMap(map: Map<String, String>?): String {
        val modelString = Gson().toJson(map)
        var themeNameString: String = modelString
        try {
            // A null result stores an empty string, and an exception keeps the plain JSON.
            themeNameString =
                SecurityUtil.encrypt(modelString, XORCipher.getSecretKey()) ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return themeNameString
    }
}
