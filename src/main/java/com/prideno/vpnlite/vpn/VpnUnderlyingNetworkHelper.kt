/*
 * Keeps a VpnService's underlying network set to a physical, internet-capable network as
 * connectivity changes. start() registers a default-network callback, and every event it receives
 * goes to refresh(). refresh() asks findBestUnderlyingNetwork() for a candidate and calls
 * setUnderlyingNetworks only when that candidate differs from the cached currentUnderlying. stop()
 * unregisters the callback, hands the VPN back to the system default with null and clears the
 * cache. Calling start() again does nothing until stop() has cleared the callback.
 */
package com.prideno.vpnlite.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log

/**
 * Helper to manage VPN underlying network selection and switching
 * when the underlying network (WiFi ↔ LTE) changes.
 */
class VpnUnderlyingNetworkHelper(
    private val vpnService: VpnService,
    private val tag: String = "ely-vpnlite-vpn"
) {
    private val connectivityManager: ConnectivityManager =
        vpnService.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * A non-null value marks the helper as started; start() uses it as its guard.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * The network last passed to setUnderlyingNetworks, or null when none or the system default
     * was set; refresh() compares against it to skip redundant calls.
     */
    private var currentUnderlying: Network? = null

    /**
     * Start listening for network changes and auto-switching underlying network.
     */
    fun start() {
        if (callback != null) return  // already started

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(tag, "underlying onAvailable($network)")
                refresh()
            }

            override fun onLost(network: Network) {
                Log.d(tag, "underlying onLost($network)")
                // Forgets the lost network so that refresh() compares the new best network against
                // null rather than against a network that is gone.
                if (currentUnderlying == network) {
                    currentUnderlying = null
                }
                refresh()
            }

            override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
                Log.d(tag, "underlying onCapabilitiesChanged($network)")
                refresh()
            }

            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                Log.d(tag, "underlying onLinkPropertiesChanged($network, iface=${lp.interfaceName})")
                refresh()
            }
        }

        // A registration failure is logged, not thrown, so the initial refresh below still gives
        // the service a choice even when no later updates will arrive.
        try {
            // Follow changes of the system default network.
            connectivityManager.registerDefaultNetworkCallback(callback!!)
            Log.d(tag, "underlying network callback registered")
        } catch (t: Throwable) {
            Log.e(tag, "failed to register underlying network callback", t)
        }

        // Initial refresh
        refresh()
    }

    /**
     * Stop listening and clean up.
     */
    fun stop() {
        try {
            callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        } catch (t: Throwable) {
            Log.w(tag, "failed to unregister underlying network callback", t)
        } finally {
            // Cleared even if unregistering throws, so a later start() can register again.
            callback = null
        }

        try {
            vpnService.setUnderlyingNetworks(null)
            Log.d(tag, "setUnderlyingNetworks(null)")
        } catch (t: Throwable) {
            Log.w(tag, "setUnderlyingNetworks(null) failed", t)
        }
        // With the cache reset, the next refresh() applies any non-null network it finds.
        currentUnderlying = null
    }

    /**
     * Manually refresh the underlying network.
     * Called by the callback, or can be called externally.
     */
    fun refresh() {
        val bestNetwork = findBestUnderlyingNetwork()

        // For example, repeated onCapabilitiesChanged events on the same validated WiFi return
        // here without calling setUnderlyingNetworks again.
        if (bestNetwork == currentUnderlying) {
            Log.d(tag, "underlying unchanged: ${bestNetwork ?: "null"}")
            return
        }

        // The cache is updated before the call, so if setUnderlyingNetworks throws, later
        // refreshes that pick the same network will not retry it.
        currentUnderlying = bestNetwork
        try {
            // applied is the Boolean returned by setUnderlyingNetworks and is only logged.
            val applied = if (bestNetwork == null) {
                // null = follow system default
                vpnService.setUnderlyingNetworks(null)
            } else {
                vpnService.setUnderlyingNetworks(arrayOf(bestNetwork))
            }
            Log.d(tag, "setUnderlyingNetworks(${bestNetwork ?: "null"}) -> $applied")
        } catch (t: Throwable) {
            Log.e(tag, "setUnderlyingNetworks failed", t)
        }
    }

    private fun findBestUnderlyingNetwork(): Network? {
        // Prefer: 1) WiFi 2) LTE 3) Any physical network
        // Never use the tun interface itself as underlying.
        try {
            @Suppress("DEPRECATION")
            val networks = connectivityManager.allNetworks

            var preferredWifi: Network? = null
            var preferredCellular: Network? = null
            var fallbackPhysical: Network? = null

            // A validated WiFi network returns at once, and the first unvalidated WiFi is kept.
            // The first cellular network is always kept, and a later one replaces it only if it is
            // validated and no WiFi has been seen yet. Example: unvalidated cellular A, then
            // validated cellular B with no WiFi gives B.
            for (net in networks) {
                val caps = connectivityManager.getNetworkCapabilities(net) ?: continue
                val link = connectivityManager.getLinkProperties(net) ?: continue
                val ifName = link.interfaceName ?: ""

                val hasVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // An interface with a blank name counts as a tunnel here and is skipped.
                val isTun = ifName.isBlank() || ifName.startsWith("tun") || ifName.startsWith("lo")

                // Skip non-physical, non-internet, VPN, or tun networks
                if (hasVpn || !hasInternet || isTun) continue

                when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        if (hasValidated) return net
                        if (preferredWifi == null) preferredWifi = net
                    }
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        if ((hasValidated && preferredWifi == null) || preferredCellular == null) preferredCellular = net
                    }
                    else -> {
                        if (fallbackPhysical == null) fallbackPhysical = net
                    }
                }
            }

            // WiFi wins over cellular regardless of validation. For example, unvalidated WiFi plus
            // validated cellular yields the WiFi.
            val result = preferredWifi ?: preferredCellular ?: fallbackPhysical

            Log.d(tag, "findBestUnderlyingNetwork() -> $result")
            return result
        } catch (t: Throwable) {
            // Any failure yields null, which refresh() applies as setUnderlyingNetworks(null)
            // unless the cache is already null.
            Log.e(tag, "findBestUnderlyingNetwork() failed", t)
            return null
        }
    }
}
