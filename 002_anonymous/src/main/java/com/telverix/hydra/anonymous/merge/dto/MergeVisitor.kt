/*
 * Names a visitor by a single identifier value, whose identifier name defaults to "id".
 */
package com.telverix.hydra.anonymous.merge.dto

data class MergeVisitor(
    val identifierValue: String,
    val identifierName: String = "id"
)
