package com.telverix.hydra.gamification.ui.containers

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.telverix.hydra.gamification.ui.webview.NestedScrollWebView
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Callback for BottomSheet state changes.
 *
 * Handles:
 * - STATE_EXPANDED: Disable swipe-to-dismiss
 * - STATE_COLLAPSED: Allow swipe-to-dismiss
 * - STATE_HIDDEN: Safely dismiss the fragment via dismissSafely()
 *
 * Side effects:
 * - [behavior] mutation (setting isHideable)
 * - [fragment] method calls (dismissSafely, webView access)
 */
class BottomSheetStateCallback(
    private val fragment: BottomSheetCampaignFragment,
    private val behavior: BottomSheetBehavior<FrameLayout>
) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // Computed for every state, so any state other than expanded, including settling and
        // dragging, tells the web view the container is not expanded.
        val isExpanded = newState == BottomSheetBehavior.STATE_EXPANDED
        (fragment.webView as? NestedScrollWebView)?.setContainerExpanded(isExpanded)

        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                // Disable swipe-to-dismiss while expanded
                behavior.isHideable = false
                Log.d(TAG, "BottomSheet: expanded to full screen")
            }

            BottomSheetBehavior.STATE_COLLAPSED -> {
                // Re-enable swipe-to-dismiss
                behavior.isHideable = true
                Log.d(TAG, "BottomSheet: collapsed to peekHeight=${behavior.peekHeight}px")
            }

            BottomSheetBehavior.STATE_HIDDEN -> {
                // Swipe-down dismiss: set trigger before dismissSafely() so it reaches JS
                if (fragment.dismissTrigger == "PHYSICAL_BUTTON") {
                    fragment.dismissTrigger = "SWIPE_DOWN"
                }
                // Runs after the trigger update so the dismissal reports the swipe rather than the
                // default.
                fragment.dismissSafely()
            }

            // Transient states leave isHideable as it was; only expanded and collapsed change it.
            BottomSheetBehavior.STATE_SETTLING -> {
                // Ignore settling state
            }

            BottomSheetBehavior.STATE_DRAGGING -> {
                // Ignore dragging state
            }
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // No action needed
    }

    companion object {
        private const val TAG = "BottomSheetCampaign"
    }
}
