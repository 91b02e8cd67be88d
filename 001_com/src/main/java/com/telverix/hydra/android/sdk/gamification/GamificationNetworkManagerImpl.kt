package com.telverix.hydra.android.sdk.gamification

import com.telverix.hydra.android.sdk.gamification.network.GamificationApiException
import com.telverix.hydra.android.sdk.gamification.network.GamificationHttpClient
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.gamification.GamificationConfig
import com.telverix.hydra.gamification.interfaces.IGamificationNetworkManager
import com.telverix.hydra.gamification.interfaces.IGamificationStateStore
import com.telverix.hydra.gamification.model.AnalyticsEvent
import com.telverix.hydra.gamification.model.CampaignResponse
import com.telverix.hydra.gamification.model.EntryPointsResponse
import com.telverix.hydra.gamification.model.EventData
import com.telverix.hydra.gamification.model.RegisterRequest
import com.telverix.hydra.gamification.model.RegisterResponse
import com.telverix.hydra.gamification.model.UserStateResponse
import com.telverix.hydra.gamification.model.UserStateUpdateRequest
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * SDK-side implementation of [IGamificationNetworkManager] — the seam that the
 * Gamification module calls into for every network operation.
 *
 * Responsibilities:
 * 1. URL construction from [GamificationConfig] base URLs + path + query params.
 * 2. Auth header attachment — `x-api-key` on every call, a Bearer token in
 *    `Authorization` for authenticated calls, `X-GLU-AUTH` for analytics/event APIs.
 * 3. JSON serialization/deserialization with Gson on every request/response.
 * 4. Route separation — API base URL for user/campaign/entry-point calls,
 *    stream base URL for analytics, events base URL for custom events.
 * 5. Retry-with-backoff and token refresh on 401 responses.
 * 6. Error mapping — non-2xx responses become [GamificationApiException]
 *    carrying the HTTP code and message.
 *
 * @param httpClient The shared [GamificationHttpClient].
 * @param config SDK-side configuration with endpoint URLs and write key.
 * @param stateStore Abstraction over token persistence. Needed for
 *   attaching the current Bearer token to authenticated requests.
 */
