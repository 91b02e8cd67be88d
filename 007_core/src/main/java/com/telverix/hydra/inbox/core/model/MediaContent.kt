/*
 * Holds the image string picked for an inbox message's media.
 */
package com.telverix.hydra.inbox.core.model

data class MediaContent(
    val image: String
)
