package com.telverix.hydra.android.sdk.network.auth

import kotlin.jvm.internal.Ref

/** Marks the operation as successful by setting the provided [success] reference. */
internal class MarkSuccess(private val success: Ref.BooleanRef) {
  suspend operator fun invoke() {
    // Only ever sets true; nothing here resets the flag for a later attempt.
    success.element = true
  }
}
