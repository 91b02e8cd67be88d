/*
 * Gson-mapped event entry pairing an event_id string with its own nullable Status.
 */
package com.telverix.hydra.android.sdk.response

import com.google.gson.annotations.SerializedName

class Event {

    @SerializedName("event_id")
    var eventId: String? = null

    @SerializedName("status")
    var status: Status? = null

}
