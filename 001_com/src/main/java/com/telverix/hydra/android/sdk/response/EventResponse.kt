/*
 * Gson-mapped response holding a nullable list of Event entries and an overall Status.
 */
package com.telverix.hydra.android.sdk.response

import com.google.gson.annotations.SerializedName

class EventResponse {

    @SerializedName("events")
    var events: List<Event>? = null

    @SerializedName("status")
    var status: Status? = null

}
