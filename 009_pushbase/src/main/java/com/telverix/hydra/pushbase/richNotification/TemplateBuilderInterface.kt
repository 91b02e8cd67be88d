package com.telverix.hydra.pushbase.richNotification

import android.content.Context

/**
 * Implemented per template so each can react to its own notification being dismissed.
 */
interface TemplateBuilderInterface {
    /**
     * Notification dismissal action that each template should perform based on scenario
     */
    fun notificationIsDismissed(context: Context)
}
