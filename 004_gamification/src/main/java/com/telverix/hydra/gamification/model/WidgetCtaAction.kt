/*
 * Call-to-action with a type and three URL variants, all nullable and null by default.
 */
package com.telverix.hydra.gamification.model

data class WidgetCtaAction(
    val type: String? = null,
    val url: String? = null,
    val webUrl: String? = null,
    val mobileUrl: String? = null
)
