/*
 * Enumerates kinds of user update, each carrying a fixed string code.
 */
package com.telverix.hydra.android.sdk

enum class UserUpdateType(val type: String) {
    PROFILE("profile"),
    PUSH_OPTED("pushOpted"),
    FCM_TOKEN("fcmToken"),
    MI_TOKEN("miToken"),
    PREFERENCES("preferences")
}
