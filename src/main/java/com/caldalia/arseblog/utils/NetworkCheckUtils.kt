/*
 * Reports whether the device has a connected active network, and returns false whenever that
 * cannot be determined.
 */
package com.caldalia.arseblog.utils

import android.content.Context
import android.net.ConnectivityManager

/* -------------------------------- NetworkCheckUtils -------------------------------- */

internal class NetworkCheckUtils {

    companion object {

        fun isNetworkAvailable(context: Context):Boolean {

            // The safe cast gives null instead of throwing when the service is missing or of
            // another type.
            val connectivityManager:ConnectivityManager? =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                // activeNetworkInfo is null when there is no default network, for example with
                // every radio off.
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null) {
                    // This is true only when the connection is up and data can pass, not while it
                    // is still connecting.
                    return networkInfo.isConnected
                }
            }
            return false
        }
    }
}
