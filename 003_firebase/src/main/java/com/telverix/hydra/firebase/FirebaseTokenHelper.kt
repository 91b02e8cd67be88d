package com.telverix.hydra.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Fetches the current FCM push token for Firebase.
 */
internal object FirebaseTokenHelper {
     /**
      * Returns an asynchronous Task; callers must attach listeners to read the token or the
      * failure.
      */
     internal fun getToken(): Task<String> = FirebaseMessaging.getInstance().token
}
