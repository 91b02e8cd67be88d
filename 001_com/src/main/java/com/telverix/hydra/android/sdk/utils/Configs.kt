/*
 * Holds HTTP method names as string constants in a companion object named RequestType.
 */
package com.telverix.hydra.android.sdk.utils

class Configs {

    companion object RequestType {

        const val get: String = "GET"

        const val post: String = "POST"

        const val put: String = "PUT"

        const val delete: String = "DELETE"
    }
}
