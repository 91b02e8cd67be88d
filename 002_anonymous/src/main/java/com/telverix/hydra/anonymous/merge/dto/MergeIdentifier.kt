package com.telverix.hydra.anonymous.merge.dto

// Identifier given as a type and its value
data class MergeIdentifier(
    val type: String,
    val value: String
)
