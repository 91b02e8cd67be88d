package com.telverix.hydra.android.sdk.callbacks

/**
 * Holds the failure-flush lifecycle callback.
 */
class CallbackManager : BaseCallbackManager() {
    // ── Client Callbacks ──
    var flushListener: FailureFlushListener? = null
    /**
     * The override only forwards to flushListener, so both names read and write the same listener.
     */
    override var failureFlushListener: FailureFlushListener?
        get() = flushListener
        set(value) { flushListener = value }
}
