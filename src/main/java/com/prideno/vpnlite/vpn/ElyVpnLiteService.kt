/*
 * Runs the VPN as a foreground service. A start action sets up a tun interface, picks a server
 * through the app container, hands the descriptor to the transport engine, and publishes
 * CONNECTING, then CONNECTED or ERROR, to VpnRuntimeStateStore. A stop action, an expired free
 * session found by a 30-second main-thread check, or destruction all tear down in the same order:
 * watcher, transport, tun descriptor, underlying networks. A default-network callback keeps
 * currentUnderlyingNetwork and the system's underlying-network list matched to the best non-VPN
 * network, and protectSocketFd binds sockets to that network. activeService exposes the live
 * instance between onCreate and onDestroy.
 */
package com.prideno.vpnlite.vpn

import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.ServiceCompat
import com.prideno.vpnlite.ElyVpnLiteApp
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.VpnConnectionState
import com.prideno.vpnlite.model.VpnServer

class ElyVpnLiteService : VpnService() {

    private lateinit var notificationHelper: VpnNotificationHelper
    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Set once establish() succeeds and cleared on every teardown path. startVpnTunnel reads
     * non-null as already connected, and the expiry watcher re-posts itself only while this is
     * set.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * True only after transportEngine.start returned true, so teardown calls transportEngine.stop
     * at most once per successful start and never after a failed one.
     */
    private var transportStarted: Boolean = false

    private var underlyingCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The network last chosen by findBestUnderlyingNetwork. protectSocketFd reads it, and onLost
     * clears it when that network goes away.
     */
    private var currentUnderlyingNetwork: Network? = null

