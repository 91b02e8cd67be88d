/*
 * Body and title text for one state; both may be absent.
 */
package com.telverix.hydra.gamification.model

data class ContentStateItem(
    val body: String? = null,
    val title: String? = null,
)
