/*
 * Holds one identifier as a name and value pair, both plain strings.
 */
package com.telverix.hydra.anonymous.event.dto

public data class Identifier(
    public val identifierName: String,
    public val identifierValue: String,
)
