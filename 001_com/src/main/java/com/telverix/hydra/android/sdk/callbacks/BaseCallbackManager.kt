package com.telverix.hydra.android.sdk.callbacks

/**
 * Base contract for callback lifecycle hooks.
 */
abstract class BaseCallbackManager {
    /**
     * Nullable, so no listener may be registered.
     */
    abstract var failureFlushListener: FailureFlushListener?
}
