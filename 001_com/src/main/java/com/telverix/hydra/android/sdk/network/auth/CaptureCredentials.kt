package com.telverix.hydra.android.sdk.network.auth

import kotlin.jvm.internal.Ref

/** Captures the fetched client credentials into the provided [credentials] reference. */
internal class CaptureCredentials(private val credentials: Ref.ObjectRef<Pair<String, String>?>) {
  suspend operator fun invoke(clientId: String, clientSecret: String) {
    // Overwrites any earlier pair, so only the most recent successful fetch is kept.
    credentials.element = clientId to clientSecret
  }
}