class GamificationNetworkManagerImpl(
    internal val httpClient: GamificationHttpClient,
    internal val config: GamificationConfig,
    private val stateStore: IGamificationStateStore,
) : IGamificationNetworkManager {

    companion object {
        private const val TAG = "GamificationNetwork"
        /** Max attempts for operations wrapped in [executeWithRetry]. */
        private const val MAX_RETRIES = 3
        /** Backoff delay between retries in milliseconds (multiplied by attempt number). */
        private const val RETRY_DELAY_MS = 2000L
        /** Initial backoff before retrying a failed token refresh. */
        private const val INITIAL_REFRESH_BACKOFF_MS = 2000L
        /** Maximum backoff cap for token refresh retries. */
        private const val MAX_REFRESH_BACKOFF_MS = 300_000L
    }

    /** Gson instance for JSON serialization/deserialization. */
    internal val gson = Gson()

    // ── Token refresh ────────────────────────────────────────────────────

    /**
     * Callback invoked to obtain a fresh token when the current one is
     * rejected with a 401.
     *
     * Returns `true` if the token was successfully refreshed, `false` otherwise.
     */
    var tokenRefresher: (suspend () -> Boolean)? = null

    /** Mutex preventing concurrent token refresh attempts. */
    private val refreshMutex = Mutex()

    /** Count of consecutive refresh failures — resets on success. Used for exponential backoff. */
    @Volatile private var consecutiveRefreshFailures = 0

    /** Timestamp of last refresh failure — used to calculate when to retry. */
    @Volatile private var lastRefreshFailureTimeMs = 0L

    // ── Header builders ──────────────────────────────────────────────────

    /**
     * Base headers included in every outgoing request.
     * [Accept] tells the server we expect JSON; [x-api-key] carries the write key.
     */
    private fun baseHeaders(): MutableMap<String, String> = mutableMapOf(
        "Content-Type" to "application/json",
        "Accept" to "application/json",
        "x-api-key" to config.writeKey,
    )

    /**
     * Headers for **authenticated** gamification API calls: the base headers
     * plus `Authorization: Bearer <token>`.
     *
     * If the token is unavailable (not yet registered), the header is omitted.
     */
    internal fun authHeaders(): MutableMap<String, String> {
        val headers = baseHeaders()
        // If there is no token, the request still goes out without Authorization. The server's 401
        // then starts a refresh, but a null current token is never treated as already refreshed.
        stateStore.getToken()?.let { headers["Authorization"] = "Bearer $it" }
        return headers
    }

    /**
     * Headers for **analytics/event** APIs.
     *
     * These endpoints authenticate via `X-GLU-AUTH` (not `Authorization`):
     * ```
     * Content-Type: application/json
     * Accept: application/json
     * X-API-KEY: <writeKey>
     * X-GLU-AUTH: Bearer <token>
     * ```
     */
    private fun analyticsHeaders(): MutableMap<String, String> {
        // This builds its own map instead of using baseHeaders, because these endpoints take the
        // key as "X-API-KEY" rather than "x-api-key".
        val headers = mutableMapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "X-API-KEY" to config.writeKey,
        )
        stateStore.getToken()?.let { headers["X-GLU-AUTH"] = "Bearer $it" }
        return headers
    }

    // ── URL builders ─────────────────────────────────────────────────────

    /**
     * Constructs a full URL by appending [path] and optional [queryParams]
     * to the configured [GamificationConfig.baseUrl]. Trailing slashes on
     * the base URL are trimmed to avoid double-slash paths.
     */
    internal fun buildUrl(path: String, queryParams: Map<String, String>? = null): String {
        return buildUrlFrom(config.baseUrl, path, queryParams)
    }

    /**
     * Builds a URL from the **events** base URL.
     * Used for [sendCustomEvent]: `POST {eventsBaseUrl}/server/v4`
     */
    private fun buildEventsUrl(path: String, queryParams: Map<String, String>? = null): String {
        return buildUrlFrom(config.eventsBaseUrl, path, queryParams)
    }

    /**
     * Builds a URL from the **stream** base URL.
     * Used for analytics: `POST {streamBaseUrl}/v4/sdk`
     */
    private fun buildStreamUrl(path: String, queryParams: Map<String, String>? = null): String {
        return buildUrlFrom(config.streamBaseUrl, path, queryParams)
    }

    /**
     * Shared URL builder: appends [path] and optional query params to [baseUrl].
     */
    private fun buildUrlFrom(
        baseUrl: String,
        path: String,
        queryParams: Map<String, String>?,
    ): String {
        val base = baseUrl.trimEnd('/') + path
        // Null and empty maps both produce a URL with no '?'.
        if (queryParams.isNullOrEmpty()) return base
        // Keys and values are URL-encoded, so campaignIds "a,b" is sent as "campaignIds=a%2Cb".
        return "$base?${queryParams.toQueryString()}"
    }

    // ── Retry logic ──────────────────────────────────────────────────────

    /**
     * Executes an HTTP operation with retry-on-failure semantics. Makes
     * up to [MAX_RETRIES] attempts with linear backoff ([RETRY_DELAY_MS] × attempt).
     * On final failure, throws the last exception encountered.
     *
     * @param block The suspending lambda that performs the actual HTTP call.
     * @return The result of the first successful execution.
     * @throws GamificationApiException Immediately on non-retriable API errors,
     *   or after all attempts if the last failure was a retriable API error.
     * @throws Exception The last other exception after all attempts.
     */
    private suspend fun <T> executeWithRetry(block: suspend () -> T): T {
        // Only the last failure is kept; earlier attempts are known only from the log lines.
        var lastException: Exception? = null
        for (attempt in 1..MAX_RETRIES) {
            try {
                return block()
            } catch (e: GamificationApiException) {
                // Non-retriable API errors, which may include 401 depending on isRetriable, skip
                // the retries. A 401 thrown here still reaches executeWithAuthRetry, which can
                // refresh the token.
                if (!e.isRetriable) throw e
                lastException = e
                Logger.w(TAG, "Attempt $attempt/$MAX_RETRIES failed: ${e.httpCode} ${e.message}")
                // The delay grows linearly: 2000 ms after the first failure and 4000 ms after the
                // second. No delay follows the third, so the worst case adds 6000 ms on top of the
                // three calls.
                if (attempt < MAX_RETRIES) delay(RETRY_DELAY_MS * attempt) // Linear backoff before next attempt.
            } catch (e: Exception) {
                lastException = e
                Logger.w(TAG, "Attempt $attempt/$MAX_RETRIES failed: ${e.message}")
                if (attempt < MAX_RETRIES) delay(RETRY_DELAY_MS * attempt)
            }
        }
        // The loop runs at least once because MAX_RETRIES is 3, and every path that leaves the
        // loop without returning has set lastException, so the !! never sees null.
        throw lastException!!
    }

    // ── HTTP execution helper ────────────────────────────────────────────

    /**
     * Validates an HTTP response. Throws [GamificationApiException] on
     * non-2xx responses, including the HTTP code and status message.
     *
     * @param response The response returned by [GamificationHttpClient.execute].
     * @param operation Human-readable operation name for error messages (e.g., "register").
     * @throws GamificationApiException On non-2xx responses.
     */
    internal fun checkResponse(
        response: GamificationHttpClient.Response,
        operation: String,
    ) {
        // Any code outside 200–299, including 3xx, is treated as failure; the response body is
        // left out of the error message.
        if (response.code !in 200..299) {
            throw GamificationApiException(
                response.code,
                "$operation failed: HTTP ${response.code} ${response.message}",
            )
        }
    }

    // ── Token refresh ────────────────────────────────────────────────────

    /**
     * Attempts to refresh the expired/rejected token by calling [tokenRefresher].
     *
     * Thread-safe: only one refresh at a time. Applies exponential backoff on
     * consecutive failures:
     * ```
     * backoff = min(INITIAL_REFRESH_BACKOFF_MS × 2^(failures-1), MAX_REFRESH_BACKOFF_MS)
     * ```
     *
     * @param staleToken The token that triggered the 401. If another coroutine
     *   already refreshed the token, this returns immediately.
     * @return `true` if the token is now valid, `false` if refresh failed or
     *   is backing off.
     */
    private suspend fun refreshTokenIfNeeded(staleToken: String?): Boolean {
        val refresher = tokenRefresher
        if (refresher == null) {
            Logger.w(TAG, "refreshTokenIfNeeded: no tokenRefresher set — cannot refresh")
            return false
        }

        // Check if we're in a backoff window — skip refresh if too recent.
        val now = System.currentTimeMillis()
        // Backoff doubles per consecutive failure and is capped: 1 failure waits 2000 ms, 2 waits
        // 4000 ms, 3 waits 8000 ms, and from 9 failures on the 2000 << 8 = 512000 ms result is
        // clamped to 300000 ms. The check runs before taking the mutex, so callers inside the
        // window return false without queuing on the lock.
        if (consecutiveRefreshFailures > 0) {
            val backoffMs = minOf(
                INITIAL_REFRESH_BACKOFF_MS shl (consecutiveRefreshFailures - 1),
                MAX_REFRESH_BACKOFF_MS,
            )
            // If the wall clock moves backwards, elapsed goes negative and stays below the
            // backoff, so refresh is skipped until the clock catches up or resetRefreshState is
            // called.
            val elapsed = now - lastRefreshFailureTimeMs
            if (elapsed < backoffMs) {
                Logger.w(TAG, "refreshTokenIfNeeded: in backoff window (${elapsed}ms < ${backoffMs}ms) — skipping")
                return false
            }
        }

        return refreshMutex.withLock {
            // Double-check: if token was already refreshed by another coroutine
            // while we waited for the lock, treat as success.
            val currentToken = stateStore.getToken()
            // The stale token is read by the caller after its 401, so if another coroutine swapped
            // in a new token meanwhile, the caller skips a second refresh and retries with the new
            // one. A null current token never counts as refreshed, so refresh still runs after
            // logout or before registration.
            if (currentToken != null && currentToken != staleToken) {
                Logger.d(TAG, "refreshTokenIfNeeded: token already refreshed by another coroutine")
                return@withLock true
            }

            Logger.d(TAG, "refreshTokenIfNeeded: calling tokenRefresher...")
            // The refresher runs while the mutex is held, so concurrent 401s queue here, and each
            // later waiter sees the new token through the check above instead of calling the
            // refresher again.
            val success = refresher()
            if (success) {
                consecutiveRefreshFailures = 0
                Logger.d(TAG, "refreshTokenIfNeeded: token refresh succeeded")
            } else {
                // The counter and timestamp are only written inside the lock; @Volatile lets the
                // unlocked backoff check above read them without the mutex.
                consecutiveRefreshFailures++
                lastRefreshFailureTimeMs = System.currentTimeMillis()
                Logger.w(TAG, "refreshTokenIfNeeded: token refresh failed (consecutive=$consecutiveRefreshFailures)")
            }
            success
        }
    }

    /**
     * Wrapper that adds [refreshTokenIfNeeded] on top of [executeWithRetry]
     * for authenticated calls.
     *
     * Only refreshes on **401 Unauthorized** responses — the standard "token
     * expired or rejected" signal — then runs the retrying block once more.
     */
    private suspend fun <T> executeWithAuthRetry(block: suspend () -> T): T {
        return try {
            executeWithRetry(block)
        } catch (e: GamificationApiException) {
            if (e.httpCode == 401) {
                Logger.w(TAG, "executeWithAuthRetry: got 401 — attempting token refresh")
                // The token is read after the failed attempts, not when the request was sent. If
                // it changed during the retry delays, refreshTokenIfNeeded sees it as already
                // refreshed and returns true without calling the refresher.
                val staleToken = stateStore.getToken()
                val refreshed = refreshTokenIfNeeded(staleToken)
                if (refreshed) {
                    Logger.d(TAG, "executeWithAuthRetry: retrying after token refresh")
                    // The second run gets its own full set of retries, and the block builds its
                    // headers again, so it picks up the new token. A 401 here is thrown to the
                    // caller with no further refresh, so one call never loops on auth.
                    executeWithRetry(block)
                } else {
                    throw e // Refresh failed — throw original exception
                }
            } else {
                throw e // Non-401 — don't touch token
            }
        }
    }

    /**
     * Token refresh wrapper WITHOUT retry — for fire-and-forget operations
     * (analytics, custom events) that should not be retried by the SDK.
     *
     * On 401: refreshes the token once, then retries once. If still fails,
     * throws the exception.
     */
    private suspend fun <T> executeWith401Retry(block: suspend () -> T): T {
        return try {
            // Only one attempt is made with no backoff, so a network error or a non-401 error
            // status goes straight to the caller. Only a 401 gets a second try, and only after a
            // refresh.
            block()
        } catch (e: GamificationApiException) {
            if (e.httpCode == 401) {
                Logger.w(TAG, "executeWith401Retry: got 401 — attempting token refresh")
                val staleToken = stateStore.getToken()
                val refreshed = refreshTokenIfNeeded(staleToken)
                if (refreshed) {
                    Logger.d(TAG, "executeWith401Retry: retrying after token refresh")
                    block()
                } else {
                    throw e // Refresh failed — throw original exception
                }
            } else {
                throw e // Non-401 — don't touch token
            }
        }
    }

    /**
     * Resets the consecutive-refresh-failure counter and the last failure
     * time, clearing any token refresh backoff.
     */
    override fun resetRefreshState() {
        consecutiveRefreshFailures = 0
        lastRefreshFailureTimeMs = 0L
        Logger.d(TAG, "resetRefreshState: backoff counters reset")
    }

    // ── Domain API methods ───────────────────────────────────────────────

    /**
     * `POST /user/v1/user/sdk/generateusertoken?token=true`
     *
     * Registers the user with the platform and obtains a token.
     * Sent with the base headers only, wrapped in [executeWithRetry].
     *
     * @return The parsed [RegisterResponse].
     */
    override suspend fun register(
        request: RegisterRequest,
    ): RegisterResponse {
        // Registration runs only through plain retry and never through token refresh, since it is
        // the call that obtains the token.
        return executeWithRetry {
            val url = buildUrl(
                "/user/v1/user/sdk/generateusertoken",
                mapOf("token" to "true"),
            )
            val body = gson.toJson(request) // Serialize request model to JSON string.
            val response = httpClient.execute(url, "POST", body, baseHeaders())
            checkResponse(response, "register")
            // Gson uses reflection here and may return null for an empty body despite the non-null
            // return type.
            gson.fromJson(response.body, RegisterResponse::class.java)
        }
    }

    /**
     * `GET /reward/v1.1/user` — fetches the user's campaigns.
     *
     * @return The parsed [CampaignResponse].
     */
    override suspend fun loadCampaigns(): CampaignResponse {
        return executeWithAuthRetry {
            val url = buildUrl("/reward/v1.1/user")
            val response = httpClient.execute(url, "GET", null, authHeaders())
            checkResponse(response, "loadCampaigns")
            gson.fromJson(response.body, CampaignResponse::class.java)
        }
    }

    /**
     * Fetches entry points for the user, wrapped in [executeWithAuthRetry].
     *
     * @param writeKey The app's write key.
     * @param campaignIds Optional campaign ids to fetch entry points for.
     * @return The parsed [EntryPointsResponse].
     */
    override suspend fun fetchEntryPoints(
        writeKey: String,
        campaignIds: String?,
    ): EntryPointsResponse {
        return executeWithAuthRetry { FetchEntryPointsAction(campaignIds, this).invoke() }
    }

    /**
     * `GET /entrypoints/v1/user/state` — fetches the user's entry point state.
     *
     * @return The parsed [UserStateResponse].
     */
    override suspend fun fetchUserState(): UserStateResponse {
        return executeWithAuthRetry {
            val url = buildUrl("/entrypoints/v1/user/state")
            val response = httpClient.execute(url, "GET", null, authHeaders())
            checkResponse(response, "fetchUserState")
            gson.fromJson(response.body, UserStateResponse::class.java)
        }
    }

    /**
     * `POST /entrypoints/v1/user/state` — syncs local state to the server.
     *
     * Wrapped with [executeWithAuthRetry].
     *
     * @param request The [UserStateUpdateRequest] to send.
     */
    override suspend fun updateUserState(request: UserStateUpdateRequest) {
        executeWithAuthRetry {
            val url = buildUrl("/entrypoints/v1/user/state")
            val body = gson.toJson(request)
            val response = httpClient.execute(url, "POST", body, authHeaders())
            // The response body is ignored; success means only a 2xx status.
            checkResponse(response, "updateUserState")
        }
    }

    /**
     * `POST {streamBaseUrl}/v4/sdk` — sends an analytics event.
     *
     * The payload uses snake_case JSON fields (`event_id`, `campaign_id`, etc.).
     * Non-2xx responses are thrown as [GamificationApiException]; a 401 triggers
     * one token refresh and a single retry.
     *
     * @param event The [AnalyticsEvent] to send.
     */
    override suspend fun sendAnalyticsEvent(event: AnalyticsEvent) {
        executeWith401Retry {
            val url = buildStreamUrl("/v4/sdk")
            // The snake_case map is built on each attempt, so the retried request after a 401
            // carries the same event_id and timestamp.
            val snakeCasePayload = toSnakeCaseMap(event)
            val body = gson.toJson(snakeCasePayload)
            val response = httpClient.execute(url, "POST", body, analyticsHeaders())
            checkResponse(response, "sendAnalyticsEvent")
        }
    }

    /**
     * `POST {eventsBaseUrl}/server/v4` — sends a custom app-level event.
     *
     * The body is Gson's standard serialization of [EventData].
     *
     * @param event The [EventData] to send.
     */
    override suspend fun sendCustomEvent(event: EventData) {
        executeWith401Retry {
            val url = buildEventsUrl("/server/v4")
            val body = gson.toJson(event)
            val response = httpClient.execute(url, "POST", body, analyticsHeaders())
            checkResponse(response, "sendCustomEvent")
        }
    }

    /**
     * Converts an [AnalyticsEvent] to a `Map` with snake_case keys for the
     * analytics API.
     * Uses [LinkedHashMap] (via [mutableMapOf]) to preserve insertion order.
     * Optional fields (platform_details, entry_point_data) are only added
     * when non-null.
     */
    private fun toSnakeCaseMap(event: AnalyticsEvent): MutableMap<String, Any?> {
        // Nullable top-level fields are kept in the map, but Gson's default settings drop null map
        // values from the JSON output.
        val map = mutableMapOf<String, Any?>(
            "event_id" to event.eventId,
            "session_id" to event.sessionId,
            "analytics_version" to event.analyticsVersion,
            "campaign_id" to event.campaignId,
            "event_name" to event.eventName,
            "type" to event.type,
            "timestamp" to event.timestamp,
            "user_id" to event.userId,
        )
        // Nested object — also converted to snake_case sub-map.
        event.platformDetails?.let { pd ->
            map["platform_details"] = mapOf(
                "device_type" to pd.deviceType,
                "os" to pd.os,
                "app_platform" to pd.appPlatform,
                "sdk_version" to pd.sdkVersion,
            )
        }
        // The entry point data is added as is, so Gson serializes it with its own field names, not
        // converted to snake_case.
        event.entryPointData?.let { map["entry_point_data"] = it }
        return map
    }
}
