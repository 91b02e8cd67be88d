/*
 * The defaults mark an unsuccessful outcome, with success false and code 0.
 */
package com.telverix.hydra.anonymous.merge.dto

data class MergeStatus(
    val success: Boolean = false,
    val code: Int = 0,
    val message: String = ""
)
