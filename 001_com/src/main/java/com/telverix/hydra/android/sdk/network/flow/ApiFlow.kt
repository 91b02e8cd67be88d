package com.telverix.hydra.android.sdk.network.flow

/**
 * Each value selects one HeaderBuilder through FlowStrategyFactory, so adding a value also needs a
 * builder registered there.
 */
enum class ApiFlow {
    /**
     * Legacy authentication flow
     * Client Credentials, OAuth Token and Event Tracking
     */
    LEGACY,

    /**
     * Visitor-based flow
     * SDK config, visitor creation, update and merge, and visitor OAuth authorize/token
     */
    VISITOR,

    /**
     * Visitor-based OAuth authenticated flow
     * Visitor-specific operations sent with an OAuth token
     */
    VISITOR_OAUTH
}
