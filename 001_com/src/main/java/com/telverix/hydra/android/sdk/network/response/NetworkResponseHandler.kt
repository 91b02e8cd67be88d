/*
 * Parses server replies to a batch of queued user events and deletes the matching rows from the
 * local event store. On success, each event listed in the JSON body is deleted by id unless its
 * status marks it failed; failed ones are removed only when deleteFailedEvents is true. On
 * failure, ResponseCode classifies the HTTP code: retrial codes clear the reported events the same
 * way and then throw IOException, Unauthorized throws without touching the store, and any other
 * code deletes every event stored under the request id. isRequestCleared reports whether anything
 * under a request id is still stored.
 */
package com.telverix.hydra.android.sdk.network.response

import com.telverix.hydra.android.sdk.database.DBManager
import com.telverix.hydra.android.sdk.database.entity.UserEvent
import com.telverix.hydra.android.sdk.response.Event
import com.telverix.hydra.android.sdk.response.EventResponse
import com.telverix.hydra.android.sdk.utils.JsonParseHelper
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.android.sdk.utils.ResponseCode
import java.io.IOException

/**
 * Handles success and failure responses from a REST server
 * @param databaseManager The local persistence store
 */
class NetworkResponseHandler(private val databaseManager: DBManager) {

    /**
     * Handles success response
     */
    suspend fun handleSuccess(responseCode:Int,responseBody:String,deleteFailedEvents: Boolean = false){
        Logger.d("*************************************************************************")
        Logger.d("Http Success Response : \n ResponseCode : ${responseCode}\n JsonResponse : ${responseBody}")

        // A body that fails to parse gives null, and clearEventFromDb then deletes nothing.
        val eventResponse: EventResponse? = JsonParseHelper.parseJsonResponse(responseBody)
       clearEventFromDb(eventResponse,deleteFailedEvents)
    }

    /**
 *Handles failure response
 */
 suspend fun handleFailure(responseCode:Int,errorMessage: String, response: String,requestId: String) {

        Logger.d("Response Failure : $responseCode , ${errorMessage}")
        val status = ResponseCode.from(responseCode)
        when {

            // deleteFailedEvents stays false here, so events the body reports as failed remain
            // stored when the IOException reaches the caller.
            status.isRetrial -> {
                val eventResponse: EventResponse? = JsonParseHelper.parseJsonResponse(response)
                   clearEventFromDb(eventResponse)
                throw IOException("$responseCode : ${status.message}")
            }

            // Nothing is deleted before throwing, so all events of the request stay stored.
            status == ResponseCode.StatusCode.Unauthorized ->{
                throw IOException("$responseCode : ${status.message}")
            }
            else -> {
                // The body is not parsed on this path, so every event of the request is dropped
                // and logged with the HTTP code and message instead.
                clearEventsFromDb(requestId,responseCode,errorMessage)
            }
        }
    }

    /** True when no event sent under [requestId] is still queued. */
    suspend fun isRequestCleared(requestId: String): Boolean = databaseManager.getEvents(requestId).isEmpty()

    /**
     * Removes the events of the response from the local db
     * @param eventResponse Response of event
     */
    private suspend fun clearEventFromDb(eventResponse: EventResponse?,deleteFailedEvents: Boolean = false) {
        if (eventResponse != null) {
            // A null events list returns early. Only an explicit success == false counts as
            // failed. For example, statuses true, false and null with deleteFailedEvents false
            // delete the first and third events.
            for (event: Event in eventResponse.events ?: return) {
                if (event.status?.success == false) {
                    Logger.d("Failed Event : \n" +
                            " Event id :" + event.eventId + "\n" +
                            " Error code :" + event.status?.code + "\n" +
                            " Error message :" + event.status?.message)
                    if(deleteFailedEvents){
                        databaseManager.deleteUserEventWithId(event.eventId!!)
                    }
                } else {
                    //delete the events from DB
                    databaseManager.deleteUserEventWithId(event.eventId!!)
                }
            }
        }
    }


    private suspend fun clearEventsFromDb(requestId: String, responseCode: Int,errorMessage: String,
                                          ){
        // An empty result for the request id means nothing is logged or deleted.
        val eventList: List<UserEvent> = databaseManager.getEvents(requestId)

        for (event: UserEvent in eventList) {
            Logger.d("Failed Event : \n" +
                    " Event id :" + event.eventId + "\n" +
                    " Error code :" + responseCode + "\n" +
                    " Error message :" + errorMessage)
            databaseManager.deleteUserEventWithId(event.eventId)
        }
    }
}
