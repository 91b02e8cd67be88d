package com.telverix.hydra.android.sdk.network.auth

import com.telverix.hydra.android.sdk.utils.Logger

/** Logs a failure to fetch client credentials. */
internal class LogCredentialsFailure {
  /**
   * Either argument may be null, and it then appears as "null" in the message.
   */
  suspend operator fun invoke(code: Int?, msg: String?) {
    Logger.e("VisitorAuthService", "fetchClientCredentials failed: $code - $msg")
  }
}
