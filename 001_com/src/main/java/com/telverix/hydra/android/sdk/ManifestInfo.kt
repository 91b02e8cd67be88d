/*
 * Reads the app's manifest meta-data once and resolves a package name. A "packageName" meta-data
 * entry is preferred, and the context's package name is used when that entry is absent or empty. A
 * single shared instance is created lazily under double-checked locking.
 */
package com.telverix.hydra.android.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

internal class ManifestInfo(context: Context) {
    var packageName: String? = null
        private set

    init {
        // Any failure while looking up the application info yields null, which is then replaced by
        // an empty Bundle, so the reads below need no null check.
        var manifest: Bundle? = try {
            val packageManager = context.packageManager
            val pkg = packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            pkg.metaData
        } catch (t: Throwable) {
            null
        }

        if (manifest == null) {
            manifest = Bundle()
        }

        if (packageName == null) {
            packageName = _getManifestStringValueForKey(manifest, "packageName")

            // An empty meta-data value also falls back to the context's package name.
            if (packageName.isNullOrEmpty()) {
                packageName = context.packageName
            }
        }
    }

    private fun _getManifestStringValueForKey(manifest: Bundle, name: String): String? {
        try {
            // Values of any type are turned to text, so an integer entry becomes its decimal
            // string.
            return manifest[name]?.toString()
        } catch (t: Throwable) {
            return null
        }
    }

    companion object {
        @Volatile
        private var instance: ManifestInfo? = null

        /**
         * Only the first call's context is used, and contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): ManifestInfo {
            return instance ?: synchronized(this) {
                instance ?: ManifestInfo(context).also { instance = it }
            }
        }

        /**
         * Returns null until the context overload has been called once.
         */
        fun getInstance(): ManifestInfo? {
            return instance
        }
    }
}
