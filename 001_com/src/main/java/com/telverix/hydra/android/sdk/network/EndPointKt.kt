@file:JvmName("EndPointKt")

package com.telverix.hydra.android.sdk.network

import com.telverix.hydra.android.sdk.utils.XORCipher
import unnamed.SecurityUtil

/**
 * This must stay in step with getPayload so the encrypted bodies are labelled octet-stream.
 */
fun EndPoint.getContentType() = if(this.encrypt) "application/octet-stream" else "application/json"

/**
 * Encrypts with XORCipher.getSecretKey() only for encrypt endpoints, otherwise returns the body as
 * given.
 */
fun EndPoint.getPayload(body: String) =
    if(this.encrypt)
        SecurityUtil.encrypt(
            body,
            XORCipher.getSecretKey()
        )
    else body
