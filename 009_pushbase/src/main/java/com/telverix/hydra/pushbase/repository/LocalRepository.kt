/*
 * Declares storage for the last notification id and the last shown scope.
 */
package com.telverix.hydra.pushbase.repository

internal interface LocalRepository {
    fun storeNotificationId(id: Int)
    fun getNotificationId(): Int

    fun storeLastShownScope(scope: String)
    fun getLastShownScope(): String
}
