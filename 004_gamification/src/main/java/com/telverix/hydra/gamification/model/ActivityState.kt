/*
 * Holds an activity's text, badge, reward and call-to-action content, all nullable.
 */
package com.telverix.hydra.gamification.model

data class ActivityState(
    val badgeTag: String? = null,
    val body: String? = null,
    val ctaAction: WidgetCtaAction? = null,
    val ctaText: String? = null,
    val rewardData: String? = null,
    val title: String? = null
)
