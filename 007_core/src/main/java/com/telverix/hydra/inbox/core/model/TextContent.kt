/*
 * Holds an inbox message's title and message text, both taken from its body.
 */
package com.telverix.hydra.inbox.core.model

data class TextContent(
    val title: String,
    val message: String
)
