/*
 * Lists the server paths the SDK calls; encrypt marks the four whose body goes out encrypted as an
 * octet stream instead of plain JSON.
 */
package com.telverix.hydra.android.sdk.network

enum class EndPoint(val endPoint: String, val encrypt: Boolean, val useRootUrl: Boolean = false){
        OAUTH("oauth/token", true),
        EVENTS("mapp/events", false),
        CLIENT_CREDENTIALS("oauth/authorize", true),
        CAMPAIGN_TRIGGERS("mapp/triggers", false),
        HYDRA_LOGS("mapp/logs", false),
        PULL_NOTIFICATIONS("mapp/messageInfo", false),
        SDK_CONFIG("sdk/v2/config", false),
        VISITOR_OAUTH_AUTHORIZE("sdk/oauth/authorize", true),
        VISITOR_OAUTH_TOKEN("sdk/oauth/token", true),
        VISITOR_CREATE("sdk/v2/visitors", false),
        VISITOR_UPDATE("sdk/v2/visitors", false),
        VISITOR_MERGE("sdk/v2/visitors/merge", false),
        VISITOR_EVENTS("api/v1/mobile/events", false),
        /**
         * The only entry built against the root URL; every other entry keeps the default false.
         */
        VISITOR_DLR_EVENTS("api/v1/mappsdk/dlr", false, true),
        VISITOR_USER_EVENTS("api/v1/mobile/userEvents", false)

}
