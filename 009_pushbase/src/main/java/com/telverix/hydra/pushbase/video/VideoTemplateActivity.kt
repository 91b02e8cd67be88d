package com.telverix.hydra.pushbase.video

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import com.telverix.hydra.pushbase.HydraPushBaseManager
import com.telverix.hydra.pushbase.notification.model.NotificationPayload
import com.telverix.hydra.pushbase.utils.Constants

/**
 * Opened by a tap on a video notification: reports the click, removes the notification and plays
 * the push's first media item; it finishes when the video ends.
 */
class VideoTemplateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payload = intent.getParcelableExtra<NotificationPayload>(Constants.HYDRA_NOTIFICATION_PAYLOAD)
        val url = payload?.notificationExpandedDetails?.media?.firstOrNull()?.url
        // The click is reported and the notification removed before the URL check, so a video push
        // with no media still counts as opened.
        HydraPushBaseManager.getMessageHandler(this)?.let { handler ->
            payload?.let { handler.trackingManager?.logNotificationClick(it) }
            intent.extras?.let { handler.dismissNotificationAfterClick(this, it) }
        }
        if (url.isNullOrBlank()) {
            // There is nothing to play, so the activity closes at once.
            finish()
            return
        }
        val videoView = VideoView(this)
        setContentView(videoView)
        // The listener is set before start so that even a very short clip ends the activity.
        videoView.setOnCompletionListener { finish() }
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }
}
