/*
 * Holds shared constants for the push module: payload field names, intent actions and extras,
 * preference keys, event names and attributes, failure reasons and pull request fields. Several
 * constants hold the same string. Only the values count when strings are compared, so any
 * constants that share a value match each other.
 */
package com.telverix.hydra.pushbase.utils

public object Constants {

    /**
     * This literal equals the platform POST_NOTIFICATIONS permission string, so the Manifest
     * field, which exists only from API 33, is not needed.
     */
    public const val NOTIFICATION_PERMISSION: String = "android.permission.POST_NOTIFICATIONS"

    /**
     * A channel is known by its id, so changing an id leaves the old channel in the system
     * settings and registers a new one.
     */
    public const val NOTIFICATION_FALLBACK_CHANNEL_ID: String = "hydra_default_channel"
    public const val NOTIFICATION_FALLBACK_CHANNEL_NAME: String = "General"
    public const val NOTIFICATION_NON_HYDRA_CHANNEL_ID: String = "hydra_non_hydra_channel"
    public const val NOTIFICATION_NON_HYDRA_CHANNEL_NAME: String = "Other Notifications"

    public const val TOKEN_REGISTERED_VIA_HYDRA: String = "TOKEN_REGISTERED_VIA_HYDRA"
    public const val TOKEN_REGISTERED_VIA_APP: String = "TOKEN_REGISTERED_VIA_APP"

    public const val NOTIFICATION_ACCOUNT_ID: String = "accountId"
    public const val NOTIFICATION_MESSAGE_ID: String = "messageId"
    public const val NOTIFICATION_GATEWAY: String = "gateway"
    public const val NOTIFICATION_CAMPAIGN_ID: String = "campaignId"
    public const val NOTIFICATION_CUID: String = "cuid"

    public const val NOTIFICATION_SCOPE: String = "scope"
    public const val NOTIFICATION_CTA_URL: String = "ctaUrl"
    public const val NOTIFICATION_VARIATION_ID: String = "variationId"
    public const val NOTIFICATION_SENDER_ID: String = "senderId"
    public const val NOTIFICATION_BODY: String = "body"
    public const val NOTIFICATION_MESSAGE: String = "message"
    /**
     * NOTIFICATION_TITLE_ATTR also holds "title", and changing one constant does not change the
     * other.
     */
    public const val NOTIFICATION_TITLE: String = "title"
    public const val NOTIFICATION_IMAGE: String = "image"
    public const val NOTIFICATION_CTA: String = "cta"


    /**
     * "type" is also the value of NOTIFICATION_MEDIA_TYPE and PULL_TYPE.
     */
    public const val NOTIFICATION_CTA_TYPE: String = "type"
    public const val NOTIFICATION_CTA_TEXT: String = "actionText"
    /**
     * The link key's value is "action" and the text key's value is "actionText", so the values do
     * not follow the constant names.
     */
    public const val NOTIFICATION_CTA_LINK: String = "action"

    public const val NOTIFICATION_EXPANDED_DETAILS: String = "expandableDetails"
    public const val NOTIFICATION_CTAS_LIST: String = "ctas"
    public const val NOTIFICATION_STYLE: String = "style"
    public const val NOTIFICATION_CUSTOM_DATA = "custom"
    public const val NOTIFICATION_CUSTOM_KEY = "key"
    public const val NOTIFICATION_CUSTOM_VALUE = "value"
    public const val NOTIFICATION_MEDIA = "media"
    public const val NOTIFICATION_MEDIA_URL = "url"
    public const val NOTIFICATION_MEDIA_TEXT = "text"
    public const val NOTIFICATION_MEDIA_TYPE = "type"

    /**
     * Unlike the payload keys, these values carry a PREF_ prefix, which keeps them from matching
     * plain payload keys such as "scope".
     */
    public const val KEY_LAST_NOTIFICATION_ID = "PREF_LAST_NOTIFICATION_ID"
    public const val KEY_LAST_SHOWN_SCOPE = "PREF_LAST_SHOWN_SCOPE"

