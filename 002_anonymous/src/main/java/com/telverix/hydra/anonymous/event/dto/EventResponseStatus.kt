/*
 * Outcome record whose defaults mean failure, code zero and an empty message.
 */
package com.telverix.hydra.anonymous.event.dto

data class EventResponseStatus(val success: Boolean = false, val code: Int = 0, val message: String = "")
