package com.telverix.hydra.inbox.core.model

/** What an expanded inbox row shows: the push's expanded title, message, image and buttons. */
class ExpandableInboxItem {
    var title: String? = null
    var message: String? = null
    var image: String? = null
    /**
     * Null counts as no actions, and only the first three are shown.
     */
    var actions: List<Action>? = null
}
