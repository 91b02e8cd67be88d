/*
 * Pairs a visitor with a user, with an optional context map that defaults to null.
 */
package com.telverix.hydra.anonymous.merge.dto

data class MergeRequest(
    val visitor: MergeVisitor,
    val user: MergeUser,
    val context: Map<String, Any?>? = null
)
