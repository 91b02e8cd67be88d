/*
 * The outcome of decideWhoHandles: SDK displays, or app listeners handle it.
 */
package com.telverix.hydra.firebase

internal enum class HandlingDecision {
    SDK_HANDLES,
    APP_HANDLES
}
