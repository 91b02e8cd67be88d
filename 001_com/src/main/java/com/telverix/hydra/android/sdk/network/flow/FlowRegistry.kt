package com.telverix.hydra.android.sdk.network.flow

import com.telverix.hydra.android.sdk.network.EndPoint

/**
 * Maps each endpoint to the flow whose headers it must be sent with.
 */
object FlowRegistry {

    /**
     * VISITOR_DLR_EVENTS sits under the OAuth group but maps to VISITOR, so it gets no
     * Authorization header.
     */
    private val endpointToFlowMap: Map<EndPoint, ApiFlow> = mapOf(
        // Legacy Flow APIs
        EndPoint.OAUTH to ApiFlow.LEGACY,
        EndPoint.EVENTS to ApiFlow.LEGACY,
        EndPoint.CLIENT_CREDENTIALS to ApiFlow.LEGACY,
        EndPoint.CAMPAIGN_TRIGGERS to ApiFlow.LEGACY,
        EndPoint.HYDRA_LOGS to ApiFlow.LEGACY,
        EndPoint.PULL_NOTIFICATIONS to ApiFlow.LEGACY,

        // Visitor Flow APIs
        EndPoint.SDK_CONFIG to ApiFlow.VISITOR,
        EndPoint.VISITOR_CREATE to ApiFlow.VISITOR,
        EndPoint.VISITOR_UPDATE to ApiFlow.VISITOR,
        EndPoint.VISITOR_MERGE to ApiFlow.VISITOR,
        EndPoint.VISITOR_OAUTH_AUTHORIZE to ApiFlow.VISITOR,
        EndPoint.VISITOR_OAUTH_TOKEN to ApiFlow.VISITOR,

        //  Oauth Flow
        EndPoint.VISITOR_EVENTS to ApiFlow.VISITOR_OAUTH,
        EndPoint.VISITOR_USER_EVENTS to ApiFlow.VISITOR_OAUTH,
        EndPoint.VISITOR_DLR_EVENTS to ApiFlow.VISITOR
    )

    /**
     * Gets the API flow for the given endpoint
     *
     * @param endpoint The endpoint to get the flow for
     * @return The API flow for the endpoint
     */
    fun getFlowForEndpoint(endpoint: EndPoint): ApiFlow {
        // An endpoint absent from the map falls back to LEGACY rather than failing, so a new
        // visitor endpoint silently gets legacy headers until it is added here.
        return endpointToFlowMap[endpoint] ?: ApiFlow.LEGACY
    }
}
