package com.telverix.hydra.firebase

import androidx.annotation.VisibleForTesting
import com.telverix.hydra.android.sdk.HydraAPI
import java.util.LinkedHashMap

/**
 * Provides FcmController instances scoped by Hydra instance (account ID).
 *
 * One controller per Hydra instance (account ID).
 */
object FcmInstanceProvider {

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val controllerCache: MutableMap<String, FcmController> = LinkedHashMap()

    /**
     * Throws IllegalArgumentException when the account ID is null or empty; otherwise returns the
     * single controller cached for that account.
     */
    internal fun getControllerForInstance(hydraInstance: HydraAPI): FcmController {
        val accountId: String? = hydraInstance.coreState.config?.accountId
        require(!accountId.isNullOrEmpty()) { "Account ID cannot be null or empty" }

        println("Controller Size : ${controllerCache.size}")

        // Fast path - try to get existing controller without locking
        controllerCache[accountId]?.let { return it }

        // Slow path - acquire lock and create new controller in a thread-safe manner
        return synchronized(FcmInstanceProvider::class.java) {
            // getOrPut under the class lock ensures that concurrent first calls for one account
            // create only one controller, even after both missed the unlocked lookup.
            controllerCache.getOrPut(accountId) { FcmController(hydraInstance) }
        }
    }
}
