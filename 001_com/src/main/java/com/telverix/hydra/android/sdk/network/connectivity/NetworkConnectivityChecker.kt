/*
 * Reports whether the device is online by asking the system ConnectivityManager about its active
 * network. From API 29 on it judges the network's transport capabilities; earlier levels read the
 * deprecated network info type.
 */
package com.telverix.hydra.android.sdk.network.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Checks Android network connectivity status.
 */
internal class NetworkConnectivityChecker(private val context: Context) {

    /**
     * Returns true if the active network uses a Wi-Fi, cellular, ethernet or VPN transport
     * (Wi-Fi or mobile on older API levels).
     */
    fun isNetworkConnected(): Boolean {
        // If the service is absent or not a ConnectivityManager, the as? cast gives null and the
        // check returns false instead of throwing.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A null active network or null capabilities skips the let block, and the elvis turns
            // that into false.
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } ?: false
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.let {
                @Suppress("DEPRECATION")
                it.type == ConnectivityManager.TYPE_WIFI ||
                    @Suppress("DEPRECATION") it.type == ConnectivityManager.TYPE_MOBILE
            } ?: false
        }
    }
}
