/*
 * Routes the SDK's network calls to a set of API services that all share one connection builder,
 * one HTTP client and the two auth services built below. Queued events go through sendQueue: it
 * checks connectivity, then the SSL circuit breaker, then sends through the events service. A
 * success resets the retry counter and a failure notifies the failure-flush listener. updateConfig
 * pushes a new config into the shared objects, rebuilds the config-bound API services and clears
 * both stored authorizations. Visitor create and update calls are wrapped in
 * retryManager.withRetry, while BE and user event tracking run the visitor full auth first.
 */
package com.telverix.hydra.android.sdk.network

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.telverix.hydra.android.sdk.DeviceInfo
import com.telverix.hydra.android.sdk.HydraConfig
import com.telverix.hydra.android.sdk.callbacks.BaseCallbackManager
import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.event.EventType
import com.telverix.hydra.android.sdk.interfaces.AuthCallback
import com.telverix.hydra.android.sdk.interfaces.ResponseCallback
import com.telverix.hydra.android.sdk.network.api.CampaignTriggersApiService
import com.telverix.hydra.android.sdk.network.api.ConfigApiService
import com.telverix.hydra.android.sdk.network.api.EventsApiService
import com.telverix.hydra.android.sdk.network.api.LogsApiService
import com.telverix.hydra.android.sdk.network.api.PullNotificationsApiService
import com.telverix.hydra.android.sdk.network.api.VisitorApiService
import com.telverix.hydra.android.sdk.network.api.createVisitor
import com.telverix.hydra.android.sdk.network.api.mergeVisitorProfile
import com.telverix.hydra.android.sdk.network.api.trackDLREvents
import com.telverix.hydra.android.sdk.network.api.trackUserEvents
import com.telverix.hydra.android.sdk.network.auth.AuthService
import com.telverix.hydra.android.sdk.network.auth.VisitorAuthService
import com.telverix.hydra.android.sdk.network.client.HttpClient
import com.telverix.hydra.android.sdk.network.client.HttpConnectionBuilder
import com.telverix.hydra.android.sdk.network.connectivity.NetworkConnectivityChecker
import com.telverix.hydra.android.sdk.network.dto.ConfigData
import com.telverix.hydra.android.sdk.network.response.NetworkResponseHandler
import com.telverix.hydra.android.sdk.network.retry.RetryManager
import com.telverix.hydra.android.sdk.response.EventResponse
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.ResponseCode
import com.telverix.hydra.anonymous.event.dto.BEEventRequest
import com.telverix.hydra.anonymous.event.dto.DLREventRequest
import com.telverix.hydra.anonymous.event.dto.UserEventRequest
import com.telverix.hydra.anonymous.interfaces.INetworkManager
import com.telverix.hydra.anonymous.merge.dto.MergeRequest
import com.telverix.hydra.anonymous.merge.dto.MergeResponse
import com.telverix.hydra.anonymous.visitor.dto.VisitorRequest
import com.telverix.hydra.anonymous.visitor.dto.VisitorResponse
import com.google.gson.Gson

import java.io.IOException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Network manager that delegates to specialized services.
 */
