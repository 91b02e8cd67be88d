/*
 * Looks up the default HydraAPI instance for a context, returning null when none exists.
 */
package com.telverix.hydra.firebase

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI

object HydraInstanceManager {

    fun getDefaultInstance(context: Context): HydraAPI? {
        return HydraAPI.getDefaultInstance(context)
    }
}
