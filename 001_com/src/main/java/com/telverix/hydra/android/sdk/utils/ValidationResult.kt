/*
 * Carries one check's outcome: isError true means rejected, and message then says why.
 */
package com.telverix.hydra.android.sdk.utils

data class ValidationResult(val isError: Boolean, val message: String)
