/*
 * Exception subclass that carries only a message and adds no other state.
 */
package com.telverix.hydra.android.sdk.exceptions

class HydraConfigurationException(message: String) : Exception(message)
