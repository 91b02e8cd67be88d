/*
 * String constants naming the stages a push notification can report as delivery events; each value
 * is the same text as its constant's name.
 */
package com.telverix.hydra.pushbase.dlr

/**
 * Event Types
 */
object DLREventType {
    const val NOTIFICATION_RECEIVED = "NOTIFICATION_RECEIVED"
    const val NOTIFICATION_SHOWN = "NOTIFICATION_SHOWN"
    const val NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED"
    const val NOTIFICATION_DISMISSED = "NOTIFICATION_DISMISSED"
    const val NOTIFICATION_REJECTED = "NOTIFICATION_REJECTED"
    const val NOTIFICATION_IGNORED = "NOTIFICATION_IGNORED"
}
