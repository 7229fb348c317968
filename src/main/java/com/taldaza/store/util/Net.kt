/*
 * Reports whether the current network is a metered internet connection, and answers false whenever
 * the connectivity service, active network or its capabilities are unavailable.
 */
package com.taldaza.store.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object Net {
    /** True when the active connection has internet access but is not marked unmetered. */
    fun isMetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Both conditions must hold, so a metered network without internet capability counts as
        // not metered.
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
