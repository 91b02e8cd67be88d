/*
 * Wraps a user's profiles; the list has no default and may be empty.
 */
package com.telverix.hydra.anonymous.merge.dto

data class MergeUser(
    val profiles: List<MergeUserProfile>
)
