/*
 * Joins map entries as k=v pairs with &, URL-encoding keys and values as UTF-8.
 */
package com.telverix.hydra.android.sdk.gamification

import java.net.URLEncoder

internal fun Map<String, String>.toQueryString(): String =
    entries.joinToString("&") { (k, v) ->
        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }
