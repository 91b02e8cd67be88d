/*
 * Lists template kinds, where each constant's type string equals its own name.
 */
package com.telverix.hydra.inapp.repository.model

enum class TemplateType(val type: String) {

    POPUP("POPUP"),

    HEADER("HEADER"),

    FOOTER("FOOTER"),

    FULLSCREEN("FULLSCREEN"),

    RATING("RATING"),

    FEEDBACK("FEEDBACK"),

    APPRATING("APPRATING")
}
