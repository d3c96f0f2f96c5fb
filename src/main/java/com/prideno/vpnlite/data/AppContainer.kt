/*
 * Builds each data, ad and transport dependency once from the application context and exposes them
 * as plain properties, so everything using one container shares the same instances.
 */
package com.prideno.vpnlite.data

import android.content.Context
import com.prideno.vpnlite.vpn.NoOpTransportEngine
import com.prideno.vpnlite.vpn.HardcodedVpnConfig
import com.prideno.vpnlite.vpn.TransportEngine
import com.prideno.vpnlite.vpn.VpnProfileMapper

class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val fakeAdGate = FakeAdGate()
    /**
     * The ad unit id is resolved once, here, from AdConfig and passed into the gate.
     */
    val yandexRewardedAdGate = YandexRewardedAdGate(
        adUnitId = AdConfig.getRewardedAdUnitId()
    )
    val serverRepository = ServerRepository()
    val entitlementRepository = EntitlementRepository()
    val onboardingRepository = OnboardingRepository()
    val settingsRepository = SettingsRepository()
    val selectedServerRepository = SelectedServerRepository()
    val accountRepository = AccountRepository(appContext)
    val accountApiRepository = VpnliteBackendAccountApiRepository()
    val paymentRepository = VpnlitePaymentRepository()
    val deviceSessionRepository = VpnliteDeviceSessionRepository()
    val deviceIdentityRepository = DeviceIdentityRepository()
    val firstFreeConnectRepository = FirstFreeConnectRepository(appContext)
    /**
     * SessionManager gets the same EntitlementRepository instance exposed above, so a tier change
     * made through either reference is seen by both.
     */
    val sessionManager = SessionManager(
        entitlementRepository = entitlementRepository
    )
    val vpnProfileMapper = VpnProfileMapper()
    val singBoxConfigFactory = HardcodedVpnConfig

    /**
     * Сейчас используем только no-op слой.
     */
    val transportEngine: TransportEngine = NoOpTransportEngine()
}
