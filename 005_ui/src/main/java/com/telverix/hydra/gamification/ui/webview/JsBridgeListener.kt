package com.telverix.hydra.gamification.ui.webview

/**
 * Callbacks from the JavaScript bridge of gamification WebViews.
 */
interface JsBridgeListener {

    /**
     * Called when JavaScript requests the WebView to close itself.
     */
    fun onClose()

    /**
     * Called when JavaScript requests opening a deep link.
     */
    fun onOpenDeepLink(deepLink: String)

    /**
     * Called when JavaScript requests opening the wallet.
     */
    fun onOpenWallet()

    /**
     * Called when JavaScript requests opening a web URL.
     */
    fun onOpenWebLink(url: String)

    /**
     * Called when JavaScript reports that the WebView content's measured height has changed,
     * enabling the hosting view to resize the container to fit the web content dynamically.
     *
     * @param heightPx New content height in device pixels.
     */
    fun onDimensionsUpdate(heightPx: Int)

    /**
     * Called when JavaScript signals that the loader overlay should be dismissed.
     */
    fun onHideLoader()

    /**
     * Called when JavaScript requests invoking the device share sheet. All parameters are
     * optional and may be null.
     *
     * @param text Text body to share.
     * @param imageUrl Image URL to attach.
     * @param channelName Preferred share channel, if any.
     */
    fun onShare(text: String?, imageUrl: String?, channelName: String?)

    /**
     * Called when JavaScript signals that the game has been played.
     */
    fun onGamePlayed()

    /**
     * Called when JavaScript signals that a campaign is played.
     */
    fun onCampaignPlay()

    /**
     * Called when WebView JS dispatches `rewardseen` (reward card visible).
     */
    fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?)

    /**
     * Called when iframe JS emits an analytics event.
     */
    fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>)

    /**
     * Called when JavaScript reports a deep-link event.
     */
    fun onDeepLinkEvent(data: Map<String, Any?>)

    /**
     * Called when JavaScript requests opening a game URL in a separate WebView.
     */
    fun onOpenCgWebView(url: String, campaignId: String?)
}