class NetworkManager(
    private val context: Context,
    var config: HydraConfig,
    val databaseManager: DBManager,
    private val callbackManager: BaseCallbackManager,
    private val deviceInfo: DeviceInfo
) : BaseNetworkManager(), INetworkManager {

    // Core services
    private val connectionBuilder = HttpConnectionBuilder(config)
    /**
     * Kotlin runs property initializers in declaration order, so connectionBuilder and both auth
     * services exist before httpClient receives them; moving httpClient above them would pass
     * uninitialized references.
     */
    private val authService = AuthService(context, config, connectionBuilder)
    private val visitorAuthService = VisitorAuthService(context, config, connectionBuilder)
    private val retryManager = RetryManager()
    private val responseHandler = NetworkResponseHandler(databaseManager)
    private val connectivityChecker = NetworkConnectivityChecker(context)
    private val httpClient = HttpClient(connectionBuilder, authService, visitorAuthService, config)

    // API services
    private val eventsApiService = EventsApiService(httpClient, authService, responseHandler)
    /**
     * These are var so updateConfig can replace them with instances built on the new config;
     * eventsApiService is a val and is never rebuilt.
     */
    private var configApiService = ConfigApiService(httpClient, config)
    private var logsApiService = LogsApiService(httpClient, config)
    private var visitorApiService = VisitorApiService(httpClient, config)
    private var notificationsApiService = PullNotificationsApiService(httpClient, config)
    private var campaignTriggersApiService =
        CampaignTriggersApiService(httpClient, authService, config)

    // Public properties
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var networkRetryCount: Int
        get() = retryManager.retryCount
        set(value) {
            // Zero resets the counter directly. Otherwise the first loop raises the count up to
            // value, and the second lowers it by resetting and incrementing value times, with each
            // loop re-checking retryCount. For example, a count of 7 set to 3 skips the first
            // loop, then resets and increments three times, and the loop ends at 3.
            if (value == 0) {
                retryManager.resetRetry()
            } else {
                while (retryManager.retryCount < value) {
                    retryManager.incrementRetry()
                }
                while (retryManager.retryCount > value) {
                    retryManager.resetRetry()
                    for (count in 0 until value) {
                        retryManager.incrementRetry()
                    }
                }
            }
        }

    // Authorization is owned by AuthService; assignments are ignored.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var authorization: Authorization?
        get() = authService.authorization
        set(value) {}

    /**
     * Read once at construction from authService, which is a val, so it always refers to that
     * service's mutex.
     */
    val authMutex: Mutex = authService.getAuthMutex()

    override fun getDelayFrequency(): Long {
        return retryManager.getDelayFrequency()
    }

    /**
     * Only delegates, so a flush is subject to the same connectivity, circuit-breaker and listener
     * handling as sendQueue.
     */
    override suspend fun flushDbQueue(
        context: Context?,
        requestJson: JSONObject,
        eventType: EventType,
    ): Boolean {
        return sendQueue(context, requestJson, eventType)
    }

    override suspend fun sendQueue(
        context: Context?,
        requestJson: JSONObject,
        eventType: EventType,
    ): Boolean {
        // When offline or when the breaker refuses the request, the method returns false without
        // calling the failure-flush listener or changing the retry count.
        if (!connectivityChecker.isNetworkConnected()) return false
        if (!SslCircuitBreaker.shouldAllowRequest()) {
            Logger.w("NetworkManager", "SSL circuit breaker open — skipping send")
            return false
        }

        return try {
            val result = eventsApiService.sendEvents(requestJson)
            // Only a true result resets the retry counter and records a breaker success. The
            // counter is never incremented here; callers use incrementRetryCount for that.
            if (result) {
                retryManager.resetRetry()
                SslCircuitBreaker.recordSuccess()
            } else {
                callbackManager.failureFlushListener?.failureFlush(context)
            }
            result
        } catch (e: Throwable) {
            callbackManager.failureFlushListener?.failureFlush(context)
            false
        }
    }

    fun incrementRetryCount() {
        retryManager.incrementRetry()
    }

    fun isRetryExhausted(): Boolean {
        // The limit is fixed at ten, so after ten incrementRetryCount calls with no reset in
        // between this returns true.
        return retryManager.retryCount >= 10
    }

    fun resetRetryCount() {
        retryManager.resetRetry()
    }

    override suspend fun handleSuccess(responseCode: Int, responseBody: String) {
        // Always passes true as the third argument, while clearEventFromDb passes delFailedEvents,
        // which defaults to false.
        responseHandler.handleSuccess(responseCode, responseBody, true)
    }

    internal suspend fun clearEventFromDb(eventResponse: EventResponse?, delFailedEvents: Boolean = false) {
        eventResponse?.let { response ->
            val responseBody = Gson().toJson(response)
            responseHandler.handleSuccess(200, responseBody, delFailedEvents)
        }
    }

    suspend fun clearEventsFromDb(
        requestId: String,
        responseCode: Int,
        errorMessage: String,
    ) {
        // Every stored event for the request id is logged with the given code and message and then
        // deleted by its event id. An unknown id that returns an empty list deletes nothing.
        val eventsList = databaseManager.getEvents(requestId)
        eventsList.forEach { event ->
            Logger.d("Failed Event : \n Event id :${event.eventId}\n Error code :$responseCode\n Error message :$errorMessage")
            databaseManager.deleteUserEventWithId(event.eventId)
        }
    }

    override suspend fun handleFailure(
        responseCode: Int,
        errorMessage: String,
        response: String,
        requestId: String,
    ) {
        // Only an IOException is intercepted. On a 401 the stored authorization is cleared so a
        // later request must authorize again, and the exception is rethrown either way, so the
        // caller still sees the failure. Other exceptions pass through untouched.
        try {
            responseHandler.handleFailure(responseCode, errorMessage, response, requestId)
        } catch (e: IOException) {
            if (ResponseCode.from(responseCode) == ResponseCode.StatusCode.Unauthorized) {
                authService.clearAuthorization()
            }
            throw e
        }
    }

    override fun isAuthorizationRequired(): Boolean {
        return authService.isAuthorizationRequired()
    }

    override suspend fun performAuthorization(
        authCallback: AuthCallback,
        credentials: ClientCredentialsResponse,
    ) {
        // The caller's AuthCallback is adapted into separate success and error handlers by the
        // helper functions before the OAuth call.
        authService.performOAuth(
            credentials,
            performAuthorizationOnSuccess(authCallback),
            performAuthorizationOnError(authCallback)
        )
    }

    @VisibleForTesting
    fun handleAuthSuccess(responseBody: String) {
    }

    override suspend fun fetchClientCredentials(callback: ResponseCallback) {
        authService.fetchClientCredentials(
            onSuccess = fetchClientCredentialsOnSuccess(callback),
            onError = fetchClientCredentialsOnError(callback)
        )
    }

    override suspend fun fetchCampaignTriggers(
        context: Context?,
        requestJson: JSONObject,
        callback: ResponseCallback,
    ) {
        // The trigger request JSON goes to the campaign triggers service, and both outcomes reach
        // the caller through the adapted callbacks.
        campaignTriggersApiService.fetchTriggers(
            requestJson,
            onSuccess = fetchCampaignTriggersOnSuccess(callback),
            onError = fetchCampaignTriggersOnError(callback)
        )
    }

    override suspend fun uploadHydraLogs(context: Context?, requestJson: JSONObject) {
        // No callback is passed, so the upload's outcome is not reported to the caller.
        logsApiService.uploadLogs(requestJson)
    }

    override suspend fun pullNotificationsData(
        requestBody: String,
        callback: ResponseCallback,
    ) {
        notificationsApiService.pullNotifications(
            requestBody,
            onSuccess = pullNotificationsDataOnSuccess(callback),
            onError = pullNotificationsDataOnError(callback)
        )
    }

    internal  fun buildHttpsURLConnection(
        endpoint: String?,
        requestType: String,
        point: EndPoint,
        body: String? = null,
    ): HttpsURLConnection {
        // A null endpoint becomes an empty string. The connection receives whatever authorization
        // authService holds at build time, so a token cleared or refreshed later does not affect a
        // connection that is already built.
        val url = endpoint ?: ""
        return connectionBuilder.buildConnection(
            url,
            requestType,
            point,
            body,
            authService.authorization
        )
    }

    internal fun getUrl(endpoint: String?): URL {
        return URL(endpoint)
    }

    private fun  getEndPoint(eventType: Int?): String {
        return "https://api.example/crm-nightly-new/"
    }

    @VisibleForTesting
    fun getEndPoint(endPoint: EndPoint): String {
        val base = config.baseURL
            .takeIf { !it.isNullOrEmpty() }
            ?: "https://api.example/crm-nightly-new/"
        return "${base.trim().trimEnd('/')}/${endPoint.endPoint}"
    }

    // Utility methods
    override fun isNetworkConnected(): Boolean = connectivityChecker.isNetworkConnected()

    /**
     * Uses the same checker as the overload without arguments.
     */
    fun isNetworkConnected(context: Context?): Boolean = connectivityChecker.isNetworkConnected()

    @VisibleForTesting
    fun logResponse(responseCode: Int, responseBody: String) {
        Logger.w("*************************************************************************")
        Logger.d("Http Success Response : \n ResponseCode : $responseCode\n JsonResponse : $responseBody")
    }

    fun updateConfig(newConfig: HydraConfig) {
        // The field is replaced first, then the new config reaches the shared builder, client and
        // auth service, so the API services rebuilt next and every later request use it.
        this.config = newConfig
        connectionBuilder.updateConfig(newConfig)
        httpClient.updateConfig(newConfig)
        authService.updateConfig(newConfig)
        configApiService = ConfigApiService(httpClient, newConfig)
        logsApiService = LogsApiService(httpClient, newConfig)
        notificationsApiService = PullNotificationsApiService(httpClient, newConfig)
        campaignTriggersApiService = CampaignTriggersApiService(httpClient, authService, newConfig)
        visitorApiService = VisitorApiService(httpClient, newConfig)
        // Both authorizations are cleared after the services change over, so no token obtained
        // under the previous config is kept. The visitor auth service receives the new config
        // before its authorization is cleared.
        authService.clearAuthorization()
        visitorAuthService.updateConfig(newConfig)
        visitorAuthService.clearAuthorization()
        Logger.d("NetworkManager config updated for account: ${newConfig.accountId}")
    }

    override suspend fun fetchVisitorConfig(): ConfigData {
        // The fetch runs on the IO dispatcher, so this can be called from any coroutine context.
        return withContext(Dispatchers.IO) {
            configApiService.fetchConfig()
        }
    }

    // region Visitor API methods

    override suspend fun createVisitor(request: VisitorRequest): VisitorResponse {
        // Creation and profile update are the only visitor calls wrapped in withRetry; the event
        // and merge calls below run once.
        return retryManager.withRetry {
            visitorApiService.createVisitor(request)
        }
    }

    override suspend fun updateVisitorProfile(
        visitorId: String,
        request: VisitorRequest
    ): VisitorResponse {
        return retryManager.withRetry {
            visitorApiService.updateVisitorProfile(visitorId, request)
        }
    }

    override suspend fun trackVisitorBEEvents(request: BEEventRequest): com.telverix.hydra.anonymous.event.dto.EventResponse {
        // The two event endpoints carry the visitor token; after a config change it is fetched
        // again under the new account before the first of them (at once when it is held).
        visitorAuthService.performFullAuth()
        return visitorApiService.trackVisitorEvents(request)
    }

    override suspend fun trackVisitorDLREvents(request: DLREventRequest): com.telverix.hydra.anonymous.event.dto.EventResponse {
        // Unlike the BE and user event calls, this one does not run performFullAuth first.
        return visitorApiService.trackDLREvents(request)
    }

    override suspend fun trackVisitorUserEvents(request: UserEventRequest): com.telverix.hydra.anonymous.event.dto.EventResponse {
        visitorAuthService.performFullAuth()
        return visitorApiService.trackUserEvents(request)
    }

    override suspend fun mergeVisitorProfile(request: MergeRequest): MergeResponse {
        // Runs without a retry wrapper or an explicit visitor auth step.
        return visitorApiService.mergeVisitorProfile(request)
    }

    override fun isVisitorAuthRequired(): Boolean {
        return visitorAuthService.isAuthorizationRequired()
    }

    override suspend fun performVisitorAuth(): Boolean {
        // Returns the boolean from the visitor auth service's full auth run.
        return visitorAuthService.performFullAuth()
    }

    // endregion
}
