/*
 * Keeps in one place the fixed strings and durations the in-app module shares: payload field keys,
 * reporting attribute keys, event names with their value keys, and two Long time values.
 */
package com.telverix.hydra.inapp.utils

internal object Constants {
    //Common Fields
    internal const val INAPP_CAMPAIGN_ID = "campaignId"
    internal const val INAPP_CUID = "cuid"
    internal const val INAPP_SCOPE = "scope"
    internal const val INAPP_VARIATION_ID = "variationId"
    internal const val INAPP_SENDER_ID = "senderId"
    internal const val INAPP_BODY = "body"
    internal const val INAPP_TEMPLATE = "template"
    internal const val INAPP_MESSAGE = "message"
    /**
     * Same string as INAPP_CTA_TYPE, so changing one without the other makes the two keys differ.
     */
    internal const val INAPP_TYPE = "type"
    internal const val INAPP_TITLE = "title"
    internal const val INAPP_IMAGE = "image"
    internal const val INAPP_CTA = "ctas"
    internal const val INAPP_FEEDBACK_OPTIONS = "feedbackOptions"
    internal const val INAPP_FEEDBACK_SELECTION_TYPE = "selectionType"
    internal const val INAPP_FEEDBACK_OPTIONS_LIST = "options"
    internal const val INAPP_phoneBackgroundColor = "phoneBackgroundColor"
    internal const val INAPP_layoutBackgroundColor = "layoutBackgroundColor"
    /**
     * Same string as INAPP_RATING_EVENT_KEY; the two can only be told apart by where they are
     * used.
     */
    internal const val INAPP_ratingTheme = "rating"
    internal const val INAPP_CTA_TYPE = "type"
    internal const val INAPP_CTA_TEXT = "actionText"
    internal const val INAPP_CTA_LINK = "action"
    internal const val INAPP_CUSTOM_DATA = "custom"
    internal const val INAPP_CUSTOM_KEY = "key"
    internal const val INAPP_CUSTOM_VALUE = "value"

    //For Non-mandatory fields
    internal const val INAPP_PRIORITY = "priority"
    internal const val INAPP_VALIDITY = "validity"
    internal const val INAPP_TRIGGER = "trigger"
    internal const val INAPP_EVENT_NAME = "eventName"
    internal const val INAPP_EVENT_ATTRIBUTES = "attributes"

    /**
     * These keys are snake_case, unlike the camelCase payload keys above, so they are not
     * interchangeable with them.
     */
    internal const val INAPP_MESSAGE_ID = "message_id"
    internal const val INAPP_CAMPAIGN_ID_ATTR = "campaign_id"
    internal const val INAPP_MESSAGE_TYPE = "message_type"
    internal const val INAPP_BUTTON_ID = "button_id"
    internal const val INAPP_BUTTON_URL = "button_url"
    internal const val INAPP_RESULT = "result"
    /**
     * Upper-case, so any string compared against it must match exactly, case included.
     */
    internal const val INAPP_SUCCESS_STATUS = "SUCCESS"

    //Events
    internal const val INAPP_MESSAGE_SHOWN = "Inapp_message_shown"
    internal const val INAPP_MESSAGE_CLICKED = "Inapp_message_clicked"
    internal const val INAPP_MESSAGE_DISMISSED = "Inapp_message_dismissed"

    //Rating Event
    internal const val INAPP_RATING_EVENT_NAME = "Inapp_message_rating"
    internal const val INAPP_RATING_EVENT_KEY = "rating"

    //Feedback Event
    internal const val INAPP_FEEDBACK_EVENT_NAME = "Inapp_message_feedback"
    /**
     * Differs from INAPP_FEEDBACK_OPTIONS only by the "Ids" suffix, which makes the two easy to
     * mix up.
     */
    internal const val INAPP_FEEDBACK_EVENT_KEY = "feedbackOptionIds"

    //Message Closed Event
    internal const val INAPP_Message_Closed_EVENT_NAME = "Inapp_message_closed"

    //Components data
    internal const val INAPP_COMPONENT_COLOR = "textColor"
    internal const val INAPP_COMPONENT_SIZE = "textSize"
    internal const val INAPP_COMPONENT_BACKGROUND_COLOR = "backgroundColor"
    internal const val INAPP_COMPONENT_TEXT_STYLE = "textStyle"
    internal const val INAPP_COMPONENT_FONT = "textFont"
    internal const val INAPP_COMPONENT_TEXT = "text"

    //StarRating
    internal const val INAPP_STAR_SELECTED_COLOR = "selectedColor"
    internal const val INAPP_STAR_UNSELECTED_COLOR = "unselectedColor"


    /**
     * Its name gives no unit; read in milliseconds, as INAPP_DELAY_IN_MILLIS states it is, 5000 is
     * five seconds.
     */
    internal const val INAPP_MESSAGE_TIMEOUT: Long = 5000

    //msg display
    internal const val INAPP_DELAY_IN_MILLIS: Long = 10000
}
