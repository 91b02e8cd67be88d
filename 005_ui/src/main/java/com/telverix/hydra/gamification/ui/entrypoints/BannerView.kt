/*
 * Renders one entry point either as a single DynamicMultistepView or as a horizontally scrolling
 * row of Glide-loaded images with indicator dots, and reports open and viewed analytics around
 * each render. bind is the single entry: it stores the data, reports CONTENT_OPEN, then picks a
 * path from the first content item's typeId. The image path sizes the view, rebuilds the scroll
 * view and row from scratch, and wires scroll tracking and an auto-scroll runnable that share
 * currentScrollIndex with the dots. Attaching and detaching start and stop the theme observer and
 * auto-scroll. A theme change rebinds without analytics and restores the saved page after layout.
 */
package com.telverix.hydra.gamification.ui.entrypoints

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telverix.hydra.gamification.model.CampaignBanner
import com.telverix.hydra.gamification.model.ConditionsConfig
import com.telverix.hydra.gamification.model.ContentItem
import com.telverix.hydra.gamification.model.EntryPointData
import com.telverix.hydra.gamification.ui.GamificationUIManager
import com.telverix.hydra.gamification.ui.R
import com.telverix.hydra.gamification.ui.webview.GamificationThemeObserver
import com.telverix.hydra.gamification.ui.widgets.DynamicMultistepView

/**
 * Custom view for rendering image/GIF banner content and DYNAMIC_MULTISTEP banners.
 * Supports auto-scroll with configurable speed.
 * Displays page indicator dots for multiple banners.
 * Reports BE analytics: CONTENT_OPEN, CONTENT_VIEWED.
 */
class BannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "BannerView"
    }

    /**
     * Set only by the image path and nulled by the multistep path, so startAutoScroll and the
     * theme-reload restore find nothing to act on after a multistep bind.
     */
    private var scrollView: HorizontalScrollView? = null
    private var contentContainer: LinearLayout? = null
    private var indicatorContainer: LinearLayout? = null
    /**
     * Bound to the main looper, so the auto-scroll runnable always runs on the UI thread and can
     * touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var autoScrollRunnable: Runnable? = null
    /**
     * Delay between auto-scroll steps in milliseconds; replaced on each auto-scrolling image bind
     * by a positive configured speed, else reset to 3000.
     */
    private var autoScrollSpeed: Long = 3000L
    /**
     * Shared by the scroll listener, the auto-scroll runnable and the theme reload; bind itself
     * does not reset it.
     */
    private var currentScrollIndex: Int = 0
    /**
     * The callback rebinds the view with the current data; the observer only works between
     * onAttachedToWindow and onDetachedFromWindow.
     */
    private val themeObserver = GamificationThemeObserver { reloadPagesPreservingPosition() }
    private var entryPointData: EntryPointData? = null
    /**
     * Number of image views actually added, which can be lower than the number of content items
     * when some have no usable URL.
     */
    private var itemCount: Int = 0

    // Set once the SDK has sized this view itself; later binds keep computing the height
    // instead of treating the current layout height as a fixed one
    private var sdkManagedHeight = false

    /**
     * Receives the currently bound data and the tapped item; fired by image taps and by multistep
     * CTA and card taps.
     */
    var onEntryPointClick: ((EntryPointData, ContentItem) -> Unit)? = null

    /** Called when banner content has been laid out */
    var onEntryPointLoad: ((EntryPointData) -> Unit)? = null

    /** Looks up a campaign banner by campaignId. */
    var campaignBannerLookup: ((String) -> CampaignBanner?)? = null

    /**
     * Bind entry point data to the view.
     *
     * @param data The entry point data
     * @param reportAnalytics Whether to report CONTENT_OPEN and CONTENT_VIEWED events.
     *                        Set to false to rebind without reporting (e.g. on theme change).
     */
    @JvmOverloads
    fun bind(data: EntryPointData, reportAnalytics: Boolean = true) {
        // Stored first because click lambdas, onEntryPointLoad, onAttachedToWindow and the theme
        // reload all read this field rather than the parameter.
        entryPointData = data

        // Used as pageId for both CONTENT_OPEN and CONTENT_VIEWED; it may be null.
        val bannerContentId = data.mobile?.container?.bannerId
        // Start mark for loadTimeMs; the image path does not wait for Glide requests to finish, so
        // the measured time covers building views.
        val renderStart = SystemClock.elapsedRealtime()

        // BANNER tracking (CONTENT_OPEN) - only if requested
        if (reportAnalytics) {
            // If there is no manager instance or event manager, no event is sent and binding
            // continues.
            GamificationUIManager.getInstance()?.beEventManager?.reportContentOpen(
                pageId = bannerContentId,
                contentSurface = "banner"
            )
        }

        val conditions = data.mobile?.conditions
        // Missing content becomes an empty list, which goes down the image path, adds no views and
        // hides the banner.
        val contentItems = data.mobile?.content ?: emptyList()

        Log.d(TAG, "bind: id=${data.id} items=${contentItems.size} " +
                "typeId=${contentItems.firstOrNull()?.typeId} " +
                "url=${contentItems.firstOrNull()?.url?.take(60)} " +
                "lightUrl=${contentItems.firstOrNull()?.lightUrl?.take(60)} " +
                "containerHeight=${data.mobile?.container?.height} " +
                "ownLayoutHeight=${layoutParams?.height}")

        // Check for DYNAMIC_MULTISTEP banners first
        val firstContent = contentItems.firstOrNull()
        // Prefix match, so any typeId starting with DYNAMIC_MULTISTEP takes this path; only the
        // first item is rendered and the rest are ignored.
        if (firstContent != null && firstContent.typeId?.startsWith("DYNAMIC_MULTISTEP") == true) {
            bindDynamicMultistep(data, firstContent, bannerContentId, renderStart, reportAnalytics)
            return
        }

        // Regular image banners
        bindImageBanner(data, contentItems, conditions?.autoScroll ?: false, conditions, bannerContentId, renderStart, reportAnalytics)
    }

    /**
     * Bind DYNAMIC_MULTISTEP banner type
     */
    private fun bindDynamicMultistep(
        data: EntryPointData,
        content: ContentItem,
        bannerContentId: String?,
        renderStart: Long,
        reportAnalytics: Boolean = true
    ) {
        // Stop before clearing so a queued runnable cannot scroll views that are about to be
        // removed.
        stopAutoScroll()
        // Also removes any previous scroll view and indicator dots.
        removeAllViews()
        scrollView = null
        contentContainer = null

        // The lookup runs only when both a campaignId and a lookup are present; otherwise null is
        // passed to the view.
        val campaignBanner = content.campaignId?.let { campaignBannerLookup?.invoke(it) }

        val multistepView = DynamicMultistepView(context, content, campaignBanner)
        // The entry point is read at tap time, while content is the item captured at this bind.
        multistepView.onCtaClick = {
            entryPointData?.let { ep -> onEntryPointClick?.invoke(ep, content) }
        }

        // Only DYNAMIC_MULTISTEP_1 gets a card click handler
        if (content.typeId == "DYNAMIC_MULTISTEP_1") {
            multistepView.onCardClick = {
                entryPointData?.let { ep -> onEntryPointClick?.invoke(ep, content) }
            }
        }

        // This path leaves layoutParams height and sdkManagedHeight untouched; the child wraps its
        // own content height.
        addView(multistepView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ))
        // Restores visibility in case an earlier empty image bind set it to GONE.
        visibility = VISIBLE

        entryPointData?.let { onEntryPointLoad?.invoke(it) }

        // BANNER tracking (CONTENT_VIEWED) - only if requested
        if (reportAnalytics) {
            val renderTime = SystemClock.elapsedRealtime() - renderStart
            GamificationUIManager.getInstance()?.beEventManager?.reportContentViewed(
                pageId = bannerContentId,
                contentSurface = "banner",
                loadTimeMs = renderTime
            )
        }
    }

    /**
     * Bind regular image/GIF banner type
     */
    private fun bindImageBanner(
        data: EntryPointData,
        contentItems: List<ContentItem>,
        autoScroll: Boolean,
        conditions: ConditionsConfig?,
        bannerContentId: String?,
        renderStart: Long,
        reportAnalytics: Boolean = true
    ) {
        // Cancels any previous auto-scroll loop before the row it scrolls is replaced.
        stopAutoScroll()

        val density = resources.displayMetrics.density
        val isDark = com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper.isDarkMode(context)
        val container = data.mobile?.container
        val screenHeight = resources.displayMetrics.heightPixels

        // Banner = horizontal scroll for multiple items, fill container width for single item
        val singleItem = contentItems.size <= 1
        val bannerW = ViewGroup.LayoutParams.MATCH_PARENT
        // Use ownHeight if it is fixed and the height is not SDK-managed.
        // Otherwise (SDK-managed, MATCH_PARENT=-1, WRAP_CONTENT=-2, or 0) → set height using dashboard value or screen%
        val ownH = layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        // Once the SDK has written a height, later binds must not mistake that pixel value for a
        // host-fixed one.
        val alreadyManaged = (ownH == 0 || sdkManagedHeight)
        val bannerH: Int
        val childH: Int
        // Example: a host-set height of 180 px on a view not yet managed gives bannerH 180; 0,
        // MATCH_PARENT, WRAP_CONTENT or an already managed view go to the computed branch.
        if (!alreadyManaged && ownH > 0) {
            bannerH = ownH
            childH = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // A fractional value is truncated, e.g. 120.7 becomes 120; a value that throws
            // NumberFormatException counts as missing.
            val dashboardHeight = try {
                container?.height?.toDouble()?.toInt()
            } catch (e: NumberFormatException) {
                null
            }
            // Example: 120 dp at density 2.75 gives 330 px; a missing or non-positive value on a
            // 2400 px tall screen gives 480 px.
            val heightPx = if (dashboardHeight != null && dashboardHeight > 0) {
                (dashboardHeight * density).toInt()
            } else {
                screenHeight * 20 / 100
            }
            bannerH = heightPx
            childH = ViewGroup.LayoutParams.MATCH_PARENT
            sdkManagedHeight = true
            // Reassigning layoutParams makes the new height take effect; with no layoutParams yet,
            // bannerH is still used for the image views.
            layoutParams?.height = heightPx
            layoutParams = layoutParams
        }

        Log.d(TAG, "  bannerSize: w=$bannerW h=${bannerH}px " +
                "(ownHeight=$ownH sdkManaged=$alreadyManaged dashboardH=${container?.height}dp)")

        // Clears the previous scroll view, images and indicator dots before rebuilding.
        removeAllViews()

        val sv = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            // Lets the row stretch to the viewport width when it is narrower, which the
            // single-item case relies on.
            isFillViewport = true
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, childH)
        }

        val cc = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(
                if (singleItem) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                childH
            )
        }
        sv.addView(cc)
        addView(sv)
        scrollView = sv
        contentContainer = cc

        // Load banner images
        contentItems.forEach { item ->
            // Pick URL based on theme
            val finalUrl = when {
                // Dark mode tries darkUrl, then lightUrl, then url; light mode tries lightUrl,
                // then url; empty strings count as missing.
                isDark -> item.darkUrl?.takeIf { it.isNotEmpty() }
                    ?: item.lightUrl?.takeIf { it.isNotEmpty() }
                else -> item.lightUrl?.takeIf { it.isNotEmpty() }
            } ?: item.url?.takeIf { it.isNotEmpty() }

            // Skipped items add no view, so dot and scroll indices refer to added views, not to
            // content item positions.
            if (finalUrl.isNullOrEmpty()) {
                Log.d(TAG, "  skip item: no image URL (campaignId=${item.campaignId})")
                return@forEach
            }
            Log.d(TAG, "  adding image: ${finalUrl.take(80)} size=${bannerW}x${bannerH}")
            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }

            val params = LinearLayout.LayoutParams(bannerW, bannerH).apply {
                // The 8 dp gap depends on the number of content items, not on how many views end
                // up added.
                marginEnd = if (contentItems.size > 1) (8 * density).toInt() else 0
            }
            imageView.layoutParams = params

            // Use Glide to load images and GIFs
            val isGif = finalUrl.contains(".gif", ignoreCase = true)
            if (isGif) {
                Glide.with(context)
                    .asGif()
                    .load(finalUrl)
                    .into(imageView)
            } else {
                // Returning false from both callbacks lets Glide apply the result or error to the
                // ImageView as usual; the listener only logs failures.
                Glide.with(context)
                    .load(finalUrl)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Log.d(TAG, "  image load failed: ${finalUrl.take(80)}", e)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
                    .into(imageView)
            }

            // The tapped item is the one captured in this loop iteration; the entry point is read
            // at tap time.
            imageView.setOnClickListener {
                entryPointData?.let { ep -> onEntryPointClick?.invoke(ep, item) }
            }

            cc.addView(imageView)
        }

        // Hide banner entirely if no valid images were added (leaves no gap in layout)
        if (cc.childCount == 0) {
            Log.d(TAG, "  no valid images → hiding banner")
            // A later bind that draws a banner sets visibility back to VISIBLE.
            visibility = GONE
            return
        }
        visibility = VISIBLE

        Log.d(TAG, "  banner rendered: ${cc.childCount} images added")

        itemCount = cc.childCount

        // Setup page indicator dots
        setupPageIndicator(itemCount)

        // Track scroll position for indicator
        if (itemCount > 1) {
            // A single image has no dots, so no listener is attached.
            sv.setOnScrollChangeListener { _, scrollX, _, _, _ ->
                // The second page's left edge is one page width plus the end margin.
                val pageW = cc.getChildAt(1)?.left ?: 0
                // Before layout the left edge is 0, so this skips index updates and avoids
                // division by zero.
                if (pageW > 0) {
                    val newIndex = (scrollX + pageW / 2) / pageW
                    // Keeps the index within the added views when the scroll position passes the
                    // last page.
                    val clampedIndex = newIndex.coerceIn(0, cc.childCount - 1)
                    if (clampedIndex != currentScrollIndex) {
                        currentScrollIndex = clampedIndex
                        updatePageIndicator(clampedIndex)
                    }
                }
            }
        }

        // Setup auto-scroll if enabled
        if (autoScroll && contentItems.size > 1) {
            // A missing, zero or negative speed falls back to 3000 ms.
            val speed = conditions?.autoScrollSpeed?.toLong() ?: 0L
            autoScrollSpeed = if (speed > 0) speed else 3000L
            startAutoScroll()
        }

        // Called after views are added but before any image has necessarily loaded.
        entryPointData?.let { onEntryPointLoad?.invoke(it) }

        // BANNER tracking (CONTENT_VIEWED) - only if requested
        if (reportAnalytics) {
            val renderTime = SystemClock.elapsedRealtime() - renderStart
            GamificationUIManager.getInstance()?.beEventManager?.reportContentViewed(
                pageId = bannerContentId,
                contentSurface = "banner",
                loadTimeMs = renderTime
            )
        }
    }

    /**
     * Stopping first keeps at most one runnable queued, even when called from both bind and
     * onAttachedToWindow.
     */
    private fun startAutoScroll() {
        stopAutoScroll()
        // After a multistep bind these are null and no loop is scheduled.
        val container = contentContainer ?: return
        val sv = scrollView ?: return

        // Advances to the next page, wrapping around, and reschedules itself
        autoScrollRunnable = object : Runnable {
            override fun run() {
                val count = container.childCount
                // Returning without reposting ends the loop.
                if (count <= 1) return
                // Wraps around: with 3 pages, index 2 is followed by 0.
                val nextIndex = (currentScrollIndex + 1) % count
                val child = container.getChildAt(nextIndex) ?: return
                // The smooth scroll also fires the scroll listener, which may update the index
                // while animating; the lines below set the final index directly.
                sv.smoothScrollTo(child.left, 0)
                currentScrollIndex = nextIndex
                updatePageIndicator(nextIndex)
                // The runnable reposts itself, so it keeps running until stopAutoScroll removes
                // it.
                handler.postDelayed(this, autoScrollSpeed)
            }
        }
        handler.postDelayed(autoScrollRunnable!!, autoScrollSpeed)
    }

    /**
     * Public so the host can pause scrolling; also used by startAutoScroll, both bind paths and
     * detach.
     */
    fun stopAutoScroll() {
        autoScrollRunnable?.let { handler.removeCallbacks(it) }
        autoScrollRunnable = null
    }

    /**
     * Setup page indicator dots at the bottom of the banner.
     * Only shows indicators when there are multiple items.
     */
    private fun setupPageIndicator(count: Int) {
        // Remove existing indicator
        indicatorContainer?.let { removeView(it) }
        indicatorContainer = null

        // With zero or one page the old dots are removed and none are created.
        if (count <= 1) return

        val density = resources.displayMetrics.density
        val dotSize = (8 * density).toInt()
        val dotMargin = (4 * density).toInt()
        val paddingBottom = (8 * density).toInt()

        indicatorContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            // Because the parent is a FrameLayout, bottom gravity draws the dots over the lower
            // edge of the banner.
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            params.bottomMargin = paddingBottom
            layoutParams = params
        }

        for (i in 0 until count) {
            val dot = View(context)
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The first dot starts as active; the others are inactive.
                setColor(if (i == 0) getIndicatorActiveColor() else getIndicatorInactiveColor())
                setSize(dotSize, dotSize)
            }
            dot.background = drawable

            val dotParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                marginStart = dotMargin
                marginEnd = dotMargin
            }
            dot.layoutParams = dotParams
            indicatorContainer?.addView(dot)
        }

        addView(indicatorContainer)
    }

    /**
     * Update page indicator to highlight the active dot.
     */
    private fun updatePageIndicator(activeIndex: Int) {
        // Does nothing when no dots exist, e.g. a single image or a multistep banner.
        val container = indicatorContainer ?: return
        for (i in 0 until container.childCount) {
            val dot = container.getChildAt(i)
            // A new drawable is built for every dot on each call, with colors read again through
            // the theme helper.
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == activeIndex) getIndicatorActiveColor() else getIndicatorInactiveColor())
                val density = resources.displayMetrics.density
                val dotSize = (8 * density).toInt()
                setSize(dotSize, dotSize)
            }
            dot.background = drawable
        }
    }

    /**
     * Resumes auto-scroll stopped by detach, only when the conditions ask for it and more than one
     * image view exists; the last stored speed is used.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        themeObserver.attach(context)
        if (entryPointData?.mobile?.conditions?.autoScroll == true && (contentContainer?.childCount ?: 0) > 1) {
            startAutoScroll()
        }
    }

    /**
     * Stopping auto-scroll on detach leaves no runnable queued on the main handler for a view that
     * is off screen.
     */
    override fun onDetachedFromWindow() {
        themeObserver.detach()
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    /**
     * The observer receives every configuration change and decides itself whether to trigger a
     * reload.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        newConfig?.let { themeObserver.onConfigurationChanged(it) }
    }

    /**
     * On dark/light toggle: rebind without analytics so the correct light/dark image URL is used,
     * then restore the scroll position so the user stays on the same banner.
     */
    private fun reloadPagesPreservingPosition() {
        // Without bound data there is nothing to reload.
        val current = entryPointData ?: return
        // Captured before the rebind so the page restored is the one shown before rebuilding.
        val restoreIndex = currentScrollIndex
        Log.d(TAG, "theme changed → reloading pages (restoring index=$restoreIndex)")
        // Rebinding with reportAnalytics false sends no CONTENT_OPEN or CONTENT_VIEWED for the
        // reload.
        bind(current, reportAnalytics = false)
        // A new scroll view already starts at page 0, so only later pages need restoring.
        if (restoreIndex > 0) {
            // Posting waits until the rebuilt row has been laid out and child left positions are
            // known; scrollTo jumps without animation.
            post {
                // If fewer images were added this time, the saved index may not exist and nothing
                // is restored.
                val targetView = contentContainer?.getChildAt(restoreIndex) ?: return@post
                scrollView?.scrollTo(targetView.left, 0)
                currentScrollIndex = restoreIndex
                updatePageIndicator(restoreIndex)
            }
        }
    }

    /**
     * Colors are resolved on every call rather than cached.
     */
    private fun getIndicatorActiveColor(): Int =
        com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper.getColor(context, R.color.gamification_indicator_active)

    private fun getIndicatorInactiveColor(): Int =
        com.telverix.hydra.gamification.ui.webview.GamificationThemeHelper.getColor(context, R.color.gamification_indicator_inactive)
}
