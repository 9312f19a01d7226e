/*
 * Reports whether the active network goes over cellular or Wi-Fi; a missing ConnectivityManager,
 * no active network or null capabilities all give false.
 */
package com.solviria.app.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkChecker {
    /**
     * is network available (cellular or Wi-Fi)
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false

        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)

        return capabilities?.let {
            // Ethernet alone gives false, and whether the network actually reaches the internet is
            // not checked.
            it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } ?: false
    }
}