    public const val HYDRA_NOTIFICATION_ID: String = "HYDRA_NOTIFICATION_ID"
    public const val HYDRA_NOTIFICATION_ACTION: String = "HYDRA_NOTIFICATION_ACTION"
    public const val HYDRA_NOTIFICATION_PAYLOAD = "HYDRA_NOTIFICATION_PAYLOAD"

    public const val INTENT_ACTION_NOTIFICATION_DISMISS: String =
        "ACTION_NOTIFICATION_DISMISS"

    public const val INTENT_EXIT = "INTENT_EXIT"

    public const val PUSH_NOTIFICATION_CLICK: String = "push_notification_click"
    public const val PUSH_NOTIFICATION_RECEIVED: String = "push_notification_received"
    /**
     * The values differ from the names: SHOWN holds "push_notification_view" and DISMISSED holds
     * "push_notification_close".
     */
    public const val PUSH_NOTIFICATION_SHOWN: String = "push_notification_view"
    public const val PUSH_NOTIFICATION_DISMISSED: String = "push_notification_close"
    public const val PUSH_NOTIFICATION_REJECTED : String = "push_notification_rejected"
    public const val PUSH_NOTIFICATION_IGNORED: String = "push_notification_ignored"
    public const val NOTIFICATION_ID = "notification_id"
    public const val NOTIFICATION_TITLE_ATTR = "title"
    public const val NOTIFICATION_TIME_TO_OPEN = "time_to_open"
    public const val NOTIFICATION_RESULT = "result"

    public const val NOTIFICATION_SUCCESS_STATUS = "SUCCESS"

    public const val NOTIFICATION_ROUTE = "notification_route"
    public const val PULL_NOTIFICATION_ROUTE = "pull"
    public const val PUSH_NOTIFICATION_ROUTE = "push"
    /**
     * These are result reason strings, and each value is different, so no two reasons can be
     * mistaken for each other.
     */
    public const val NOTIFICATION_SCOPE_NOT_AVAILABLE = "SCOPE_NOT_AVAILABLE"
    public const val NOTIFICATION_MESSAGE_NOT_AVAILABLE = "MESSAGE_NOT_AVAILABLE"
    public const val NOTIFICATION_PERMISSION_NOT_GRANTED = "PERMISSION_NOT_GRANTED"
    public const val NOTIFICATION_INCORRECT_CUID="INCORRECT_CUID"
    /**
     * The value names a missing app icon, not missing metadata in general.
     */
    public const val NOTIFICATION_METADATA_NOT_AVAILABLE = "APP_ICON_IS_NOT_PROVIDED"

    public const val NOTIFICATION_PULL_CONNECTION_TIMEOUT_INBOX = 30000L

    /**
     * PULL_CHANNEL_INAPP and PULL_TYPE_INAPP both hold "INAPP", so a channel value and a type
     * value compare equal.
     */
    public const val PULL_CHANNEL_MPUSH = "MPUSH"
    public const val PULL_CHANNEL_INAPP = "INAPP"
    public const val PULL_CHANNEL_NC = "NC"

    public const val PULL_TYPE_INAPP = "INAPP"
    public const val PULL_TYPE_PUSH = "PUSH"
    public const val PULL_TYPE = "type"
    public const val PULL_DATA = "data"
    public const val PULL_RECEIVER = "receiver"
    public const val PULL_CHANNELS = "channels"

    /**
     * The right and left click actions differ only in their suffix.
     */
    public const val INTENT_ACTION_NOTIFICATION_CLICK_RIGHT: String = "ACTION_NOTIFICATION_CLICK_RIGHT"
    public const val INTENT_ACTION_NOTIFICATION_CLICK_LEFT: String = "ACTION_NOTIFICATION_CLICK_LEFT"

    /**
     * The value "AUTO" is compared as an exact, case-sensitive string.
     */
    public const val AUTO_CAROUSEL = "AUTO"
    public const val KEY_IMAGE_INDEX = "imageIndex"
    public const val KEY_IS_RE_NOTIFICATION = "isReNotification"

}
