/*
 * Implements every JsBridgeListener callback with an empty body, so any message delivered to this
 * listener is dropped without effect.
 */
package com.telverix.hydra.gamification.ui

import com.telverix.hydra.gamification.ui.webview.JsBridgeListener

/**
 * Holds no state, so closing, link, share, size, wallet, play, reward, analytics and loader events
 * all return at once without calling anything else.
 */
class PreloadBridgeListener : JsBridgeListener {
    override fun onClose() {}
    override fun onOpenWebLink(url: String) {}
    override fun onOpenDeepLink(deepLink: String) {}
    override fun onShare(text: String?, imageUrl: String?, channelName: String?) {}
    override fun onDimensionsUpdate(heightPx: Int) {}
    override fun onOpenWallet() {}
    override fun onGamePlayed() {}
    override fun onCampaignPlay() {}
    override fun onRewardSeen(rewardUserId: String?, campaignId: String?, rewardType: String?) {}
    override fun onOpenCgWebView(url: String, campaignId: String?) {}
    override fun onAnalyticsEvent(eventName: String, data: Map<String, Any?>) {}
    override fun onDeepLinkEvent(data: Map<String, Any?>) {}
    override fun onHideLoader() {}
}
