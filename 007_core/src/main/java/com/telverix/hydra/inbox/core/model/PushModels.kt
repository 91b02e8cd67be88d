package com.telverix.hydra.inbox.core.model

import com.telverix.hydra.pushbase.notification.model.CTA

/** An inbox message's action is the push's CTA, with its gateway and CTA types. */
typealias Action = CTA
/**
 * Actions of type CTATYPE.UNKNOWN are never opened by ActionHandler.
 */
typealias CTATYPE = com.telverix.hydra.pushbase.notification.model.CTATYPE
typealias GATEWAY = com.telverix.hydra.pushbase.notification.model.GATEWAY
