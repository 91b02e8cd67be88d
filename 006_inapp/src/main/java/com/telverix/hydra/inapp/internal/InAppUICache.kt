package com.telverix.hydra.inapp.internal

import com.telverix.hydra.inapp.listener.OnMessageClickListener
import com.telverix.hydra.inapp.listener.SelfHandledInAppMessageListener

/**
 * Cache holding the UI listeners of an SDK instance.
 *
 */
internal class InAppUICache {
    var clickListener: OnMessageClickListener? = null
    var selfHandledListener: SelfHandledInAppMessageListener? = null
}
