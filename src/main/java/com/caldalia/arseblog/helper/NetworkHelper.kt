/*
 * Reports whether the device currently has a connected active network, using ConnectivityManager.
 */
package com.caldalia.arseblog.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

class NetworkHelper {
    companion object {
        fun deviceHasInternetConnection(context: Context): Boolean{
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
            // Gives false when the service, the active network or its connection is missing.
            return activeNetwork?.isConnected ?: false
        }
    }
}
