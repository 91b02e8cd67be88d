package com.telverix.hydra.android.sdk.network.flow

import com.telverix.hydra.android.sdk.network.EndPoint

/**
 * Builders are created once and shared across all requests, so they must hold no per-request
 * state.
 */
object FlowStrategyFactory {

    private val headerBuilders: Map<ApiFlow, HeaderBuilder> = mapOf(
        ApiFlow.LEGACY to LegacyHeaderBuilder(),
        ApiFlow.VISITOR to VisitorHeaderBuilder(),
        ApiFlow.VISITOR_OAUTH to VisitorOAuthHeaderBuilder()
    )

    /**
     * Gets the header builder for the specified flow
     *
     * @param flow The API flow
     * @return The header builder for the flow
     */
    fun getHeaderBuilder(flow: ApiFlow): HeaderBuilder {
        // Throws only if an ApiFlow value has no entry in headerBuilders.
        return headerBuilders[flow]
            ?: throw IllegalArgumentException("No header builder found for flow: $flow")
    }

    /**
     * Combines the registry lookup with the builder lookup, inheriting the LEGACY fallback for
     * unmapped endpoints.
     */
    fun getHeaderBuilderForEndpoint(endpoint: EndPoint): HeaderBuilder {
        val flow = FlowRegistry.getFlowForEndpoint(endpoint)
        return getHeaderBuilder(flow)
    }
}
