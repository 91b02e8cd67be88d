/*
 * Holds the settings for one SDK account instance and can be passed through a Parcel. Callers
 * normally go through Builder, whose build method checks the URL, key and account rules and then
 * calls the Context constructor. That constructor reads the package name from ManifestInfo and
 * forwards everything to the primary constructor. The copy constructor duplicates an existing
 * config, including the properties declared in the class body, while createDefaultInstance gives a
 * config that has only an account id and defaults for everything else.
 */
package com.telverix.hydra.android.sdk

import android.content.Context
import android.os.Parcelable
import android.webkit.URLUtil

import androidx.annotation.RestrictTo

import com.telverix.hydra.android.sdk.exceptions.HydraConfigurationException
import com.telverix.hydra.android.sdk.utils.LogType
import com.telverix.hydra.gamification.GamificationRegion
import com.telverix.hydra.gamification.ThemeMode

import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes only primary-constructor properties to the Parcel. The gamification fields,
 * autoScreenViewEnabled and themeMode declared in the body therefore come back at their initial
 * values after unparceling, and only the copy constructor or Builder.build sets them.
 */
@Parcelize
class HydraConfig internal constructor(
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    var accountId: String,
    internal var orgId: String? = null,
    internal var packageName: String?,
    internal var sslPublicKey: String?,
    internal var isDisableAppLaunchedEvent: Boolean = false,
    internal var isDefaultInstance: Boolean,
    internal var debugLevel: Int,
    internal var remoteDebugLevel: Int,
    internal var baseURL: String? = null,
    internal var country: String? = null,
    internal var city: String? = null,
    internal var countryCode: String? = null,
    internal var captureViewPortDetails: Boolean = false,
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    var fcmConfig: FcmConfig = FcmConfig.defaultFcmConfig(),
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    val notificationConfig: NotificationConfig? = null,
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    var inAppConfig: InAppConfig? = null,
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    val notificationCenterConfig: NotificationCenterConfig? = null,
) : Parcelable {
    /**
     * This property is not in the primary constructor, so it is not parceled; the copy
     * constructor copies it by hand. It starts as true on every new instance.
     */
    var isSslPinningEnabled: Boolean = true
    /**
     * These gamification values are null on a new instance and are filled only by Builder.build or
     * copied by the copy constructor. Since they sit outside the constructor, nothing checks them
     * when the config is built.
     */
    internal var gamificationWriteKey: String? = null
    internal var gamificationRegion: GamificationRegion? = null
    internal var gamificationBaseUrl: String? = null
    /**
     * Starts as true, and only a builder given autoScreenViewEnabled(false), or a copy of such a
     * config, holds false.
     */
    internal var autoScreenViewEnabled: Boolean = true
    
    /**
     * Theme mode for gamification UI components, [ThemeMode.NONE] by default.
     */
    var themeMode: ThemeMode = ThemeMode.NONE

    /**
     * Resolves packageName from ManifestInfo for the given context and stores an empty string when
     * none is found, so configs made this way never hold a null packageName. Both debug levels
     * default to LogType.OFF.intValue().
     */
    internal constructor(
        context: Context,
        accountId: String,
        orgId: String? = null,
        isDefaultInstance: Boolean,
        baseURL: String? = null,
        sslPublicKey: String? = null,
        country: String? = null,
        city: String? = null,
        countryCode: String? = null,
        captureViewPortDetails: Boolean = false,
        isDisableAppLaunchedEvent: Boolean = false,
        debugLevel: Int = LogType.OFF.intValue(),
        remoteDebugLevel: Int = LogType.OFF.intValue(),
        fcmConfig: FcmConfig = FcmConfig.defaultFcmConfig(),
        notificationConfig: NotificationConfig? = null,
        inAppConfig: InAppConfig? = null,
        notificationCenterConfig: NotificationCenterConfig? = null,
    ) : this(
        accountId = accountId,
        orgId = orgId,
        packageName = ManifestInfo.getInstance(context).packageName ?: "",
        sslPublicKey = sslPublicKey,
        isDisableAppLaunchedEvent = isDisableAppLaunchedEvent,
        isDefaultInstance = isDefaultInstance,
        debugLevel = debugLevel,
        remoteDebugLevel = remoteDebugLevel,
        baseURL = baseURL,
        country = country,
        city = city,
        countryCode = countryCode,
        captureViewPortDetails = captureViewPortDetails,
        fcmConfig = fcmConfig,
        notificationConfig = notificationConfig,
        inAppConfig = inAppConfig,
        notificationCenterConfig = notificationCenterConfig,
    )

    /**
     * Copies every constructor property by reference, so fcmConfig and the notification and in-app
     * config objects are shared with the source rather than duplicated. Changing a var on this
     * copy, such as inAppConfig, does not affect the source, but mutating a shared config object
     * does.
     */
    internal constructor(config: HydraConfig) : this(
        accountId = config.accountId,
        orgId = config.orgId,
        packageName = config.packageName,
        sslPublicKey = config.sslPublicKey,
        isDisableAppLaunchedEvent = config.isDisableAppLaunchedEvent,
        isDefaultInstance = config.isDefaultInstance,
        debugLevel = config.debugLevel,
        remoteDebugLevel = config.remoteDebugLevel,
        baseURL = config.baseURL,
        country = config.country,
        city = config.city,
        countryCode = config.countryCode,
        captureViewPortDetails = config.captureViewPortDetails,
        fcmConfig = config.fcmConfig,
        notificationConfig = config.notificationConfig,
        inAppConfig = config.inAppConfig,
        notificationCenterConfig = config.notificationCenterConfig,
    ) {
        // These six properties are not constructor parameters, so without this block a copy would
        // silently reset them to their initial values.
        this.gamificationWriteKey = config.gamificationWriteKey
        this.gamificationRegion = config.gamificationRegion
        this.gamificationBaseUrl = config.gamificationBaseUrl
        this.autoScreenViewEnabled = config.autoScreenViewEnabled
        this.themeMode = config.themeMode
        this.isSslPinningEnabled = config.isSslPinningEnabled
    }

    /**
     * Builder class for constructing a [HydraConfig] instance.
     */
    data class Builder(
        private val context: Context,
        private var accountId: String,
        private var orgId: String? = null,
        private var baseURL: String? = null,
        private var sslPublicKey: String? = null,
        private var country: String? = null,
        private var city: String? = null,
        private var countryCode: String? = null,
        private var captureViewPortDetails: Boolean = false,
        private var fcmConfig: FcmConfig = FcmConfig.defaultFcmConfig(),
        private var notificationConfig: NotificationConfig? = null,
        private var inAppConfig: InAppConfig? = null,
        private var notificationCenterConfig: NotificationCenterConfig? = null,
        private var isDisableAppLaunchedEvent: Boolean = false,
        private var debugLevel: Int = LogType.OFF.intValue(),
        private var remoteDebugLevel: Int = LogType.OFF.intValue(),
        private var gamificationWriteKey: String? = null,
        private var gamificationRegion: GamificationRegion? = null,
        private var gamificationBaseUrl: String? = null,
        private var autoScreenViewEnabled: Boolean = true,
        private var themeMode: ThemeMode = ThemeMode.NONE,
    ) {
        /**
         * Each setter assigns one field on this same builder and returns it through apply, so
         * calls chain, and setting a field twice keeps the last value. Nothing is validated until
         * build.
         */
        fun baseURL(baseURL: String): Builder = apply { this.baseURL = baseURL }
        
        fun sslPublicKey(sslPublicKey: String): Builder = apply { this.sslPublicKey = sslPublicKey }
        
        fun orgId(orgId: String): Builder = apply { this.orgId = orgId }
        
        fun country(country: String): Builder = apply { this.country = country }
        
        fun city(city: String): Builder = apply { this.city = city }
        
        fun countryCode(countryCode: String): Builder = apply { this.countryCode = countryCode }
        
        fun captureViewPortDetails(captureViewPortDetails: Boolean): Builder = apply { this.captureViewPortDetails = captureViewPortDetails }
        
        fun fcmConfig(fcmConfig: FcmConfig): Builder = apply { this.fcmConfig = fcmConfig }
        
        fun notificationConfig(notificationConfig: NotificationConfig): Builder = apply { this.notificationConfig = notificationConfig }
        
        fun inAppConfig(inAppConfig: InAppConfig): Builder = apply { this.inAppConfig = inAppConfig }
        
        fun notificationCenterConfig(notificationCenterConfig: NotificationCenterConfig): Builder = apply { this.notificationCenterConfig = notificationCenterConfig }
        
        fun isDisableAppLaunchedEvent(isDisableAppLaunchedEvent: Boolean): Builder = apply { this.isDisableAppLaunchedEvent = isDisableAppLaunchedEvent }
        
        /**
         * The Int overload stores the value as given, with no range check, while the LogType
         * overload below stores the enum's intValue().
         */
        fun debugLevel(debugLevel: Int): Builder = apply { this.debugLevel = debugLevel }
        
        fun debugLevel(debugLevel: LogType): Builder = apply { this.debugLevel = debugLevel.intValue() }

        /**
         * Works the same way as debugLevel: the raw Int is stored unchecked, and the LogType
         * overload converts with intValue().
         */
        fun remoteDebugLevel(remoteDebugLevel: Int): Builder = apply { this.remoteDebugLevel = remoteDebugLevel }
        
        fun remoteDebugLevel(remoteDebugLevel: LogType): Builder = apply { this.remoteDebugLevel = remoteDebugLevel.intValue() }

        /**
         * The gamification values and the two flags below are kept only in the builder and applied
         * to the finished config after construction, because HydraConfig takes them as body
         * properties, not constructor arguments.
         */
        fun gamificationWriteKey(writeKey: String): Builder = apply { this.gamificationWriteKey = writeKey }

        fun gamificationRegion(region: GamificationRegion): Builder = apply { this.gamificationRegion = region }

        fun gamificationBaseUrl(baseUrl: String): Builder = apply { this.gamificationBaseUrl = baseUrl }

        fun autoScreenViewEnabled(enabled: Boolean): Builder = apply { this.autoScreenViewEnabled = enabled }
        
        /**
         * Sets the theme mode for gamification UI components.
         * @param mode Theme mode to use
         * @return Builder instance for method chaining
         */
        fun themeMode(mode: ThemeMode): Builder = apply { this.themeMode = mode }

        @Throws(HydraConfigurationException::class)
        fun build(): HydraConfig {
            // A custom baseURL and the SSL public key must be given together
            if (baseURL != null && (sslPublicKey.isNullOrEmpty() || !URLUtil.isValidUrl(baseURL))) throw HydraConfigurationException("Provide both baseURL and Public Key together")
            // This covers a key supplied while baseURL is still null. A null baseURL never reaches
            // the first check's other conditions.
            if (sslPublicKey != null && baseURL.isNullOrEmpty()) throw HydraConfigurationException("Provide both baseURL and Public Key together")
            // accountId is checked after the URL and key rules, so when both rules fail, the
            // caller sees the URL message rather than this one.
            if (accountId.isEmpty()) throw HydraConfigurationException("Compulsory fields cannot be empty")
            // The builder passes true for isDefaultInstance, as createDefaultInstance does, so the
            // app's manifest is validated when the SDK initializes with this config.
            return HydraConfig(
                context,
                accountId,
                orgId,
                true, // isDefaultInstance: the app's own config, so the manifest is validated
                baseURL,
                sslPublicKey,
                country,
                city,
                countryCode,
                captureViewPortDetails,
                isDisableAppLaunchedEvent,
                debugLevel,
                remoteDebugLevel,
                fcmConfig,
                notificationConfig,
                inAppConfig,
                notificationCenterConfig,
            ).apply {
                // Assigned inside apply on the new instance, so the returned config carries the
                // builder's gamification and theme settings even though the constructor call above
                // does not take them.
                this.gamificationWriteKey = this@Builder.gamificationWriteKey
                this.gamificationRegion = this@Builder.gamificationRegion
                this.gamificationBaseUrl = this@Builder.gamificationBaseUrl
                this.autoScreenViewEnabled = this@Builder.autoScreenViewEnabled
                this.themeMode = this@Builder.themeMode
            }
        }
    }

    /**
     * Gives a config without going through Builder, so none of build's checks run here.
     */
    companion object {
        /**
         * Passes only context and accountId, so baseURL and sslPublicKey stay null, both log
         * levels stay at OFF, and fcmConfig uses FcmConfig.defaultFcmConfig(). The packageName
         * still comes from ManifestInfo through the Context constructor.
         */
        internal fun createDefaultInstance(
            context: Context,
            accountId: String,
        ) = HydraConfig(
            context = context,
            accountId = accountId,
            isDefaultInstance = true,
        )
    }
}
