package com.telverix.hydra.example

import android.app.Application
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.utils.LogType

/**
 * The host's part: build the SDK's config from the settings and initialize the SDK. The settings
 * are system properties: hydra.example.baseUrl and hydra.example.sslPublicKey (the backend and its
 * pin), hydra.example.accountId and hydra.example.logLevel.
 */
open class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Only accountId and logLevel have defaults; an unset baseUrl or sslPublicKey passes null.
        // A logLevel that names no LogType constant makes valueOf throw, and the app fails to
        // start.
        val config = HydraConfig.Builder(this, System.getProperty("hydra.example.accountId", "example-account"))
            .baseURL(System.getProperty("hydra.example.baseUrl"))
            .sslPublicKey(System.getProperty("hydra.example.sslPublicKey"))
            .debugLevel(LogType.valueOf(System.getProperty("hydra.example.logLevel", "VERBOSE")))
            .build()
        HydraAPI.initialize(this, config)
    }
}
