/*
 * Holds the string keys and fixed values that the inbox core shares as compile-time constants.
 * They cover push notification payload field names, values for the notification style and gateway,
 * inbox event names with a list size, and a pull data key. As const val members of an internal
 * object, each value is inlined wherever it is used in this module.
 */
package com.telverix.hydra.inbox.core.internal

internal object Constants {

    /** Push notification parameters */
    const val NOTIFICATION_MESSAGE_ID: String = "messageId"
    const val NOTIFICATION_GATEWAY: String = "gateway"
    /**
     * Holds a value rather than a key name, unlike the gateway key above it.
     */
    const val NOTIFICATION_GATEWAY_FALLBACK: String = "fcm"
    const val NOTIFICATION_CAMPAIGN_ID: String = "campaignId"
    const val NOTIFICATION_CUID: String = "cuid"
    const val NOTIFICATION_SCOPE: String = "scope"
    const val NOTIFICATION_VARIATION_ID: String = "variationId"
    const val NOTIFICATION_SENDER_ID: String = "senderId"
    const val NOTIFICATION_BODY: String = "body"
    const val NOTIFICATION_MESSAGE: String = "message"
    const val NOTIFICATION_TITLE: String = "title"
    const val NOTIFICATION_IMAGE: String = "image"
    const val NOTIFICATION_VALIDITY: String = "validity"
    const val NOTIFICATION_CTA: String = "cta"
    const val NOTIFICATION_CTAS: String = "ctas"
    const val NOTIFICATION_STYLE: String = "style"
    /**
     * These two are values of the style field, not key names.
     */
    const val NOTIFICATION_BIG_TEXT: String = "BIG_TEXT"
    const val NOTIFICATION_BIG_PICTURE: String = "BIG_PICTURE"
    /**
     * Shares the string "type" with PULL_TYPE, so the two keys cannot be told apart by their
     * value.
     */
    const val NOTIFICATION_CTA_TYPE: String = "type"
    const val NOTIFICATION_CTA_TEXT: String = "actionText"
    const val NOTIFICATION_CTA_LINK: String = "action"
    const val NOTIFICATION_EXPANDED_DETAILS: String = "expandableDetails"

    /** Inbox message constants */
    const val INBOX_MESSAGE_DISPLAY_LIST_COUNT: Int = 20
    const val INBOX_MESSAGE_DELETE: String = "push_notification_delete"
    const val INBOX_MESSAGE_CLICK: String = "push_notification_click"
    const val INBOX_MESSAGE_RESULT: String = "result"
    const val INBOX_MESSAGE_SUCCESS_STATUS: String = "SUCCESS"

    /** Pull data constants */
    const val PULL_TYPE: String = "type"
}
