/*
 * Six kinds of call-to-action; each CTA's type holds exactly one.
 */
package com.telverix.hydra.inapp.repository.model

enum class CTATYPE {
    EXTERNAL_URL,
    DEEP_LINK,
    RATING,
    FEEDBACK, APPRATING, DISMISS
}
