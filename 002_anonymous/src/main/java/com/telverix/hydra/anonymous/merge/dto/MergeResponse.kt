/*
 * A default response carries a failed status and no warnings or errors.
 */
package com.telverix.hydra.anonymous.merge.dto

data class MergeResponse(
    val status: MergeStatus = MergeStatus(),
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList()
)
