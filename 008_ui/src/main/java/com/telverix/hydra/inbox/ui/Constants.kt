/*
 * Holds the keys for reading an inbox item's call-to-action, message and image.
 */
package com.telverix.hydra.inbox.ui

internal object Constants {

    const val INBOX_ITEM_CTA_TYPE = "type"
    const val INBOX_ITEM_CTA_TEXT = "actionText"
    const val INBOX_ITEM_CTA_LINK = "action"
    const val INBOX_ITEM_MESSAGE = "message"
    const val INBOX_ITEM_IMAGE = "image"
}
