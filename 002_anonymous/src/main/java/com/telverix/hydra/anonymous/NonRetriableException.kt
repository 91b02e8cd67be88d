package com.telverix.hydra.anonymous

/**
 * Signals a failure that must not be retried, carrying the response code.
 */
internal class NonRetriableException(val responseCode: Int, message: String) : Exception(message)
