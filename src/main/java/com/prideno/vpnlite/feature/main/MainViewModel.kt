/*
 * Backs the main VPN screen by holding one immutable MainUiState in a state flow and replacing it
 * after every user action, ad result, backend reply or runtime update. Every rebuild goes through
 * buildUiState, which re-reads the entitlement tier, refreshes the session manager and corrects
 * the selected server before the state is published. Connecting passes through a chain of gates in
 * order: renewal, device and session limits, rewarded ad, first free connect, then for signed-in
 * users a backend device-registration and session check. VPN start and stop are not done here;
 * they are requested through shared request stores. While a backend session is open, a heartbeat
 * loop pings the backend every 60 seconds.
 */
package com.prideno.vpnlite.feature.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prideno.vpnlite.data.AccountRepository
import com.prideno.vpnlite.data.DeviceIdentityRepository
import com.prideno.vpnlite.data.EntitlementRepository
import com.prideno.vpnlite.data.FakeAdGate
import com.prideno.vpnlite.data.FirstFreeConnectRepository
import com.prideno.vpnlite.data.OnboardingRepository
import com.prideno.vpnlite.data.PaymentNavigationStore
import com.prideno.vpnlite.data.RewardedAdRequestStore
import com.prideno.vpnlite.data.SelectedServerRepository
import com.prideno.vpnlite.data.ServerRepository
import com.prideno.vpnlite.data.SessionActivationStore
import com.prideno.vpnlite.data.SessionManager
import com.prideno.vpnlite.data.VpnStartRequestStore
import com.prideno.vpnlite.data.VpnStopRequestStore
import com.prideno.vpnlite.data.VpnliteBackendAccountApiRepository
import com.prideno.vpnlite.data.VpnliteDeviceSessionRepository
import com.prideno.vpnlite.data.VpnlitePaymentRepository
import com.prideno.vpnlite.model.AccountUiState
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.VpnConnectionState
import com.prideno.vpnlite.model.VpnServer
import com.prideno.vpnlite.telemetry.TechnicalLogger
import com.prideno.vpnlite.vpn.TransportDebugState
import com.prideno.vpnlite.vpn.TransportDebugStateStore
import com.prideno.vpnlite.vpn.VpnRuntimeStateStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val sessionManager: SessionManager,
    private val serverRepository: ServerRepository,
    private val entitlementRepository: EntitlementRepository,
    private val onboardingRepository: OnboardingRepository,
    private val fakeAdGate: FakeAdGate,
    private val firstFreeConnectRepository: FirstFreeConnectRepository,
    private val selectedServerRepository: SelectedServerRepository,
    private val accountRepository: AccountRepository,
    private val accountApiRepository: VpnliteBackendAccountApiRepository,
    private val paymentRepository: VpnlitePaymentRepository,
    internal val deviceSessionRepository: VpnliteDeviceSessionRepository,
    private val deviceIdentityRepository: DeviceIdentityRepository,
    private val sessionActivationStore: SessionActivationStore
) : ViewModel() {

    /**
     * The initial value is computed while the object is being built, so the constructor
     * dependencies must already be usable. Internal visibility lets other code in the module write
     * this flow, but every write in this class goes through buildUiState.
     */
    internal val _uiState = MutableStateFlow(createInitialState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    /**
     * Holds the only running heartbeat coroutine, or null when none is running; startHeartbeatLoop
     * and stopHeartbeatLoop are the only writers.
     */
    private var heartbeatJob: Job? = null

    /**
     * Kotlin runs property initializers and init blocks in text order, so _uiState already holds a
     * value before these collectors begin.
     */
    init {
        // Each emitted runtime VPN state is handed to a VpnStateCollector that holds this view
        // model. The collection lasts as long as viewModelScope.
        viewModelScope.launch {
            VpnRuntimeStateStore.state.collect(VpnStateCollector(this@MainViewModel))
        }

        // Transport debug updates are collected the same way, in a separate coroutine, so a slow
        // collector of one stream does not hold up the other.
        viewModelScope.launch {
            TransportDebugStateStore.state.collect(TransportDebugCollector(this@MainViewModel))
        }

        // Account changes published by the repository are fed to AccountStateCollector for as long
        // as the view model lives.
        viewModelScope.launch {
            accountRepository.accountState.collect(AccountStateCollector(this@MainViewModel))
        }
    }

    /**
     * Builds the first state from stored data only, with no network call. The server id saved
     * earlier wins over the tier default.
     */
    private fun createInitialState(): MainUiState {
        // The initial grant is ensured before the tier is read, so the session values that
        // buildUiState reads reflect that grant.
        sessionManager.ensureInitialGrant()
        val currentTier = entitlementRepository.getCurrentTier()
        val selectedServerId = selectedServerRepository.getSelectedServerId()
        val selectedServer = if (selectedServerId != null) {
            // findById may yield null for an unknown saved id. buildUiState then falls back to the
            // tier's default server.
            serverRepository.findById(selectedServerId)
        } else {
            serverRepository.getDefaultServerForTier(currentTier)
        }
        val accountUiState = accountRepository.getCurrentAccountState()

        return buildUiState(
            message = null,
            selectedServer = selectedServer,
            vpnState = VpnRuntimeStateStore.state.value,
            transportDebugState = TransportDebugStateStore.state.value,
            accountUiState = accountUiState,
            deviceId = deviceIdentityRepository.getOrCreate().deviceId,
            adRequiredBeforeConnect = shouldRequireAdBeforeConnect(accountUiState),
            renewalRequired = false,
            renewalAvailable = false
        )
    }

    /**
     * Central state constructor, and it has side effects. It re-reads the current tier, refreshes
     * the session manager for that tier and saves the chosen server id, so each call can rewrite
     * stored selection. The limit flags are derived from accountUiState rather than passed in, and
     * the renewal flags are masked by the ad policy.
     */
    internal fun buildUiState(
        message: String?,
        selectedServer: VpnServer?,
        vpnState: VpnConnectionState,
        transportDebugState: TransportDebugState,
        accountUiState: AccountUiState,
        deviceId: String,
        adRequiredBeforeConnect: Boolean,
        renewalRequired: Boolean,
        renewalAvailable: Boolean
    ): MainUiState {
        val currentTier = entitlementRepository.getCurrentTier()
        sessionManager.refreshForTier(currentTier)
        // Example: the tier is FREE and the caller passes a PREMIUM server. The second branch
        // swaps in the FREE default, and that id is what gets stored on the next line.
        val safeSelectedServer = when {
            selectedServer == null -> serverRepository.getDefaultServerForTier(currentTier)
            currentTier == EntitlementTier.FREE && selectedServer.tier == EntitlementTier.PREMIUM -> {
                serverRepository.getDefaultServerForTier(EntitlementTier.FREE)
            }
            else -> selectedServer
        }

        // When no default exists, the value stays null and nothing is saved, which leaves the
        // earlier stored id untouched.
        safeSelectedServer?.let { selectedServerRepository.setSelectedServerId(it.id) }

        // renewalRequired and renewalAvailable can only be true when the ad policy allows renewal.
        // Passing true for a plan with adOnSessionRenewal off still gives false.
        return MainUiState(
            appTitle = "Ely VPN Lite",
            entitlementTier = currentTier,
            accountUiState = accountUiState,
            vpnState = vpnState,
            sessionGrant = sessionManager.sessionGrant.value,
            selectedServer = safeSelectedServer,
            message = message,
            userSessionState = sessionManager.getSessionState(),
            remainingMinutes = sessionManager.getRemainingMinutes(),
            transportDebugState = transportDebugState,
            deviceId = deviceId,
            adRequiredBeforeConnect = adRequiredBeforeConnect,
            renewalRequired = renewalRequired && shouldAllowRenewal(accountUiState),
            renewalAvailable = renewalAvailable && shouldAllowRenewal(accountUiState),
            deviceSlotAvailable = computeDeviceSlotAvailable(accountUiState),
            deviceLimitReached = !computeDeviceSlotAvailable(accountUiState),
            sessionSlotAvailable = computeSessionSlotAvailable(accountUiState),
            activeSessionLimitReached = !computeSessionSlotAvailable(accountUiState)
        )
    }

    /**
     * Used when no ad-reward callback is in flight. With plan FREE_1 and both ad flags on, this
     * method and shouldUseFirstFreeConnectWithoutAd give opposite answers, because they differ
     * only in the first-free-connect check.
     */
    internal fun shouldRequireAdBeforeConnect(accountUiState: AccountUiState): Boolean {
        if (accountUiState.planType != PlanType.FREE_1) return false
        if (!accountUiState.adPolicy.enabled || !accountUiState.adPolicy.adOnConnect) return false
        return !firstFreeConnectRepository.isFirstFreeConnectAvailable()
    }

    /**
     * Example: FREE_1 with ads enabled and adOnConnect on, and a first free connect not yet used.
     * This gives true and shouldRequireAdBeforeConnect gives false, so the user connects once
     * without an ad.
     */
    private fun shouldUseFirstFreeConnectWithoutAd(accountUiState: AccountUiState): Boolean {
        return accountUiState.planType == PlanType.FREE_1 &&
            accountUiState.adPolicy.enabled &&
            accountUiState.adPolicy.adOnConnect &&
            firstFreeConnectRepository.isFirstFreeConnectAvailable()
    }

    private fun shouldAllowRenewal(accountUiState: AccountUiState): Boolean {
        return accountUiState.adPolicy.enabled && accountUiState.adPolicy.adOnSessionRenewal
    }

    /**
     * A slot counts as available while the used count does not exceed the limit. With a limit of
     * 1, devicesUsed 1 gives true and devicesUsed 2 gives false.
     */
    private fun computeDeviceSlotAvailable(accountUiState: AccountUiState): Boolean {
        return accountUiState.devicesUsed <= accountUiState.devicesLimit
    }

    /**
     * Same comparison for concurrent sessions. Both limit flags in MainUiState come from these two
     * helpers.
     */
    private fun computeSessionSlotAvailable(accountUiState: AccountUiState): Boolean {
        return accountUiState.activeSessions <= accountUiState.activeSessionsLimit
    }

    /**
     * Returns true only on the guest path, after the state is set to CONNECTING. Every other path
     * returns false: blocked, waiting for an ad, or handed to the asynchronous backend gate. This
     * method itself never issues a start request.
     */
    fun onConnectClicked(): Boolean {
        val current = _uiState.value
        // The renewal check comes first, so a session waiting for renewal cannot be reconnected
        // until a renewal grant clears the flag.
        if (current.renewalRequired) {
            _uiState.value = buildUiState(
                message = "Сессия требует продления",
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = true,
                renewalAvailable = current.renewalAvailable
            )
            return false
        }
        // The limit checks apply only to signed-in users because guest account state carries no
        // backend counts. A stop is also requested so that a running tunnel is shut down.
        if (current.accountUiState.isLoggedIn && !current.deviceSlotAvailable) {
            _uiState.value = buildUiState(
                message = "Превышен лимит устройств.\n\nОтключите VPN на другом устройстве или выйдите из аккаунта.",
                selectedServer = current.selectedServer,
                vpnState = VpnConnectionState.DISCONNECTED,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = false,
                renewalAvailable = false
            )
            VpnStopRequestStore.requestStop()
            return false
        }
        if (current.accountUiState.isLoggedIn && !current.sessionSlotAvailable) {
            _uiState.value = buildUiState(
                message = "Лимит активных подключений исчерпан для текущего тарифа",
                selectedServer = current.selectedServer,
                vpnState = VpnConnectionState.DISCONNECTED,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = false,
                renewalAvailable = false
            )
            VpnStopRequestStore.requestStop()
            return false
        }
        // Connecting stops here until the ad outcome arrives. Completion is expected through
        // onRewardedAdGrantedForConnect, onRewardedAdGraceAllowedForConnect or
        // onRewardedAdClosedWithoutReward.
        if (current.adRequiredBeforeConnect) {
            _uiState.value = buildUiState(
                message = "Подключаем ElyVPN Free…\nОставайтесь на экране приложения",
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = true,
                renewalRequired = false,
                renewalAvailable = false
            )
            TechnicalLogger.log(
                eventType = "FREE_CONNECT_REQUIRES_AD",
                level = "info",
                message = "free connect requires rewarded ad"
            )
            RewardedAdRequestStore.requestConnectAd()
            return false
        }

        // The free first connect is used up here, before any backend check, so a later backend
        // rejection still counts it as used.
        if (shouldUseFirstFreeConnectWithoutAd(current.accountUiState)) {
            TechnicalLogger.log(
                eventType = "FREE_CONNECT_FIRST_GRANTED",
                level = "info",
                message = "first free connect granted without ad"
            )
            firstFreeConnectRepository.markFirstFreeConnectUsed()
        }

        // Signed-in users never go straight to CONNECTING. The backend gate registers the device
        // and opens a session first.
        if (current.accountUiState.isLoggedIn) {
            Log.i("ELY_LOGIN_STATE", "CONNECT_BACKEND_GATE email=${current.accountUiState.email}")
            startVpnAfterBackendGate(current, adRequiredBeforeConnect = false)
            return false
        }

        _uiState.value = buildUiState(
            message = null,
            selectedServer = current.selectedServer,
            vpnState = VpnConnectionState.CONNECTING,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = false,
            renewalAvailable = shouldAllowRenewal(current.accountUiState)
        )
        return true
    }

    /**
     * Both ad-reward outcomes for connect, a real reward or a grace pass after a technical ad
     * failure, lead to the same start path. Only the log level differs.
     */
    fun onRewardedAdGrantedForConnect() {
        TechnicalLogger.log(
            eventType = "AD_REWARD_GRANTED_CONNECT",
            level = "info",
            message = "rewarded ad granted for connect"
        )
        startVpnAfterFreeGate()
    }

    fun onRewardedAdGraceAllowedForConnect() {
        TechnicalLogger.log(
            eventType = "AD_GRACE_CONNECT_ALLOWED",
            level = "warning",
            message = "ad technical failure grace allowed for connect"
        )
        startVpnAfterFreeGate()
    }

    /**
     * The renewal grant is applied before connecting, so the session time reflects the ad just
     * watched.
     */
    private fun startVpnAfterFreeGate() {
        val current = _uiState.value
        sessionManager.grantFreeAdRenewal()
        // Usually false on this path, because an ad was required only once the free first connect
        // was no longer available. The check guards against the value having changed meanwhile.
        if (shouldUseFirstFreeConnectWithoutAd(current.accountUiState)) {
            firstFreeConnectRepository.markFirstFreeConnectUsed()
        }

        if (current.accountUiState.isLoggedIn) {
            Log.i("ELY_LOGIN_STATE", "CONNECT_BACKEND_GATE_AFTER_AD email=${current.accountUiState.email}")
            startVpnAfterBackendGate(current, adRequiredBeforeConnect = false)
            return
        }

        _uiState.value = buildUiState(
            message = null,
            selectedServer = current.selectedServer,
            vpnState = VpnConnectionState.CONNECTING,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = false,
            renewalRequired = false,
            renewalAvailable = shouldAllowRenewal(current.accountUiState)
        )
        // Unlike the guest branch of onConnectClicked, this path asks for the VPN to start itself.
        VpnStartRequestStore.requestStart()
    }

    /**
     * Both renewal ad outcomes share one grant path.
     */
    fun onRewardedAdGrantedForRenewal() {
        grantFreeRenewalAfterGate()
    }

    fun onRewardedAdGraceAllowedForRenewal() {
        grantFreeRenewalAfterGate()
    }

    /**
     * Grants renewal time and clears renewalRequired. The VPN state is left unchanged, so a
     * running connection keeps running.
     */
    private fun grantFreeRenewalAfterGate() {
        val current = _uiState.value
        sessionManager.grantFreeAdRenewal()
        _uiState.value = buildUiState(
            message = "Free-сессия продлена",
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = false,
            renewalRequired = false,
            renewalAvailable = shouldAllowRenewal(current.accountUiState)
        )
    }

    /**
     * The VPN state is reset to DISCONNECTED and the ad requirement is recalculated, so the next
     * tap on connect asks for an ad again if the policy still demands one.
     */
    fun onRewardedAdClosedWithoutReward() {
        TechnicalLogger.log(
            eventType = "AD_CLOSED_WITHOUT_REWARD",
            level = "info",
            message = "rewarded ad closed without reward"
        )
        val current = _uiState.value
        _uiState.value = buildUiState(
            message = "Соединение не установлено.\nПопробуйте снова.",
            selectedServer = current.selectedServer,
            vpnState = VpnConnectionState.DISCONNECTED,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = shouldRequireAdBeforeConnect(current.accountUiState),
            renewalRequired = false,
            renewalAvailable = false
        )
    }

    /**
     * The heartbeat is stopped first so that no ping races the session stop. The stop request to
     * the VPN itself is not issued here, only the UI state becomes DISCONNECTED.
     */
    fun onDisconnectClicked() {
        TechnicalLogger.log(
            eventType = "VPN_DISCONNECT_CLICKED",
            level = "info",
            message = "disconnect button clicked"
        )
        stopHeartbeatLoop()
        sessionActivationStore.clear()

        val current = _uiState.value
        if (current.accountUiState.isLoggedIn) {
            Log.i(
                "ELY_LOGIN_STATE",
                "CONNECT isLoggedIn=${current.accountUiState.isLoggedIn} email=${current.accountUiState.email}"
            )
            // The backend stop runs asynchronously and refreshes account status afterwards, so the
            // session counts shown can update after this method returns.
            stopBackendSessionForDisconnect()
        }
        _uiState.value = buildUiState(
            message = null,
            selectedServer = current.selectedServer,
            vpnState = VpnConnectionState.DISCONNECTED,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = shouldRequireAdBeforeConnect(current.accountUiState),
            renewalRequired = false,
            renewalAvailable = false
        )
    }

    /**
     * Sets the renewal flags without requesting an ad. This lets the renewal UI be shown on
     * demand; when the plan does not allow renewal, only a message is shown.
     */
    fun onRequireRenewalForTest() {
        val current = _uiState.value
        val allowRenewal = shouldAllowRenewal(current.accountUiState)
        if (!allowRenewal) {
            _uiState.value = buildUiState(
                message = "Для этого тарифа продление не требуется",
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = false,
                renewalAvailable = false
            )
            return
        }

        _uiState.value = buildUiState(
            message = "Продлеваем ElyVPN Free…\nОставайтесь на экране приложения",
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = false,
            renewalRequired = true,
            renewalAvailable = true
        )
    }

    /**
     * Requests a renewal ad only when renewal is currently offered. The flags are set before the
     * request so the UI shows renewal in progress while the ad loads.
     */
    fun onRenewSessionClicked() {
        val current = _uiState.value
        if (!current.renewalAvailable) {
            _uiState.value = buildUiState(
                message = "Продление сейчас недоступно",
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = current.renewalRequired,
                renewalAvailable = current.renewalAvailable
            )
            return
        }
        _uiState.value = buildUiState(
            message = "Продлеваем ElyVPN Free…\nОставайтесь на экране приложения",
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = true,
            renewalAvailable = true
        )
        RewardedAdRequestStore.requestRenewAd()
    }

    /**
     * The email is trimmed before validation and before the login call, so input made only of
     * spaces counts as blank.
     */
    fun signIn(email: String) {
        val normalizedEmail = email.trim()
        val current = _uiState.value
        if (normalizedEmail.isBlank()) {
            _uiState.value = buildUiState(
                message = "Введите email",
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = current.renewalRequired,
                renewalAvailable = current.renewalAvailable
            )
            return
        }

        _uiState.value = buildUiState(
            message = "Проверяем аккаунт...",
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = current.renewalRequired,
            renewalAvailable = current.renewalAvailable
        )

        // On success, the repository and tier are updated before the state is rebuilt, because
        // buildUiState re-reads the tier. The state is read again from the flow since other
        // updates may have landed while the call was running.
        viewModelScope.launch {
            runCatching {
                val accountStatus = accountApiRepository.login(normalizedEmail)
                accountRepository.updateFromAccountStatus(accountStatus)
                entitlementRepository.setTier(accountStatus.entitlementTier)
                val updatedAccountState = accountRepository.getCurrentAccountState()
                val latest = _uiState.value
                _uiState.value = buildUiState(
                    message = "Аккаунт привязан: $normalizedEmail",
                    selectedServer = latest.selectedServer,
                    vpnState = latest.vpnState,
                    transportDebugState = latest.transportDebugState,
                    accountUiState = updatedAccountState,
                    deviceId = latest.deviceId,
                    adRequiredBeforeConnect = shouldRequireAdBeforeConnect(updatedAccountState),
                    renewalRequired = false,
                    renewalAvailable = false
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val latest = _uiState.value
                _uiState.value = buildUiState(
                    message = "Не удалось войти: ${error.message ?: "ошибка backend"}",
                    selectedServer = latest.selectedServer,
                    vpnState = latest.vpnState,
                    transportDebugState = latest.transportDebugState,
                    accountUiState = latest.accountUiState,
                    deviceId = latest.deviceId,
                    adRequiredBeforeConnect = latest.adRequiredBeforeConnect,
                    renewalRequired = latest.renewalRequired,
                    renewalAvailable = latest.renewalAvailable
                )
            }
        }
    }

    /**
     * Order matters. The backend stop coroutine captures the email before
     * accountRepository.signOut clears it, and no refresh follows because the account is about to
     * be removed.
     */
    fun signOut() {
        val current = _uiState.value
        if (current.accountUiState.isLoggedIn) {
            Log.i(
                "ELY_LOGIN_STATE",
                "CONNECT isLoggedIn=${current.accountUiState.isLoggedIn} email=${current.accountUiState.email}"
            )
            stopBackendSessionForDisconnect(refreshAfterStop = false)
        }
        stopHeartbeatLoop()
        VpnStopRequestStore.requestStop()
        sessionActivationStore.clear()
        // After sign-out the tier is forced to FREE, so the following buildUiState may move a
        // premium server selection back to the free default.
        accountRepository.signOut()
        entitlementRepository.setTier(EntitlementTier.FREE)
        val accountUiState = accountRepository.getCurrentAccountState()
        _uiState.value = buildUiState(
            message = "Вы вышли из аккаунта",
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = shouldRequireAdBeforeConnect(accountUiState),
            renewalRequired = false,
            renewalAvailable = false
        )
    }

    /**
     * A payment needs the account email. With no email, only a prompt message is shown and no
     * request is made.
     */
    fun startPremiumPurchase(planType: PlanType) {
        val current = _uiState.value
        val email = current.accountUiState.email
        if (email.isNullOrBlank()) {
            _uiState.value = buildUiState(
                message = "Сначала укажите email",
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = current.adRequiredBeforeConnect,
                renewalRequired = current.renewalRequired,
                renewalAvailable = current.renewalAvailable
            )
            return
        }

        _uiState.value = buildUiState(
            message = "Создаём платёж YooKassa...",
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = false,
            renewalAvailable = false
        )

        viewModelScope.launch {
            runCatching {
                val payment = paymentRepository.createYookassaPayment(email = email, planType = planType)
                val latest = _uiState.value
                val paymentUrl = payment.confirmationUrl
                // Opening the payment URL is handed off to a navigation store. When the response
                // has no URL, the order id is shown instead so that the payment can still be
                // traced.
                if (!paymentUrl.isNullOrBlank()) {
                    PaymentNavigationStore.openPaymentUrl(paymentUrl)
                }
                _uiState.value = buildUiState(
                    message = if (!paymentUrl.isNullOrBlank()) {
                        null
                    } else {
                        "Платёж создан, но YooKassa не вернула ссылку оплаты. Order ID: ${payment.orderId}"
                    },
                    selectedServer = latest.selectedServer,
                    vpnState = latest.vpnState,
                    transportDebugState = latest.transportDebugState,
                    accountUiState = latest.accountUiState,
                    deviceId = latest.deviceId,
                    adRequiredBeforeConnect = latest.adRequiredBeforeConnect,
                    renewalRequired = false,
                    renewalAvailable = false
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val latest = _uiState.value
                _uiState.value = buildUiState(
                    message = "Не удалось создать платёж: ${error.message ?: "ошибка YooKassa/backend"}",
                    selectedServer = latest.selectedServer,
                    vpnState = latest.vpnState,
                    transportDebugState = latest.transportDebugState,
                    accountUiState = latest.accountUiState,
                    deviceId = latest.deviceId,
                    adRequiredBeforeConnect = latest.adRequiredBeforeConnect,
                    renewalRequired = latest.renewalRequired,
                    renewalAvailable = latest.renewalAvailable
                )
            }
        }
    }

    /**
     * Does nothing without an email. The success message appears only when showMessage is true;
     * otherwise the current message is kept.
     */
    fun refreshAccountStatusFromBackend(showMessage: Boolean = false) {
        val email = _uiState.value.accountUiState.email
        if (email.isNullOrBlank()) return
        viewModelScope.launch {
            refreshAccountStatusInternal(
                email = email,
                showMessage = showMessage,
                successMessage = "Статус подписки обновлён"
            )
        }
    }

    /**
     * Opens a backend session without registering the device first. Its failures are discarded by
     * runCatching with nothing logged or shown.
     */
    private fun startBackendSessionForConnect() {
        val current = _uiState.value
        val email = current.accountUiState.email
        if (email.isNullOrBlank()) {
            TechnicalLogger.log(
                eventType = "BACKEND_SESSION_NO_EMAIL",
                level = "error",
                message = "startBackendSessionForConnect skipped: email is blank"
            )
            return
        }
        // A blank stored device id is replaced by the persisted or newly created identity.
        val deviceId = current.deviceId.ifBlank { deviceIdentityRepository.getOrCreate().deviceId }
        Log.i("ELY_SESSION_DEBUG", "BACKEND_SESSION_ENTER")
        TechnicalLogger.log(
            eventType = "BACKEND_SESSION_ENTER",
            level = "info",
            message = "startBackendSessionForConnect entered",
            details = mapOf(
                "email" to email,
                "deviceId" to deviceId,
                "vpnState" to current.vpnState.name,
                "isLoggedIn" to current.accountUiState.isLoggedIn.toString()
            )
        )
        viewModelScope.launch {
            runCatching {
                deviceSessionRepository.startSession(
                    email = email,
                    deviceId = deviceId,
                    serverId = "android"
                )
            }
        }
    }

    /**
     * Leaves the state DISCONNECTED while the checks run. A throw from registerDevice or
     * startSession skips the rest and lands in onFailure. A failed status refresh does not block
     * connecting, because refreshAccountStatusInternal handles its own non-cancellation errors.
     */
    private fun startVpnAfterBackendGate(current: MainUiState, adRequiredBeforeConnect: Boolean) {
        val email = current.accountUiState.email
        if (email.isNullOrBlank()) {
            _uiState.value = buildUiState(
                message = "Подключение запрещено: аккаунт не найден",
                selectedServer = current.selectedServer,
                vpnState = VpnConnectionState.DISCONNECTED,
                transportDebugState = current.transportDebugState,
                accountUiState = current.accountUiState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = adRequiredBeforeConnect,
                renewalRequired = false,
                renewalAvailable = false
            )
            return
        }

        val deviceId = current.deviceId.ifBlank { deviceIdentityRepository.getOrCreate().deviceId }
        _uiState.value = buildUiState(
            message = "Проверяем лимиты устройства и сессии...",
            selectedServer = current.selectedServer,
            vpnState = VpnConnectionState.DISCONNECTED,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = deviceId,
            adRequiredBeforeConnect = adRequiredBeforeConnect,
            renewalRequired = false,
            renewalAvailable = false
        )

        viewModelScope.launch {
            runCatching {
                deviceSessionRepository.registerDevice(
                    email = email,
                    deviceId = deviceId,
                    deviceName = "Android device",
                    platform = "android",
                    appVersion = "1.0"
                )
                deviceSessionRepository.startSession(
                    email = email,
                    deviceId = deviceId,
                    serverId = "android"
                )
                // The status is refreshed after the session opens, so the device and session
                // counts in the state include this connection.
                refreshAccountStatusInternal(
                    email = email,
                    showMessage = false,
                    successMessage = null
                )
                val latest = _uiState.value
                _uiState.value = buildUiState(
                    message = null,
                    selectedServer = latest.selectedServer,
                    vpnState = VpnConnectionState.CONNECTING,
                    transportDebugState = latest.transportDebugState,
                    accountUiState = latest.accountUiState,
                    deviceId = deviceId,
                    adRequiredBeforeConnect = adRequiredBeforeConnect,
                    renewalRequired = false,
                    renewalAvailable = shouldAllowRenewal(latest.accountUiState)
                )
                // The heartbeat starts just before the VPN start request, so the new backend
                // session is kept alive from the moment the tunnel is requested.
                startHeartbeatLoop()
                VpnStartRequestStore.requestStart()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val latest = _uiState.value
                val technicalMessage = error.message ?: "ошибка backend"
                TechnicalLogger.log(
                    eventType = "BACKEND_SESSION_BLOCKED_CONNECT",
                    level = "warning",
                    message = "backend blocked vpn connect",
                    details = mapOf("error" to technicalMessage)
                )
                // A stop is requested in case a tunnel is already up from an earlier connection.
                VpnStopRequestStore.requestStop()
                _uiState.value = buildUiState(
                    message = humanBackendError(technicalMessage),
                    selectedServer = latest.selectedServer,
                    vpnState = VpnConnectionState.DISCONNECTED,
                    transportDebugState = latest.transportDebugState,
                    accountUiState = latest.accountUiState,
                    deviceId = deviceId,
                    adRequiredBeforeConnect = adRequiredBeforeConnect,
                    renewalRequired = false,
                    renewalAvailable = false
                )
            }
        }
    }

    /**
     * Maps the backend error text to a user message by case-insensitive substring match, with the
     * first matching branch winning. For example, text containing DEVICE_LIMIT_REACHED gives the
     * device-limit message. Unrecognized text gives the generic retry message.
     */
    internal fun humanBackendError(error: String): String {
        return when {
            error.contains("device_limit_reached", ignoreCase = true) -> {
                "Превышен лимит устройств.\n\nДля тарифа Premium Android доступно только 1 устройство.\n\nОтключите VPN на другом устройстве."
            }
            error.contains("active_session_limit_reached", ignoreCase = true) -> {
                "Превышен лимит активных подключений.\n\nЗавершите VPN-сессию на другом устройстве и попробуйте снова."
            }
            error.contains("device_not_registered", ignoreCase = true) -> {
                "Устройство не зарегистрировано для данного аккаунта.\n\nВыполните вход заново или обновите статус аккаунта."
            }
            else -> {
                "Не удалось подтвердить доступ к VPN.\n\nПопробуйте повторить попытку через несколько секунд."
            }
        }
    }

    private fun stopBackendSessionForDisconnect(refreshAfterStop: Boolean = true) {
        val current = _uiState.value
        // Only a null email skips the stop. A blank email still reaches the backend call.
        val email = current.accountUiState.email ?: return
        val deviceId = current.deviceId.ifBlank { deviceIdentityRepository.getOrCreate().deviceId }

        viewModelScope.launch {
            // A failed stop is ignored, and the refresh still runs so that counts come from the
            // backend either way.
            runCatching {
                deviceSessionRepository.stopSession(email = email, deviceId = deviceId)
            }
            if (refreshAfterStop) {
                refreshAccountStatusInternal(
                    email = email,
                    showMessage = false,
                    successMessage = null
                )
            }
        }
    }

    /**
     * Suspends, and it handles its own errors. Non-cancellation failures are only logged, so
     * callers such as the connect gate continue. On success the UI is rebuilt with both renewal
     * flags cleared.
     */
    internal suspend fun refreshAccountStatusInternal(
        email: String,
        showMessage: Boolean,
        successMessage: String?
    ) {
        TechnicalLogger.log(
            eventType = "ACCOUNT_STATUS_REFRESH_STARTED",
            level = "info",
            message = "backend account status refresh started",
            details = mapOf("reason" to "account_refresh")
        )
        runCatching {
            accountApiRepository.fetchAccountStatus(email)
        }.onSuccess { status ->
            TechnicalLogger.log(
                eventType = "ACCOUNT_STATUS_REFRESH_SUCCESS",
                level = "info",
                message = "backend account status refresh success",
                details = mapOf(
                    "reason" to "account_refresh",
                    "backend_tier" to status.entitlementTier.name,
                    "backend_plan" to status.planType.name
                )
            )
            val beforeAccountState = accountRepository.getCurrentAccountState()
            val beforeTier = entitlementRepository.getCurrentTier()
            // A drop from PREMIUM to FREE for the same email is treated as suspect and not
            // applied. The account and tier then stay as before, though the UI is still rebuilt
            // from the stored state.
            val wouldDowngradeToFreeUnexpectedly =
                beforeTier == EntitlementTier.PREMIUM &&
                        status.entitlementTier == EntitlementTier.FREE &&
                        beforeAccountState.email == status.email

            if (wouldDowngradeToFreeUnexpectedly) {
                TechnicalLogger.log(
                    eventType = "PREMIUM_TO_FREE_BLOCKED",
                    level = "warning",
                    message = "unexpected premium to free downgrade blocked",
                    details = mapOf(
                        "before_tier" to beforeTier.name,
                        "before_plan" to beforeAccountState.planType.name,
                        "backend_tier" to status.entitlementTier.name,
                        "backend_plan" to status.planType.name,
                        "reason" to "account_refresh"
                    )
                )
            } else {
                // Reached for PREMIUM to FREE only when the emails differ, for example after
                // switching accounts. The downgrade is applied and logged at error level.
                if (beforeTier == EntitlementTier.PREMIUM &&
                    status.entitlementTier == EntitlementTier.FREE
                ) {
                    TechnicalLogger.log(
                        eventType = "PREMIUM_TO_FREE_APPLIED",
                        level = "error",
                        message = "premium to free downgrade applied",
                        details = mapOf(
                            "before_plan" to beforeAccountState.planType.name,
                            "backend_plan" to status.planType.name,
                            "reason" to "account_refresh"
                        )
                    )
                }
                // The account is updated before the tier, matching signIn, so both agree before
                // buildUiState reads them.
                accountRepository.updateFromAccountStatus(status)
                entitlementRepository.setTier(status.entitlementTier)
            }
            val updatedAccountState = accountRepository.getCurrentAccountState()
            val current = _uiState.value
            _uiState.value = buildUiState(
                message = if (showMessage) successMessage else current.message,
                selectedServer = current.selectedServer,
                vpnState = current.vpnState,
                transportDebugState = current.transportDebugState,
                accountUiState = updatedAccountState,
                deviceId = current.deviceId,
                adRequiredBeforeConnect = shouldRequireAdBeforeConnect(updatedAccountState),
                renewalRequired = false,
                renewalAvailable = false
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            TechnicalLogger.log(
                eventType = "ACCOUNT_STATUS_REFRESH_FAILED",
                level = "warning",
                message = "${error::class.java.simpleName}: ${error.message ?: "unknown"}",
                details = mapOf("reason" to "account_refresh_failed")
            )
        }
    }

    /**
     * The isActive check keeps at most one loop running. A repeated connect does not double the
     * pings.
     */
    private fun startHeartbeatLoop() {
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch {
            // The first ping is sent at once, then every 60 seconds. State is read on each pass,
            // so after sign-out the pings stop even if the loop is still running. Once the job is
            // cancelled, delay throws and ends the loop.
            while (true) {
                runCatching {
                    val current = _uiState.value
                    val email = current.accountUiState.email
                    if (current.accountUiState.isLoggedIn && !email.isNullOrBlank()) {
                        deviceSessionRepository.heartbeatSession(email = email, deviceId = current.deviceId)
                    }
                }
                delay(60_000)
            }
        }
    }

    /**
     * Cancels the heartbeat job and clears the reference so that startHeartbeatLoop can launch a
     * fresh one.
     */
    private fun stopHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Persists the flag through the repository property setter; nothing in this view model reads
     * it back.
     */
    fun markOnboardingCompleted() {
        onboardingRepository.isCompleted = true
    }
}
