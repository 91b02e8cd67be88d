/*
 * Public single-method interface taking a Context, with no implementation in these files.
 */
package com.telverix.hydra.android.sdk.push.listener

import android.content.Context

interface AppBackgroundListener {
    fun isAppInBackground(context: Context)
}
