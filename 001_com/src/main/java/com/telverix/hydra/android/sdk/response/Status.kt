/*
 * Gson-mapped result block whose code, message and success stay null when their JSON keys are
 * absent.
 */
package com.telverix.hydra.android.sdk.response

import com.google.gson.annotations.SerializedName

class Status {

    @SerializedName("code")
    var code: Int? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("success")
    var success: Boolean? = null

}
