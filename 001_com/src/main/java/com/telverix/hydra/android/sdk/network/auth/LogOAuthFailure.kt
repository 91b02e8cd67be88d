package com.telverix.hydra.android.sdk.network.auth

import com.telverix.hydra.android.sdk.utils.Logger

/** Logs a generic failure when performing OAuth operations. */
internal class LogOAuthFailure {

  suspend operator fun invoke() {
    // Carries no cause or status code, so the log shows only that the call failed.
    Logger.e("VisitorAuthService", "performOAuth failed")
  }
}
