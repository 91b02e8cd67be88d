package com.telverix.hydra.android.sdk.analytics

import com.telverix.hydra.android.sdk.UserUpdateType

/**
 * Base contract for all analytics event hooks.
 *
 * The full set of event-hook methods is declared here so that any
 * processor parameters can be left as [BaseAnalyticsManager].
 */
abstract class BaseAnalyticsManager {
    /**
     * The identifierType default lets callers omit it; overriding methods cannot redeclare
     * defaults.
     */
    abstract fun pushUserSignup(cuid: String, firstName: String?, lastName: String?, email: String?, phone: String?, customData: Map<String, Any>?, identifierType: String? = null)
    abstract fun pushUserSignin(cuid: String, firstName: String?, lastName: String?, email: String?, phone: String?, customData: Map<String, Any>?, identifierType: String? = null)
    abstract fun pushUserUpdate(cuid: String, firstName: String?, lastName: String?, email: String?, phone: String?, customData: Map<String, Any>?, subscriptions: List<Any>?, updateType: UserUpdateType)
    /**
     * A null pushOpted is the default when the caller gives no opt-in value.
     */
    abstract fun pushUserAutoUpdate(pushOpted: Boolean? = null, updateType: UserUpdateType)
    abstract fun pushUserSignOut(cuid: String)
    abstract fun pushEvent(eventName: String, attributes: Map<String, Any>?)
    abstract fun pushDLREvent(eventName: String, attributes: Map<String, Any?>?)
    abstract fun pushScreenView(screenName: String, screenClass: String? = null, url: String? = null, extraAttributes: Map<String, Any>? = null)
}
