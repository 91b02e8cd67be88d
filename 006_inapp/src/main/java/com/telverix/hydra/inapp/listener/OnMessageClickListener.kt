/*
 * Callback interface that receives a Context and a CTA and returns a Boolean.
 */
package com.telverix.hydra.inapp.listener

import android.content.Context
import com.telverix.hydra.inapp.repository.model.CTA

interface OnMessageClickListener {
    fun onMessageClick(context: Context, cta: CTA): Boolean
}
