/*
 * Maps raw integer response codes, the usual HTTP statuses plus a few values above 999, to
 * StatusCode entries that carry a retry flag and an optional message. Callers pass a code to
 * from() and read isRetrial or message from the entry it returns; any code not listed becomes
 * Unknown.
 */
package com.telverix.hydra.android.sdk.utils

object ResponseCode {

    /**
     * isRetrial defaults to false and message to empty, so only 408, 429, 500, 502, 503 and 504
     * are retryable; 401 has a message but is not retryable.
     */
    enum class StatusCode(val code: Int, val isRetrial: Boolean = false, val message: String="") {
        OK(200),
        Created(201),
        BadRequest(400),
        Unauthorized(401, message = "Unauthorized Exception"),
        Forbidden(403),
        NotFound(404),
        MethodNotAllowed(405),
        RequestTimeOut(408, isRetrial = true, message = "Request Timeout Exception"),
        UnsupportedMediaType(415),
        TooManyRequests(429, isRetrial = true, message = "Too Many Request Exception"),
        SearchEngineBusy(461),
        InternalServerError(500, isRetrial = true, message = "Internal Server Exception"),
        NotImplemented(501),
        BadGateway(502, isRetrial = true, message = "Bad Gateway Exception"),
        ServiceUnavailable(503, isRetrial = true, message = "Service Unavailable Exception"),
        GatewayTimeout(504, isRetrial = true, message = "Gateway Timeout Exception"),
        HttpVersionNotSupported(505),
        NetworkAuthenticationRequired(511),
        MultipleActionAtTime(521),
        BatchLimitExceeded(1060),
        LookUpTypeRequired(1061),
        InvalidControl(1062),
        InvalidOrdId(1064),
        /**
         * from(0) reaches Unknown through the else branch, not by matching this code.
         */
        Unknown(0)
    }

    /**
     * Each branch is written by hand, so a new entry also needs its own branch here. For example,
     * from(503) gives ServiceUnavailable (isRetrial true), while from(302) gives Unknown.
     */
    fun from(code: Int): StatusCode {
        return when (code) {
            200 -> StatusCode.OK
            201 -> StatusCode.Created
            400 -> StatusCode.BadRequest
            401 -> StatusCode.Unauthorized
            403 -> StatusCode.Forbidden
            404 -> StatusCode.NotFound
            405 -> StatusCode.MethodNotAllowed
            408 -> StatusCode.RequestTimeOut
            415 -> StatusCode.UnsupportedMediaType
            429 -> StatusCode.TooManyRequests
            461 -> StatusCode.SearchEngineBusy
            500 -> StatusCode.InternalServerError
            501 -> StatusCode.NotImplemented
            502 -> StatusCode.BadGateway
            503 -> StatusCode.ServiceUnavailable
            504 -> StatusCode.GatewayTimeout
            505 -> StatusCode.HttpVersionNotSupported
            511 -> StatusCode.NetworkAuthenticationRequired
            521 -> StatusCode.MultipleActionAtTime
            1060 -> StatusCode.BatchLimitExceeded
            1061 -> StatusCode.LookUpTypeRequired
            1062 -> StatusCode.InvalidControl
            1064 -> StatusCode.InvalidOrdId
            else -> StatusCode.Unknown
        }
    }


}
