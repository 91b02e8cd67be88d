/*
 * Lists template names; buildTemplate only ever uses the image banner value.
 */
package com.telverix.hydra.richnotification

enum class TemplateName{

    TEMPLATE_NAME_IMAGE_BANNER,
    TEMPLATE_NAME_,
    TEMPLATE_NAME_VIDEO_BANNER
}
