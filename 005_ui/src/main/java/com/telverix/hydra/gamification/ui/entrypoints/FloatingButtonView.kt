package com.telverix.hydra.gamification.ui.entrypoints

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.R
import com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper
import com.telverix.hydra.gamification.ui.webview.GamificationThemeObserver

/**
 * Floating entry-point button hosted in a [RelativeLayout].
 *
 * [bind] sizes and positions the button from the entry point's container config, loads the
 * image for the active theme and adds a close X badge. When the entry point is draggable, a
 * drag-to-dismiss target and a bottom gradient are added to the bound Activity; dropping the
 * button onto the target dismisses it.
 *
 * Every color is an `R.color.gamification_*` token, and the button is re-bound when the theme
 * changes so colors and images follow light/dark mode.
 *
 * To remove the button without reporting a dismissal, call [removeFromScreen].
 */
class FloatingButtonView @JvmOverloads constructor(
    context: Context,
) : RelativeLayout(context) {

    companion object {
        private const val TAG = "GamificationUI"

        // Margins (px) applied to the floating button; adjustable by the host app.
        var floatingVerticalMargins = 100
        var floatingHorizontalMargins = 20

        // Size (dp) used when the entry point has no width/height.
        private const val DEFAULT_WIDTH_DP = 60
        private const val DEFAULT_HEIGHT_DP = 60

        // Close X badge size (dp).
        private const val CLOSE_X_SIZE_DP = 20

        // A touch that moves less than this many dp on both axes counts as a tap, not a drag.
        private const val CLICK_DRAG_TOLERANCE_DP = 10f

        /**
         * Maps the backend `position` string to a FrameLayout [Gravity] integer so callers can
         * position a [FloatingButtonView] with `Gravity.BOTTOM or END` etc.
         *
         * The default (unknown / null) value is `BOTTOM-RIGHT` (`8388693`).
         */
        fun positionToGravity(position: String?): Int = when (position?.uppercase()) {
            "TOP-LEFT" -> 8388659
            "TOP-CENTER" -> 49
            "TOP-RIGHT" -> 8388661
            "MIDDLE-LEFT" -> 8388627
            "MIDDLE-CENTER" -> 17
            "MIDDLE-RIGHT" -> 8388629
            "BOTTOM-LEFT" -> 8388691
            "BOTTOM-CENTER" -> 81
            "BOTTOM-RIGHT" -> 8388693
            else -> 8388693 // default → bottom-end
        }
    }

    /** Called when the user taps the button. */
    var onEntryPointClick: ((entryPoint: EntryPointData) -> Unit)? = null

    /** Called from [bind] when an image URL was resolved for the button. */
    var onEntryPointLoad: ((entryPoint: EntryPointData) -> Unit)? = null

    /** Called when the user dismisses the entry point. */
    var onEntryPointDismiss: ((entryPoint: EntryPointData) -> Unit)? = null

    // ── views ────────────────────────────────────────────────────────────────────────────────────
    // fabContainer is a FrameLayout so the close button can hang outside the corner without being
    // clipped; cardView clips its image to the corner radius; closeXView sits on top of
    // cardView inside fabContainer.
    private val fabContainer: FrameLayout
    private val cardView: CardView
    private val imageView: ImageView

    // State
    private var isDraggable = false
    private var entryPointData: EntryPointData? = null

    // The Activity this view bound to; held so a theme switch can rebind.
    private var boundActivity: Activity? = null

    /**
     * The observer runs only between attach and detach to the window; reloadForTheme is its only
     * action.
     */
    private val themeObserver = GamificationThemeObserver { reloadForTheme() }

    // Extra views added to the parent Activity for drag mode
    private var closeButtonLayout: RelativeLayout? = null
    private var closeGradientLayout: RelativeLayout? = null
    private var closeButton: View? = null

    /** The close X badge inside fabContainer. */
    private var closeXView: View? = null

    // True while a touch that began on closeXView is in flight; dispatchTouchEvent consumes the
    // stream until it ends.
    private var touchingCloseX = false

    // Touch-gesture tracking (raw event coords, for stable drag/tap deltas independent of the
    // ever-moving view) + the finger-to-view offset captured on ACTION_DOWN.
    private var downRawX = 0f
    private var downRawY = 0f
    private var dX = 0f
    private var dY = 0f

    init {
        // Clipping is turned off so the translated close X can draw past the container's corner.
        clipChildren = false
        clipToPadding = false

        val density = resources.displayMetrics.density

        fabContainer = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }

        cardView = CardView(context).apply {
            cardElevation = 6f * density
            setCardBackgroundColor(
                GamificationThemeHelper.getColor(context, R.color.gamification_fab_card_bg),
            )
            // The card clips its child image to the corner radius set in bind().
            radius = 0f
        }

        imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }

        cardView.addView(imageView)
        cardView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        fabContainer.addView(cardView)
    }

    /**
     * Intercepts touches for the close X button at the dispatch level (before children and
     * the drag listener). Only active while close X and the button are VISIBLE.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val cb = closeXView
        if (cb == null || cb.visibility != View.VISIBLE || fabContainer.visibility != View.VISIBLE) {
            return super.dispatchTouchEvent(ev)
        }
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isTouchOnView(ev, cb)) {
                    touchingCloseX = true
                    // Consuming ACTION_DOWN here keeps the rest of the stream in this method and
                    // away from the children, so a touch that starts on the X never begins a drag
                    // or a tap on the button body.
                    return true // FAB body must not start a drag/click for a close-X touch
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchingCloseX) {
                    touchingCloseX = false
                    // Only a lift that is still on the X counts as a click.
                    if (isTouchOnView(ev, cb)) cb.performClick()
                    return true
                }
            }
            // A cancelled gesture clears the flag so the next ACTION_UP is not taken as a close-X
            // lift.
            MotionEvent.ACTION_CANCEL -> touchingCloseX = false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Compares raw screen coordinates with the target's on-screen origin, so the X's translation
     * and its position outside the container are both accounted for. The right and bottom edges
     * are exclusive.
     */
    private fun isTouchOnView(ev: MotionEvent, target: View): Boolean {
        val loc = IntArray(2)
        target.getLocationOnScreen(loc)
        val rawX = ev.rawX
        val rawY = ev.rawY
        return rawX >= loc[0] && rawX < loc[0] + target.width &&
            rawY >= loc[1] && rawY < loc[1] + target.height
    }

    // ── binding ──────────────────────────────────────────────────────────────────────────────────

    /**
     * Binds the entry point: sizes and positions the button, loads the image for the active
     * theme and sets up click or drag handling against the bound [activity].
     */
    fun bind(data: EntryPointData, activity: Activity) {
        this.entryPointData = data
        this.boundActivity = activity

        val mobile = data.mobile
        val container = mobile?.container
        val conditions = data.mobile?.conditions
        val content = data.mobile?.content

        val content0 = content?.firstOrNull()

        // Corner radius: the design's borderRadius (dp) converted to pixels; null when missing
        // or unparsable.
        val density = resources.displayMetrics.density
        val dashboardRadius: Float? = try {
            val raw = container?.borderRadius
            if (raw.isNullOrEmpty()) null else (raw.toDouble() * density).toFloat()
        } catch (e: NumberFormatException) {
            null
        }

        // Drag mode is enabled only when conditions.draggable is true.
        isDraggable = conditions?.draggable == true
        Log.d(TAG, "FloatingButton bind: id=${data.id} draggable=${conditions?.draggable} " +
            "→ isDraggable=$isDraggable conditions=$conditions")

        // Size and anchor the button from the container config.
        setFloatingButtonPosition(data)

        // Corner radius lives on the card, not the frame. Falls back to a circle (half the
        // smaller laid-out dimension) when no borderRadius was sent.
        if (dashboardRadius != null) {
            cardView.radius = dashboardRadius
        } else {
            val lp = fabContainer.layoutParams
            // This reads the layout params set by setFloatingButtonPosition, so that call must
            // come first. For example, 60x60dp at density 3.0 is 180px, giving a 90px radius and a
            // circle. Without params the radius is 0.
            val minSide = minOf(lp?.width ?: 0, lp?.height ?: 0)
            cardView.radius = if (minSide > 0) minSide / 2f else 0f
        }

        // Multi-theme media: pick the active-theme image, then the plain url as fallback.
        val isDark = GamificationThemeHelper.isDarkMode(context)
        val imageUrl = when {
            // The active theme's URL wins, then the plain url. If none is set the result is "",
            // which skips the image load and onEntryPointLoad.
            isDark && !content0?.darkUrl.isNullOrEmpty() -> content0!!.darkUrl!!
            !isDark && !content0?.lightUrl.isNullOrEmpty() -> content0!!.lightUrl!!
            content0?.url.isNullOrEmpty().not() -> content0!!.url!!
            else -> ""
        }
        Log.d(TAG, "FloatingButton image: lightUrl=${content0?.lightUrl} darkUrl=${content0?.darkUrl} " +
            "url=${content0?.url} → resolved=$imageUrl")

        if (imageUrl.isNotEmpty()) {
            // GIFs are loaded as animated GIFs, everything else as a bitmap.
            if (imageUrl.contains(".gif", ignoreCase = true)) {
                Glide.with(context).asGif().load(imageUrl).into(imageView)
            } else {
                Glide
                    .with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .into(imageView)
            }
        }

        // Close X button — always shown.
        val position = container?.position ?: "BOTTOM-RIGHT"
        // addCloseXButton removes any earlier X first, so rebinding does not stack badges.
        addCloseXButton(position)

        if (!isDraggable) {
            // Non-draggable: a plain tap on the image reports a click.
            imageView.setOnClickListener {
                entryPointData?.let { ep -> onEntryPointClick?.invoke(ep) }
            }
        } else {
            // Each draggable bind adds two new full-screen layers to the Activity. Callers that
            // rebind must call cleanupOverlays first, as reloadForTheme does.
            addCloseGradientLayout(activity)
            addCloseButtonLayout(activity)
            setupDrag()
        }

        if (imageUrl.isNotEmpty()) {
            entryPointData?.let { ep -> onEntryPointLoad?.invoke(ep) }
        }
    }

    // ── positioning ──────────────────────────────────────────────────────────────────────────────

    private fun setFloatingButtonPosition(entryPoint: EntryPointData) {
        val container = entryPoint.mobile?.container
        val density = resources.displayMetrics.density
        // toIntOrNull rejects values such as "60.5" or "60dp" and falls back to the default. For
        // example, 60dp at density 2.75 is 165px after truncation.
        val floatingWDp = container?.width?.toIntOrNull() ?: DEFAULT_WIDTH_DP
        val floatingHDp = container?.height?.toIntOrNull() ?: DEFAULT_HEIGHT_DP
        val floatingW = (floatingWDp * density).toInt()
        val floatingH = (floatingHDp * density).toInt()

        Log.d(TAG, "FloatingButton size: w=${floatingWDp}dp→${floatingW}px " +
            "h=${floatingHDp}dp→${floatingH}px (density=$density) position=${container?.position}")

        val position = container?.position ?: "BOTTOM-RIGHT"

        // The host-adjustable margins are read at bind time, so later changes apply only on the
        // next bind. They are raw pixels, not dp.
        fun verticalMargins(): Int = floatingVerticalMargins
        fun horizontalMargins(): Int = floatingHorizontalMargins

        val params = LayoutParams(floatingW, floatingH)

        when {
            position.equals("BOTTOM-LEFT", ignoreCase = true) -> {
                params.addRule(ALIGN_PARENT_BOTTOM)
                params.addRule(ALIGN_PARENT_START)
                params.setMargins(horizontalMargins(), 0, 0, verticalMargins())
            }
            position.equals("BOTTOM-CENTER", ignoreCase = true) -> {
                params.addRule(ALIGN_PARENT_BOTTOM)
                params.addRule(CENTER_HORIZONTAL)
                params.setMargins(0, 0, 0, verticalMargins())
            }
            position.equals("BOTTOM-RIGHT", ignoreCase = true) -> {
                params.addRule(ALIGN_PARENT_BOTTOM)
                params.addRule(ALIGN_PARENT_END)
                params.setMargins(0, 0, horizontalMargins(), verticalMargins())
            }
            position.equals("TOP-LEFT", ignoreCase = true) -> {
                params.addRule(ALIGN_PARENT_TOP)
                params.addRule(ALIGN_PARENT_START)
                params.setMargins(horizontalMargins(), verticalMargins(), 0, 0)
            }
            position.equals("TOP-CENTER", ignoreCase = true) -> {
                params.addRule(ALIGN_PARENT_TOP)
                params.addRule(CENTER_HORIZONTAL)
                params.setMargins(0, verticalMargins(), 0, 0)
            }
            position.equals("TOP-RIGHT", ignoreCase = true) -> {
                params.addRule(ALIGN_PARENT_TOP)
                params.addRule(ALIGN_PARENT_END)
                params.setMargins(0, verticalMargins(), horizontalMargins(), 0)
            }
            // MIDDLE positions get no margins; only the rules place them.
            position.equals("MIDDLE-LEFT", ignoreCase = true) -> {
                params.addRule(CENTER_VERTICAL)
                params.addRule(ALIGN_PARENT_START)
            }
            position.equals("MIDDLE-RIGHT", ignoreCase = true) -> {
                params.addRule(CENTER_VERTICAL)
                params.addRule(ALIGN_PARENT_END)
            }
            position.equals("MIDDLE-CENTER", ignoreCase = true) -> {
                params.addRule(CENTER_VERTICAL)
                params.addRule(CENTER_HORIZONTAL)
            }
            else -> { // Default: bottom-end
                params.addRule(ALIGN_PARENT_BOTTOM)
                params.addRule(ALIGN_PARENT_END)
                params.setMargins(0, 0, horizontalMargins(), verticalMargins())
            }
        }

        fabContainer.layoutParams = params
        // A rebind (e.g. after a theme change) finds the container already attached.
        if (fabContainer.parent == null) this.addView(fabContainer)
    }

    // ── close button ─────────────────────────────────────────────────────────────────────────────

    /**
     * Adds the close X badge inside fabContainer, on the corner facing away from the screen edge
     * the button is anchored to, and shifted half its size outward so it straddles that corner.
     * The badge is Canvas-drawn ([CloseXBadgeView]), [CLOSE_X_SIZE_DP]×[CLOSE_X_SIZE_DP]dp.
     */
    private fun addCloseXButton(position: String) {
        closeXView?.let { fabContainer.removeView(it) }
        val density = resources.displayMetrics.density
        val sizePx = (CLOSE_X_SIZE_DP * density).toInt()
        val half = sizePx / 2

        // Right-anchored buttons get the X on the start side, top-anchored ones at the bottom.
        val isRightAligned = position.contains("RIGHT", ignoreCase = true)
        val isTopAligned = position.contains("TOP", ignoreCase = true)
        val horizontal = if (isRightAligned) Gravity.START else Gravity.END
        val vertical = if (isTopAligned) Gravity.BOTTOM else Gravity.TOP

        val closeX = CloseXBadgeView(context)
        val lp = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = horizontal or vertical
        }
        closeX.layoutParams = lp
        // Shift half the badge size outward so its center sits on the chosen corner.
        closeX.translationX = if (isRightAligned) -half.toFloat() else half.toFloat()
        closeX.translationY = if (isTopAligned) half.toFloat() else -half.toFloat()
        // Lift the X above the card's elevation.
        closeX.elevation = 10f * density

        closeX.setOnClickListener {
            // The X only hides the container. This view stays attached, and any drag overlays stay
            // in the Activity until dismiss, removeFromScreen or detach.
            fabContainer.visibility = GONE
            entryPointData?.let { ep -> onEntryPointDismiss?.invoke(ep) }
        }

        this.closeXView = closeX
        fabContainer.addView(closeX)
    }

    // ── drag-to-dismiss zone ─────────────────────────────────────────────────────────────────────

    private fun addCloseGradientLayout(activity: Activity) {
        // The gradient covers the bottom fifth of the screen; 2400px tall gives 480px.
        val screenHeight = resources.displayMetrics.heightPixels

        closeGradientLayout = RelativeLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }

        val gradientView = RelativeLayout(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    0xF1F1F2,
                    GamificationThemeHelper.getColor(context, R.color.gamification_fab_gradient_end),
                ),
            )
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                screenHeight / 5,
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
        closeGradientLayout!!.addView(gradientView)
        activity.addContentView(
            closeGradientLayout!!,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        // Both overlays start hidden and appear only during ACTION_MOVE.
        closeGradientLayout!!.visibility = GONE
    }

    private fun addCloseButtonLayout(activity: Activity) {
        val screenHeight = resources.displayMetrics.heightPixels

        closeButtonLayout = RelativeLayout(context)

        val textView = TextView(context).apply {
            text = "Drag here to dismiss"
            setTextColor(
                GamificationThemeHelper.getColor(context, R.color.gamification_text_on_accent),
            )
            textSize = 12f
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                50,
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                // The label is 50px tall and sits 50px lower than the target. With a 2400px screen
                // its bottom margin is 190 and the target's is 240, so the label ends just under
                // the target.
                setMargins(0, 0, 0, screenHeight / 10 - 50)
            }
        }

        closeButton = DismissTargetView(context).apply {
            // 130 is raw pixels, so the target's physical size changes with screen density.
            layoutParams = RelativeLayout.LayoutParams(130, 130).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                setMargins(0, 0, 0, screenHeight / 10)
            }
        }

        closeButtonLayout!!.addView(closeButton!!)
        closeButtonLayout!!.addView(textView)

        activity.addContentView(
            closeButtonLayout!!,
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        closeButtonLayout!!.visibility = GONE
    }

    // ── drag handling ────────────────────────────────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDrag() {
        // Drag and tap are both handled on fabContainer.
        fabContainer.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    // The offset between the view origin and the finger is kept so the view does
                    // not jump under the finger when the move starts. Later positions are raw
                    // coordinates plus this offset.
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    closeButtonLayout?.visibility = VISIBLE
                    closeGradientLayout?.visibility = VISIBLE
                    closeXView?.visibility = GONE

                    // Without a parent there are no bounds, so the move is consumed and the view
                    // is not moved.
                    val parentWidth = (view.parent as? View)?.width ?: return@setOnTouchListener true
                    val parentHeight = (view.parent as? View)?.height ?: return@setOnTouchListener true

                    val viewWidth = view.width
                    val viewHeight = view.height

                    var newX = event.rawX + dX
                    newX = maxOf(0f, newX)
                    // The clamp keeps the whole button inside the parent. For example, with a
                    // 1080px parent and a 180px button, x stays within 0..900.
                    newX = minOf(parentWidth - viewWidth.toFloat(), newX)

                    var newY = event.rawY + dY
                    newY = maxOf(0f, newY)
                    newY = minOf(parentHeight - viewHeight.toFloat(), newY)

                    // A zero-duration animation sets x and y at once on every move event.
                    view.animate().x(newX).y(newY).setDuration(0).start()

                    closeButton?.let { btn ->
                        if (isViewOverlapping(fabContainer, btn)) {
                            (btn as? DismissTargetView)?.setHighlighted(true)
                        } else {
                            (btn as? DismissTargetView)?.setHighlighted(false)
                        }
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // A touch that moved less than the tolerance on both axes is a tap.
                    val upDX = event.rawX - downRawX
                    val upDY = event.rawY - downRawY
                    val tolerancePx = CLICK_DRAG_TOLERANCE_DP * resources.displayMetrics.density
                    // With 10dp at density 3.0 the tolerance is 30px. A lift within 30px of the
                    // down point on both axes is a tap.
                    val wasClick = !(Math.abs(upDX) >= tolerancePx || Math.abs(upDY) >= tolerancePx)

                    // A tap never dismisses, even when the button already overlaps the target.
                    if (!wasClick && closeButton != null && isViewOverlapping(fabContainer, closeButton!!)) {
                        // Dropped onto the dismiss target: hide the button and report the dismissal.
                        fabContainer.visibility = GONE
                        entryPointData?.let { ep -> onEntryPointDismiss?.invoke(ep) }
                    } else {
                        // Otherwise bring the close X back.
                        closeXView?.visibility = VISIBLE
                    }
                    // The overlays are hidden on both paths, before any click is reported.
                    closeButtonLayout?.visibility = GONE
                    closeGradientLayout?.visibility = GONE
                    if (wasClick) {
                        entryPointData?.let { ep -> onEntryPointClick?.invoke(ep) }
                    }
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Uses measured sizes with on-screen origins. Rect.intersect also shrinks firstRect, and
     * rectangles that only share an edge do not count as overlapping.
     */
    private fun isViewOverlapping(firstView: View, secondView: View): Boolean {
        val firstLoc = IntArray(2)
        val secondLoc = IntArray(2)
        firstView.getLocationOnScreen(firstLoc)
        secondView.getLocationOnScreen(secondLoc)

        val firstRect = Rect(
            firstLoc[0],
            firstLoc[1],
            firstLoc[0] + firstView.measuredWidth,
            firstLoc[1] + firstView.measuredHeight,
        )
        val secondRect = Rect(
            secondLoc[0],
            secondLoc[1],
            secondLoc[0] + secondView.measuredWidth,
            secondLoc[1] + secondView.measuredHeight,
        )
        return firstRect.intersect(secondRect)
    }

    // ── lifecycle ────────────────────────────────────────────────────────────────────────────────

    /**
     * Reports the dismissal, removes the drag-mode Activity overlays (close button + gradient
     * layout) and detaches this view from its parent.
     */
    fun dismiss() {
        // The dismissal is reported before the views are removed, so the callback still sees this
        // view attached.
        entryPointData?.let { ep -> onEntryPointDismiss?.invoke(ep) }
        cleanupOverlays()
        (this.parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Strips the drag-mode Activity overlays + the view from its parent WITHOUT firing
     * [onEntryPointDismiss].
     */
    fun removeFromScreen() {
        cleanupOverlays()
        (this.parent as? ViewGroup)?.removeView(this)
    }

    private fun cleanupOverlays() {
        closeButtonLayout?.let { (it.parent as? ViewGroup)?.removeView(it) }
        closeGradientLayout?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Clearing the references makes a second cleanup a no-op. closeXView is kept because it
        // lives inside fabContainer.
        closeButtonLayout = null
        closeGradientLayout = null
        closeButton = null
    }

    // ── theme re-resolution ──────────────────────────────────────────────────────────────────────

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        themeObserver.attach(context)
    }

    override fun onDetachedFromWindow() {
        themeObserver.detach()
        super.onDetachedFromWindow()
        // Leaving the window also removes the Activity overlays, so they cannot outlive the
        // button.
        cleanupOverlays()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        newConfig?.let { themeObserver.onConfigurationChanged(it) }
    }

    /**
     * Re-runs [bind] with the current entry point against the bound Activity so colors, images
     * and the drag overlays re-render under the new theme.
     */
    private fun reloadForTheme() {
        val data = entryPointData ?: return
        val act = boundActivity ?: return
        // A finishing or destroyed Activity cannot take new content views, so no rebind is done.
        if (act.isFinishing || act.isDestroyed) return
        Log.d(TAG, "theme changed → re-binding floating button")
        // Old overlays are removed before bind adds new ones.
        cleanupOverlays()
        bind(data, act)
    }

    // ── inner draw classes ───────────────────────────────────────────────────────────────────────

    /** Themed close-X badge (circle + X). */
    private class CloseXBadgeView(context: Context) : View(context) {
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GamificationThemeHelper.getColor(context, R.color.gamification_fab_close_badge_bg)
            style = Paint.Style.FILL
        }
        private val xPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GamificationThemeHelper.getColor(context, R.color.gamification_close_icon)
            strokeWidth = 1.5f * resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f
            val cy = height / 2f
            // The circle uses the smaller side, so it fits a non-square view.
            val r = minOf(width, height) / 2f
            canvas.drawCircle(cx, cy, r, bgPaint)
            // The X arms reach 35% of the radius from the center on each axis.
            val pad = r * 0.35f
            canvas.drawLine(cx - pad, cy - pad, cx + pad, cy + pad, xPaint)
            canvas.drawLine(cx + pad, cy - pad, cx - pad, cy + pad, xPaint)
        }
    }

    /** Themed drag-dismiss target (normal / highlighted while the button hovers over it). */
    private class DismissTargetView(context: Context) : View(context) {
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        private val xPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GamificationThemeHelper.getColor(context, R.color.gamification_close_icon)
            strokeWidth = 3f * resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
        }
        private var isHighlighted = false

        fun setHighlighted(highlighted: Boolean) {
            // The redraw happens only on an actual change, because this is called on every move
            // event.
            if (isHighlighted != highlighted) {
                isHighlighted = highlighted
                invalidate()
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f
            val cy = height / 2f
            val r = minOf(width, height) / 2f
            // The color is resolved on every draw, so highlight changes and theme changes show
            // without rebuilding the paint.
            bgPaint.color = GamificationThemeHelper.getColor(
                context,
                if (isHighlighted) R.color.gamification_fab_dismiss_highlight
                else R.color.gamification_fab_dismiss_bg,
            )
            canvas.drawCircle(cx, cy, r, bgPaint)
            val pad = r * 0.35f
            canvas.drawLine(cx - pad, cy - pad, cx + pad, cy + pad, xPaint)
            canvas.drawLine(cx + pad, cy - pad, cx - pad, cy + pad, xPaint)
        }
    }
}
