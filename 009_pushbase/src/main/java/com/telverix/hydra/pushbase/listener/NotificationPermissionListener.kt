/*
 * Single-method callback reporting whether notification permission was granted.
 */
package com.telverix.hydra.pushbase.listener

interface NotificationPermissionListener {
    fun onPermissionResult(isGranted: Boolean)
}
