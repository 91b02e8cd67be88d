/*
 * Returns the device's API level through a plain method call.
 */
package com.telverix.hydra.pushbase.utils

import android.os.Build

public object BuildConfigUtil {

    public fun getVersionSDKInt(): Int {
        return Build.VERSION.SDK_INT
    }

}
