/*
 * Wraps one app-private SharedPreferences file behind typed helpers that choose the getter or
 * putter from the runtime type of the value. All calls after init share that one instance. Writes
 * go through apply, so they return before reaching disk.
 */
package com.telverix.hydra.android.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's preferences. [init] must run first (HydraAPI does it); reads return the given default
 * when the key is absent, and the default's type decides which typed getter is used.
 */
object SharedPrefsHelper {
    private const val PREFS_NAME = "hydra_sdk_prefs"

    /**
     * Any access before init throws UninitializedPropertyAccessException; isInitialized lets
     * callers check first.
     */
    lateinit var encryptedSharedPrefs: SharedPreferences
        private set

    fun init(context: Context) {
        encryptedSharedPrefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isInitialized(): Boolean = this::encryptedSharedPrefs.isInitialized

    @Suppress("UNCHECKED_CAST")
    fun <T> read(key: String, defaultValue: T): T = with(encryptedSharedPrefs) {
        // The default's type picks the getter. read(key, 0L) calls getLong, but passing 0 (an Int)
        // calls getInt, which throws ClassCastException when a Long is stored under that key.
        when (defaultValue) {
            is Boolean -> getBoolean(key, defaultValue)
            is Int -> getInt(key, defaultValue)
            is Long -> getLong(key, defaultValue)
            is Float -> getFloat(key, defaultValue)
            else -> getString(key, defaultValue as String?)
        } as T
    }

    fun write(key: String, value: Any?) {
        encryptedSharedPrefs.edit().apply {
            // Other types, such as a Double, are stored as their toString text. A null value goes
            // through putString(key, null), which removes the key.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value?.toString())
            }
        }.apply()
    }

    fun remove(key: String) = encryptedSharedPrefs.edit().remove(key).apply()

    fun removeAll() = encryptedSharedPrefs.edit().clear().apply()

    fun contains(key: String): Boolean = encryptedSharedPrefs.contains(key)
}
