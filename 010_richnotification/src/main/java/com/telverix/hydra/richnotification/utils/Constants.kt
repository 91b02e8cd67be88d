/*
 * Intent action names and bundle keys that the carousel uses for its click intents and image
 * position.
 */
package com.telverix.hydra.richnotification.utils

const val INTENT_ACTION_NOTIFICATION_CLICK_RIGHT = "ACTION_NOTIFICATION_CLICK_RIGHT"
const val INTENT_ACTION_NOTIFICATION_CLICK_LEFT = "ACTION_NOTIFICATION_CLICK_LEFT"
const val HYDRA_NOTIFICATION_PAYLOAD = "HYDRA_NOTIFICATION_PAYLOAD"

const val KEY_IMAGE_INDEX = "imageIndex"
