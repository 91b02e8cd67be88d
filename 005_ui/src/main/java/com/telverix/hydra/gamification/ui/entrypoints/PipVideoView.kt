package com.telverix.hydra.gamification.ui.entrypoints

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.model.PIPConfig
import com.telverix.hydra.gamification.ui.R
import com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper
import com.telverix.hydra.gamification.ui.webview.GamificationThemeObserver
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * Picture-in-Picture video player view with controls overlay.
 * Uses ExoPlayer for video playback.
 *
 * Features:
 * - Draggable within parent
 * - Mute/unmute toggle
 * - Expand (entry point click)
 * - Close with dismiss callback
 * - Loop video option
 */
class PipVideoView @JvmOverloads constructor(
    context: Context
) : FrameLayout(context) {

    private var player: ExoPlayer? = null
    private var playerView: StyledPlayerView? = null
    private var entryPointData: EntryPointData? = null
    private var pipConfig: PIPConfig? = null
    private var isMuted = false
    private var muteButton: PipIconView? = null

    // Callbacks
    var onEntryPointClick: ((EntryPointData) -> Unit)? = null
    var onEntryPointLoad: ((EntryPointData) -> Unit)? = null
    var onEntryPointDismiss: ((EntryPointData) -> Unit)? = null

    /**
     * Theme observer for runtime theme changes.
     */
    private val themeObserver = GamificationThemeObserver {
        refreshThemedIcons()
    }

    /**
     * Binds an EntryPointData to this PIP video view.
     * Configures player, controls, drag behavior, and position.
     *
     * @param data The entry point data containing PIP configuration.
     */
    fun bind(data: EntryPointData) {
        entryPointData = data
        pipConfig = data.mobile?.conditions?.pip

        // Without a first content item, or a URL from either url or lightUrl, bind stops here:
        // nothing is removed or built, and onEntryPointLoad never fires, yet entryPointData and
        // pipConfig have already been replaced.
        val content = data.mobile?.content?.firstOrNull() ?: return
        val videoUrl = content.url ?: content.lightUrl ?: return
        val container = data.mobile?.container
        val conditions = data.mobile?.conditions

        // Remove existing content
        removeAllViews()
        isMuted = pipConfig?.muteOnDefaultPIP == true

        // Get screen dimensions
        val screenWidth = resources.displayMetrics.widthPixels
        val screenHeight = resources.displayMetrics.heightPixels

        // Parse container dimensions (percentages) to pixels
        val widthPercent = container?.width?.toIntOrNull() ?: 35
        val heightPercent = container?.height?.toIntOrNull() ?: 20

        // Integer math truncates toward zero. A 1080 px wide screen at the 35% default gives 1080
        // * 35 / 100 = 378 px; a 2400 px tall screen at the 20% default gives 480 px. Values above
        // 100 are not clamped.
        val pipWidth = (screenWidth * widthPercent / 100)
        val pipHeight = (screenHeight * heightPercent / 100)

        val density = resources.displayMetrics.density

        // Create PIP container
        val pipContainer = FrameLayout(context).apply {
            val params = LayoutParams(pipWidth, pipHeight).apply {
                gravity = FloatingButtonView.positionToGravity(container?.position)
                setMargins(
                    (16 * density).toInt(),
                    (16 * density).toInt(),
                    (16 * density).toInt(),
                    (16 * density).toInt()
                )
            }

            // Create player view
            playerView = StyledPlayerView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                useController = false // Use custom controls
            }
            addView(playerView)

            // Add control buttons overlay
            addControlButtons(this, density)

            this@PipVideoView.addView(this, params)
        }

        // Initialize ExoPlayer
        release()
        player = ExoPlayer.Builder(context).build().also { exoPlayer ->
            playerView?.player = exoPlayer

            val mediaItem = MediaItem.fromUri(Uri.parse(videoUrl))
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.repeatMode = if (pipConfig?.loopVideoPIP == true) {
                Player.REPEAT_MODE_ALL
            } else {
                Player.REPEAT_MODE_OFF
            }
            // isMuted was set from this config before addControlButtons built the button, so its
            // first icon matches this volume.
            exoPlayer.volume = if (isMuted) 0f else 1f
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }

        // Setup drag behavior
        if (conditions?.draggable == true) {
            setupDrag(pipContainer)
        }

        // Set click listener for expand
        playerView?.setOnClickListener {
            entryPointData?.let { onEntryPointClick?.invoke(it) }
        }

        // Notify load
        entryPointData?.let { onEntryPointLoad?.invoke(it) }
    }

    /**
     * Adds PIP control buttons overlay (close, expand, mute/unmute).
     *
     * @param container The PIP container.
     * @param density Screen density for dp-to-px conversion.
     */
    private fun addControlButtons(container: FrameLayout, density: Float) {
        val buttonSize = (32 * density).toInt()
        val padding = (8 * density).toInt()

        // Close button (top-right)
        val closeButton = PipIconView(context, PipIconView.IconType.CLOSE)
        val closeParams = LayoutParams(buttonSize, buttonSize).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(padding, padding, padding, padding)
        }
        closeButton.setOnClickListener { dismiss() }
        container.addView(closeButton, closeParams)

        // Expand button (top-left)
        val expandButton = PipIconView(context, PipIconView.IconType.EXPAND)
        val expandParams = LayoutParams(buttonSize, buttonSize).apply {
            gravity = Gravity.TOP or Gravity.START
            setMargins(padding, padding, padding, padding)
        }
        expandButton.setOnClickListener {
            entryPointData?.let { onEntryPointClick?.invoke(it) }
        }
        container.addView(expandButton, expandParams)

        // Mute/unmute button (bottom-right)
        muteButton = PipIconView(
            context,
            if (isMuted) PipIconView.IconType.MUTED else PipIconView.IconType.UNMUTED
        )
        val muteParams = LayoutParams(buttonSize, buttonSize).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(padding, padding, padding, padding)
        }
        muteButton?.setOnClickListener {
            toggleMute()
            muteButton?.iconType = if (isMuted) {
                PipIconView.IconType.MUTED
            } else {
                PipIconView.IconType.UNMUTED
            }
        }
        container.addView(muteButton, muteParams)
    }

    /**
     * Sets up drag behavior; clamps within parent bounds.
     *
     * @param dragTarget The view to make draggable.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupDrag(dragTarget: View) {
        var lastX = 0f
        var lastY = 0f
        var dX = 0f
        var dY = 0f

        // The listener is set on the outer container and on the player view that fills it, so
        // drags start anywhere except on the buttons; it always moves the container.
        val dragListener = View.OnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    // This is the offset from the finger to the view's top-left corner, so the
                    // view keeps its grab point while moving instead of jumping its corner under
                    // the finger.
                    dX = dragTarget.x - event.rawX
                    dY = dragTarget.y - event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Clamp within parent bounds
                    val parent = dragTarget.parent as? ViewGroup ?: return@OnTouchListener true
                    val parentWidth = parent.width.toFloat()
                    val parentHeight = parent.height.toFloat()

                    // The upper bound is floored at 0 so a view wider than its parent pins to 0,
                    // and coerceIn never gets max < min, which would throw.
                    val newX = (event.rawX + dX).coerceIn(0f, (parentWidth - dragTarget.width).coerceAtLeast(0f))
                    val newY = (event.rawY + dY).coerceIn(0f, (parentHeight - dragTarget.height).coerceAtLeast(0f))

                    dragTarget.x = newX
                    dragTarget.y = newY
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // A release that moved less than CLICK_THRESHOLD in both directions counts as
                    // a click on the touched view.
                    if (kotlin.math.abs(event.rawX - lastX) < CLICK_THRESHOLD &&
                        kotlin.math.abs(event.rawY - lastY) < CLICK_THRESHOLD
                    ) {
                        view.performClick()
                    }
                    true
                }
                else -> false
            }
        }
        dragTarget.setOnTouchListener(dragListener)
        playerView?.setOnTouchListener(dragListener)
    }

    /**
     * Toggles mute/unmute state.
     */
    fun toggleMute() {
        // Before bind, or after release, player is null and the mute state does not change. The
        // caller in addControlButtons still redraws the icon from isMuted, so the icon stays in
        // sync with it.
        player?.let { exoPlayer ->
            isMuted = !isMuted
            exoPlayer.volume = if (isMuted) 0f else 1f
        }
    }

    /**
     * Dismisses the PIP and releases player resources.
     */
    fun dismiss() {
        // The callback runs while the view is still attached and the player is still alive.
        entryPointData?.let { onEntryPointDismiss?.invoke(it) }
        release()
        (parent as? ViewGroup)?.removeView(this)
    }

    /**
     * Releases ExoPlayer resources.
     */
    fun release() {
        // Setting player to null makes dismiss, release and onDetachedFromWindow safe to call in
        // any order, any number of times.
        player?.release()
        player = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        themeObserver.attach(context)
    }

    /**
     * Detaching always releases the player. A view that is removed and added again must be bound
     * again to play.
     */
    override fun onDetachedFromWindow() {
        themeObserver.detach()
        super.onDetachedFromWindow()
        release()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        newConfig?.let { themeObserver.onConfigurationChanged(it) }
    }

    /**
     * Walks the view tree and refreshes all PipIconView icons with current theme colors.
     */
    private fun refreshThemedIcons() {
        walkThemedIcons(this)
    }

    /**
     * Recursion covers the icons nested inside pipContainer as well as any direct children.
     */
    private fun walkThemedIcons(view: View) {
        if (view is PipIconView) {
            view.refreshThemeColors()
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                walkThemedIcons(view.getChildAt(i))
            }
        }
    }

    /**
     * Simple icon view for PIP control buttons.
     * Draws icons programmatically.
     */
    private class PipIconView(
        context: Context,
        iconType: IconType
    ) : View(context) {

        enum class IconType { CLOSE, EXPAND, MUTED, UNMUTED }

        var iconType: IconType = iconType
            set(value) {
                field = value
                invalidate()
            }

        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Colors are read once at construction. refreshThemeColors re-reads them when the
            // theme observer fires.
            color = GamificationThemeHelper.getColor(context, R.color.gamification_pip_overlay)
            style = Paint.Style.FILL
        }

        private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GamificationThemeHelper.getColor(context, R.color.gamification_pip_icon)
            strokeWidth = 2.5f * resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
        }

        /** Re-reads theme colors and invalidates the view for a redraw. */
        fun refreshThemeColors() {
            bgPaint.color = GamificationThemeHelper.getColor(context, R.color.gamification_pip_overlay)
            iconPaint.color = GamificationThemeHelper.getColor(context, R.color.gamification_pip_icon)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            val cx = width / 2f
            val cy = height / 2f
            // Using the smaller side keeps the circle inside non-square bounds. At the 32 dp
            // button size and density 2, this is 64 px, giving a 32 px radius and an iconSize of
            // 14.4 px.
            val radius = minOf(width, height) / 2f

            // Draw background circle
            canvas.drawCircle(cx, cy, radius, bgPaint)

            val iconSize = radius * 0.45f

            when (iconType) {
                IconType.CLOSE -> {
                    // Draw X
                    canvas.drawLine(cx - iconSize, cy - iconSize, cx + iconSize, cy + iconSize, iconPaint)
                    canvas.drawLine(cx + iconSize, cy - iconSize, cx - iconSize, cy + iconSize, iconPaint)
                }
                IconType.EXPAND -> {
                    // Draw expand arrows (outward)
                    val arrowLen = iconSize * 0.7f
                    // Top-left arrow
                    canvas.drawLine(cx - arrowLen, cy - arrowLen, cx - iconSize, cy - iconSize, iconPaint)
                    // With arrowLen at 0.7 of iconSize, the end point works out to cy - 0.4 *
                    // iconSize, so each arrowhead side is 0.6 of iconSize long.
                    canvas.drawLine(cx - iconSize, cy - iconSize, cx - iconSize, cy - arrowLen + iconSize * 0.3f, iconPaint)
                    canvas.drawLine(cx - iconSize, cy - iconSize, cx - arrowLen + iconSize * 0.3f, cy - iconSize, iconPaint)
                    // Bottom-right arrow
                    canvas.drawLine(cx + arrowLen, cy + arrowLen, cx + iconSize, cy + iconSize, iconPaint)
                    canvas.drawLine(cx + iconSize, cy + iconSize, cx + iconSize, cy + arrowLen - iconSize * 0.3f, iconPaint)
                    canvas.drawLine(cx + iconSize, cy + iconSize, cx + arrowLen - iconSize * 0.3f, cy + iconSize, iconPaint)
                }
                IconType.MUTED -> {
                    // Speaker with X
                    drawSpeaker(canvas, cx, cy, iconSize)
                    // Draw X over speaker
                    canvas.drawLine(cx - iconSize, cy - iconSize, cx + iconSize, cy + iconSize, iconPaint)
                }
                IconType.UNMUTED -> {
                    // Speaker with sound waves
                    drawSpeaker(canvas, cx, cy, iconSize)
                    // Sound waves
                    val waveThickPaint = Paint(iconPaint).apply { style = Paint.Style.STROKE }
                    canvas.drawArc(
                        cx, cy - iconSize * 0.5f, cx + iconSize, cy + iconSize * 0.5f,
                        -30f, 60f, false, waveThickPaint
                    )
                }
            }
        }

        /**
         * Draws a simple speaker shape.
         */
        private fun drawSpeaker(canvas: Canvas, cx: Float, cy: Float, size: Float) {
            val left = cx - size * 0.4f
            val right = cx - size * 0.1f
            val top = cy - size * 0.3f
            val bottom = cy + size * 0.3f

            // Speaker body
            iconPaint.style = Paint.Style.FILL_AND_STROKE
            canvas.drawRect(left, top, right, bottom, iconPaint)

            // Speaker cone
            canvas.drawLine(right, top, cx + size * 0.3f, cy - size * 0.6f, iconPaint)
            canvas.drawLine(right, bottom, cx + size * 0.3f, cy + size * 0.6f, iconPaint)
            canvas.drawLine(cx + size * 0.3f, cy - size * 0.6f, cx + size * 0.3f, cy + size * 0.6f, iconPaint)

            iconPaint.style = Paint.Style.STROKE
        }
    }

    companion object {
        private const val CLICK_THRESHOLD = 20f
    }
}
