package com.telverix.hydra.gamification.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView

/**
 * A WebView inside a scrolling container (a bottom sheet, a list): while its container is
 * expanded, it can keep drags for its own page instead of letting the container take them.
 */
class NestedScrollWebView(context: Context) : WebView(context) {
    private var prioritizeInnerScroll = false
    /**
     * This starts as expanded, so setting the priority alone takes effect.
     */
    private var containerExpanded = true

    fun setPrioritizeInnerScroll(prioritize: Boolean) {
        prioritizeInnerScroll = prioritize
    }

    fun setContainerExpanded(expanded: Boolean) {
        containerExpanded = expanded
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The request is repeated on every event because a parent resets it when a new gesture
        // starts.
        if (prioritizeInnerScroll && containerExpanded) parent?.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }
}
