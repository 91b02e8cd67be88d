/*
 * Asks the package manager for the app's own package info and hashes each signing certificate it
 * returns, giving one string per certificate.
 */
package com.telverix.hydra.android.sdk.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * The app's signing certificates as SHA-256 digests, upper-case hex pairs joined by colons.
 */
object SignatureKeyHelper {

    @Suppress("DEPRECATION")
    @SuppressLint("PackageManagerGetSignatures")
    fun getApplicationSignature(context: Context): List<String> {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0
        )
        // On Android P and later the current signers from signingInfo come first. Older releases,
        // or a missing signingInfo, fall back to the deprecated signatures array.
        val signatures: Array<Signature>? =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else null)
                ?: info.signatures
        // With no signatures the result is an empty list. Each digest byte becomes two hex digits,
        // so the bytes 0x0A and 0xFF give 0A:FF.
        return signatures.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString(":") { "%02X".format(it) }
        }
    }
}
