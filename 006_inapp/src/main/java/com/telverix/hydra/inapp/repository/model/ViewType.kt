/*
 * Enumerates three view kinds: text, image, or both together.
 */
package com.telverix.hydra.inapp.repository.model

enum class ViewType {
    TEXT,
    IMAGE,
    TEXT_AND_IMAGE
}