    override fun onCreate() {
        super.onCreate()
        // Published first so other code can reach this instance as soon as it exists; onDestroy
        // clears it.
        activeService = this
        connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        notificationHelper = VpnNotificationHelper(this)
        notificationHelper.createChannelIfNeeded()

        // Registered for the whole service lifetime, so the underlying-network snapshot is tracked
        // even before a tunnel exists.
        registerUnderlyingCallback()
        refreshUnderlyingNetworkSnapshot()

        VpnRuntimeStateStore.setState(VpnConnectionState.DISCONNECTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every branch returns START_STICKY. When the system restarts the service it delivers a
        // null intent, which falls into the else branch and only logs, so no tunnel is rebuilt
        // automatically.
        when (intent?.action) {
            ACTION_START -> {
                startVpnTunnel()
                return START_STICKY
            }

            ACTION_STOP -> {
                stopVpnTunnel()
                return START_STICKY
            }

            else -> {
                Log.d(TAG, "onStartCommand() without known action")
                return START_STICKY
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * FOREGROUND_SERVICE_TYPE_SPECIAL_USE exists only from API 34; on earlier versions 0 leaves
     * the type unset.
     */
    private fun foregroundServiceType(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
    }

    private fun startForegroundConnecting() {
        val notification = notificationHelper.buildConnectingNotification()
        // Both notifications use NOTIFICATION_ID, so the connected one replaces the connecting one
        // instead of adding a second.
        ServiceCompat.startForeground(
            this,
            VpnNotificationHelper.NOTIFICATION_ID,
            notification,
            foregroundServiceType()
        )
    }

    private fun startForegroundConnected() {
        val notification = notificationHelper.buildConnectedNotification()
        ServiceCompat.startForeground(
            this,
            VpnNotificationHelper.NOTIFICATION_ID,
            notification,
            foregroundServiceType()
        )
    }

    /**
     * Bound to the main looper, so expiry checks run on the same thread as onStartCommand.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checks once, then re-posts itself after SESSION_CHECK_INTERVAL_MS while vpnInterface is
     * non-null. When a check stops the tunnel, vpnInterface becomes null and the chain ends.
     */
    private val sessionExpiryRunnable = object : Runnable {
        override fun run() {
            checkSessionExpiryOnce()
            if (vpnInterface != null) {
                mainHandler.postDelayed(this, SESSION_CHECK_INTERVAL_MS)
            }
        }
    }

    private fun startSessionExpiryWatcher() {
        // Removing first means repeated starts never leave two chains running.
        mainHandler.removeCallbacks(sessionExpiryRunnable)
        mainHandler.postDelayed(sessionExpiryRunnable, SESSION_CHECK_INTERVAL_MS)
        Log.d(TAG, "session expiry watcher started")
    }

    private fun stopSessionExpiryWatcher() {
        mainHandler.removeCallbacks(sessionExpiryRunnable)
        Log.d(TAG, "session expiry watcher stopped")
    }

    /**
     * Only the FREE tier is time-limited here. Any exception is logged and swallowed, so the chain
     * keeps re-posting while the tunnel is up.
     */
    private fun checkSessionExpiryOnce() {
        try {
            val container = (application as ElyVpnLiteApp).container
            val tier = container.entitlementRepository.getCurrentTier()
            if (tier == EntitlementTier.FREE && !container.sessionManager.isSessionActive()) {
                Log.i(TAG, "Free session expired, stopping VPN")
                stopVpnTunnel()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "checkSessionExpiryOnce() failed", t)
        }
    }

    private fun startVpnTunnel() {
        // Already established: restores the notification, the state and the watcher without
        // building a second interface.
        if (vpnInterface != null) {
            refreshUnderlyingNetworkSnapshot()
            startForegroundConnected()
            VpnRuntimeStateStore.setState(VpnConnectionState.CONNECTED)
            startSessionExpiryWatcher()
            return
        }

        // The foreground notification and CONNECTING state are set before establish(), so
        // observers see progress during setup.
        startForegroundConnecting()
        VpnRuntimeStateStore.setState(VpnConnectionState.CONNECTING)

        try {
            // A prefix of 0 on the route sends all IPv4 traffic into the tun; the /30 address
            // gives the interface a four-address subnet.
            val builder = Builder()
                .setSession("Ely VPN Lite")
                .addAddress("10.7.0.2", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .setMtu(1500)

            // establish() returns null when the app is not prepared as the VPN or its consent was
            // revoked; the service then ends in ERROR.
            val newVpnInterface: ParcelFileDescriptor? = builder.establish()
            if (newVpnInterface == null) {
                Log.e(TAG, "builder.establish() returned null")
                VpnRuntimeStateStore.setState(VpnConnectionState.ERROR)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }

            vpnInterface = newVpnInterface
            // Refreshed right after establish, so the system links tunnel traffic to the current
            // physical network.
            refreshUnderlyingNetworkSnapshot()

            val container = (application as ElyVpnLiteApp).container
            val selectedServerId: String? = container.selectedServerRepository.getSelectedServerId()
            val tier: EntitlementTier = container.entitlementRepository.getCurrentTier()

            // An explicit selection wins, and a selected id that matches no server gives null
            // rather than the tier default. Without a selection, every tier other than PREMIUM
            // asks for the FREE default.
            val server: VpnServer? = if (selectedServerId != null) {
                container.serverRepository.findById(selectedServerId)
            } else {
                container.serverRepository.getDefaultServerForTier(
                    if (tier == EntitlementTier.PREMIUM) EntitlementTier.PREMIUM else EntitlementTier.FREE
                )
            }

            // The engine never received the descriptor and transportStarted is still false, so
            // this path only closes the descriptor.
            if (server == null) {
                Log.e(TAG, "No server selected/default server available")
                try {
                    newVpnInterface.close()
                } catch (_: Throwable) {
                    // Ignore cleanup errors.
                }
                vpnInterface = null
                VpnRuntimeStateStore.setState(VpnConnectionState.ERROR)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } else {
                val profile: VpnProfile = container.vpnProfileMapper.map(server)
                // The engine gets the same descriptor stored in vpnInterface; every teardown stops
                // the engine before closing it.
                val started = container.transportEngine.start(this, profile, newVpnInterface)

                if (started) {
                    transportStarted = true
                    refreshUnderlyingNetworkSnapshot()
                    startForegroundConnected()
                    VpnRuntimeStateStore.setState(VpnConnectionState.CONNECTED)
                    startSessionExpiryWatcher()
                    return
                }

                Log.e(TAG, "transportEngine.start() returned false")
                try {
                    newVpnInterface.close()
                } catch (_: Throwable) {
                    // Ignore cleanup errors.
                }
                vpnInterface = null
                VpnRuntimeStateStore.setState(VpnConnectionState.ERROR)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        } catch (t: Throwable) {
            // vpnInterface may or may not be set, depending on where the throw happened, and
            // transportStarted guards the engine stop, so this undoes only what actually started.
            Log.e(TAG, "startVpnTunnel() failed", t)

            try {
                if (transportStarted) {
                    (application as ElyVpnLiteApp).container.transportEngine.stop()
                }
            } catch (_: Throwable) {
                // Ignore cleanup errors.
            }
            transportStarted = false

            try {
                vpnInterface?.close()
            } catch (_: Throwable) {
                // Ignore cleanup errors.
            }
            vpnInterface = null
            stopSessionExpiryWatcher()

            VpnRuntimeStateStore.setState(VpnConnectionState.ERROR)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stopVpnTunnel() {
        // The watcher stops first so a pending check cannot call in mid-teardown. The engine stops
        // before the tun descriptor it was given is closed.
        stopSessionExpiryWatcher()

        try {
            if (transportStarted) {
                (application as ElyVpnLiteApp).container.transportEngine.stop()
            }
        } catch (_: Throwable) {
            // Ignore transport stop errors.
        }
        transportStarted = false

        try {
            vpnInterface?.close()
        } catch (_: Throwable) {
            // Ignore close errors.
        }
        vpnInterface = null

        try {
            // null hands the choice of underlying network back to the system.
            setUnderlyingNetworks(null)
        } catch (_: Throwable) {
            // Ignore setUnderlyingNetworks errors.
        }
        currentUnderlyingNetwork = null

        VpnRuntimeStateStore.setState(VpnConnectionState.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which repeats this teardown. Fields and flags are already
        // cleared by then, so the repeated steps find nothing left to stop beyond the callback and
        // activeService.
        stopSelf()
    }

    /**
     * Runs the same teardown as stopVpnTunnel, plus unregistering the callback and clearing
     * activeService, so destruction without a prior stop action is covered too.
     */
    override fun onDestroy() {
        stopSessionExpiryWatcher()

        try {
            if (transportStarted) {
                (application as ElyVpnLiteApp).container.transportEngine.stop()
            }
        } catch (_: Throwable) {
            // Ignore transport stop errors.
        }
        transportStarted = false

        try {
            vpnInterface?.close()
        } catch (_: Throwable) {
            // Ignore close errors.
        }
        vpnInterface = null

        unregisterUnderlyingCallback()

        try {
            setUnderlyingNetworks(null)
        } catch (_: Throwable) {
            // Ignore setUnderlyingNetworks errors.
        }
        currentUnderlyingNetwork = null
        activeService = null

        VpnRuntimeStateStore.setState(VpnConnectionState.DISCONNECTED)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Binds the socket to the current physical network, then calls protect() so its traffic
     * bypasses the tun. The result comes only from protect(); a missing network or a failed bind
     * is logged and does not change it.
     */
    fun protectSocketFd(fd: Int): Boolean {
        refreshUnderlyingNetworkSnapshot()

        val network = currentUnderlyingNetwork
        if (network != null) {
            try {
                // fromFd holds a duplicate of fd. The bind acts on the shared socket, and closing
                // pfd closes only the duplicate, so the caller's fd stays open.
                val pfd = ParcelFileDescriptor.fromFd(fd)
                try {
                    network.bindSocket(pfd.fileDescriptor)
                    Log.d(TAG, "bindSocket(fd=$fd, network=$network) => ok")
                } finally {
                    try {
                        pfd.close()
                    } catch (_: Throwable) {
                        // Ignore close errors.
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "bindSocket(fd=$fd) failed", t)
            }
        } else {
            Log.w(TAG, "protectSocketFd(fd=$fd): currentUnderlyingNetwork is null")
        }

        return try {
            val ok = protect(fd)
            Log.d(TAG, "protect(fd=$fd) => $ok")
            ok
        } catch (t: Throwable) {
            Log.e(TAG, "protect(fd=$fd) failed", t)
            false
        }
    }

    /**
     * Rescans rather than trusting any event's network. Runs at connect, before each protect and
     * on every callback event.
     */
    fun refreshUnderlyingNetworkSnapshot() {
        val network = findBestUnderlyingNetwork()
        currentUnderlyingNetwork = network

        try {
            if (network == null) {
                setUnderlyingNetworks(null)
                Log.d(TAG, "setUnderlyingNetworks(null)")
            } else {
                setUnderlyingNetworks(arrayOf(network))
                Log.d(TAG, "setUnderlyingNetworks($network)")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "setUnderlyingNetworks failed", t)
        }
    }

    private fun registerUnderlyingCallback() {
        // Prevents a second registration of the same kind of callback.
        if (underlyingCallback != null) return

        // Each event triggers a full rescan, so the choice follows findBestUnderlyingNetwork's
        // ranking, not whichever network the event names.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "underlying onAvailable($network)")
                refreshUnderlyingNetworkSnapshot()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "underlying onLost($network)")
                // Cleared before the rescan, so a failed rescan leaves no stale network behind.
                if (currentUnderlyingNetwork == network) {
                    currentUnderlyingNetwork = null
                }
                refreshUnderlyingNetworkSnapshot()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                Log.d(TAG, "underlying onCapabilitiesChanged($network)")
                refreshUnderlyingNetworkSnapshot()
            }
        }

        // Stored before registering, so unregisterUnderlyingCallback still tries removal even if
        // registration threw.
        underlyingCallback = callback
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            Log.d(TAG, "underlying network callback registered")
        } catch (t: Throwable) {
            Log.w(TAG, "failed to register underlying callback", t)
        }
    }

    private fun unregisterUnderlyingCallback() {
        val callback = underlyingCallback ?: return
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: Throwable) {
            // Ignore unregister errors.
        } finally {
            underlyingCallback = null
        }
    }

    /**
     * Skips networks with no capabilities or link properties, VPN transports, networks without
     * INTERNET, and rejected interface names. A validated Wi-Fi returns at once; otherwise the
     * order is first Wi-Fi, then cellular, then any other. Any exception gives null.
     */
    private fun findBestUnderlyingNetwork(): Network? {
        var wifiNetwork: Network? = null
        var cellularNetwork: Network? = null
        var fallbackNetwork: Network? = null

        try {
            for (network in connectivityManager.allNetworks) {
                val caps = connectivityManager.getNetworkCapabilities(network) ?: continue
                val lp = connectivityManager.getLinkProperties(network) ?: continue

                val ifaceName = lp.interfaceName ?: ""
                val hasVpnTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Judged by interface name: tun*, lo* and blank names are rejected, and a missing
                // name counts as blank.
                val isNotVpn = !ifaceName.startsWith("tun") &&
                        !ifaceName.startsWith("lo") &&
                        ifaceName.isNotBlank()

                if (hasVpnTransport || !hasInternet || !isNotVpn) {
                    continue
                }

                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (isValidated) return network
                    if (wifiNetwork == null) wifiNetwork = network
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // The first cellular network is always kept. A later validated one replaces it
                    // only while no Wi-Fi has been seen. Example: [cellular B unvalidated,
                    // cellular C validated] gives C, while [Wi-Fi A unvalidated, cellular B,
                    // cellular C validated] keeps B and returns A.
                    if ((isValidated && wifiNetwork == null) || cellularNetwork == null) {
                        cellularNetwork = network
                    }
                } else if (fallbackNetwork == null) {
                    fallbackNetwork = network
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "findBestUnderlyingNetwork() failed", t)
            return null
        }

        return wifiNetwork ?: cellularNetwork ?: fallbackNetwork
    }

    companion object {
        /**
         * 30 seconds between free-session checks.
         */
        private const val SESSION_CHECK_INTERVAL_MS = 30_000L
        private const val TAG = "ely-vpnlite-vpn"
        const val ACTION_START = "com.prideno.vpnlite.action.START"
        const val ACTION_STOP = "com.prideno.vpnlite.action.STOP"

        /**
         * Volatile so other threads see the instance set in onCreate and the null set in
         * onDestroy; only this class can assign it.
         */
        @Volatile
        var activeService: ElyVpnLiteService? = null
            private set
    }
}
