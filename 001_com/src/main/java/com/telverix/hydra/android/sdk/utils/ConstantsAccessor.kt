package com.telverix.hydra.android.sdk.utils

/**
 * Hands out the constants object it was given.
 */
class ConstantsAccessor(private val constants: Constants) {
    /**
     * Constants is an object, so this is always the same single instance.
     */
    fun getConstants(): Constants = constants
}
