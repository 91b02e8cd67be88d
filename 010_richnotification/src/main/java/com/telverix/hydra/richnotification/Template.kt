/*
 * Holds the template name given to the collapsed and expanded builders.
 */
package com.telverix.hydra.richnotification

data class Template(val templateName: TemplateName)
