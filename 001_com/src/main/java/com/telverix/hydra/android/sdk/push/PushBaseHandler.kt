/*
 * Optional push module contract that receives app-open and logout events.
 */
package com.telverix.hydra.android.sdk.push

import android.content.Context

internal interface PushBaseHandler {
    fun onLogOut(context: Context)

    fun onAppOpen(context: Context)
}
