/*
 * Runs the app's two-screen navigation and turns one-shot requests from shared stores into side
 * effects: opening a payment URL, showing a rewarded ad, stopping the VPN service and asking for
 * VPN permission. Each store value is collected as Compose state and handled in a LaunchedEffect
 * keyed on it. The handler then consumes the request by calling its store. Outcomes are reported
 * back to MainViewModel, whose state also feeds the Account screen.
 */
package com.prideno.vpnlite.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.prideno.vpnlite.data.AppContainer
import com.prideno.vpnlite.data.PaymentNavigationStore
import com.prideno.vpnlite.data.RewardedAdMode
import com.prideno.vpnlite.data.RewardedAdRequestStore
import com.prideno.vpnlite.data.VpnStartRequestStore
import com.prideno.vpnlite.data.VpnStopRequestStore
import com.prideno.vpnlite.feature.account.AccountScreen
import com.prideno.vpnlite.feature.main.MainScreen
import com.prideno.vpnlite.feature.main.MainViewModel
import com.prideno.vpnlite.vpn.ElyVpnLiteService

@Composable
fun AppNavGraph(
    container: AppContainer,
    mainViewModel: MainViewModel,
    onRequestVpnPermission: () -> Unit,
    onRequestVpnDisconnect: () -> Unit
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val uiState by mainViewModel.uiState.collectAsState()
    val pendingConfirmationUrl by PaymentNavigationStore.confirmationUrl.collectAsState()
    val rewardedAdRequest by RewardedAdRequestStore.request.collectAsState()
    val pendingVpnStartRequestId by VpnStartRequestStore.requestId.collectAsState()
    LaunchedEffect(pendingConfirmationUrl) {
        val urlToOpen = pendingConfirmationUrl
        // A null or blank URL means no payment page is waiting, so the effect does nothing.
        if (urlToOpen.isNullOrBlank()) return@LaunchedEffect
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen)).apply {
            // The context may not be an Activity, and Android requires NEW_TASK to start an
            // activity from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // consumePaymentUrl is reached only after startActivity returns without throwing.
        PaymentNavigationStore.consumePaymentUrl()
    }
    // Keying on the request id restarts this effect for each new request. A change to null also
    // restarts it, but it returns at once.
    LaunchedEffect(rewardedAdRequest?.id) {
        val request = rewardedAdRequest ?: return@LaunchedEffect
        val activity = context as? Activity
        // Without an Activity the ad cannot be shown, so the request is consumed and reported as a
        // grace allowance for its mode.
        if (activity == null) {
            if (request.mode == RewardedAdMode.CONNECT) {
                RewardedAdRequestStore.consume(request.id)
                mainViewModel.onRewardedAdGraceAllowedForConnect()
            } else {
                RewardedAdRequestStore.consume(request.id)
                mainViewModel.onRewardedAdGraceAllowedForRenewal()
            }
            return@LaunchedEffect
        }
        // Every callback consumes the request id before reporting. CONNECT goes to the connect
        // handlers, and any other mode goes to the renewal handlers.
        container.yandexRewardedAdGate.showRewardedAd(
            activity = activity,
            onRewarded = {
                RewardedAdRequestStore.consume(request.id)
                if (request.mode == RewardedAdMode.CONNECT) {
                    mainViewModel.onRewardedAdGrantedForConnect()
                } else {
                    mainViewModel.onRewardedAdGrantedForRenewal()
                }
            },
            onClosedWithoutReward = {
                RewardedAdRequestStore.consume(request.id)
                mainViewModel.onRewardedAdClosedWithoutReward()
            },
            onGraceAllowed = {
                RewardedAdRequestStore.consume(request.id)
                if (request.mode == RewardedAdMode.CONNECT) {
                    mainViewModel.onRewardedAdGraceAllowedForConnect()
                } else {
                    mainViewModel.onRewardedAdGraceAllowedForRenewal()
                }
            }
        )
    }
    // Keyed on Unit, this collector runs for as long as the graph is composed, handling each stop
    // request in turn.
    LaunchedEffect(Unit) {
        VpnStopRequestStore.requests.collect {
            val stopIntent = Intent(context, ElyVpnLiteService::class.java).apply {
                action = ElyVpnLiteService.ACTION_STOP
            }
            // runCatching discards any exception from startService, so the disconnect callback and
            // the status refresh still run.
            runCatching { context.startService(stopIntent) }
            onRequestVpnDisconnect()
            mainViewModel.refreshAccountStatusFromBackend()
        }
    }
    LaunchedEffect(pendingVpnStartRequestId) {
        // An id of zero or below means no start is pending. A positive id triggers the permission
        // request and is then consumed by that same id.
        if (pendingVpnStartRequestId <= 0L) return@LaunchedEffect
        onRequestVpnPermission()
        VpnStartRequestStore.consume(pendingVpnStartRequestId)
    }
    NavHost(
        navController = navController,
        startDestination = AppDestination.Main.route
    ) {
        // Main is the start destination. Account is pushed on top of it, and its back action pops
        // it off again.
        composable(route = AppDestination.Main.route) {
            MainScreen(
                viewModel = mainViewModel,
                onOpenAccount = { navController.navigate(AppDestination.Account.route) },
                onRequestVpnPermission = onRequestVpnPermission,
                onRequestVpnDisconnect = onRequestVpnDisconnect
            )
        }
        composable(route = AppDestination.Account.route) {
            // The Account screen reads the uiState collected above, so it recomposes whenever
            // MainViewModel's state changes.
            AccountScreen(
                accountUiState = uiState.accountUiState,
                entitlementTier = uiState.entitlementTier,
                message = uiState.message,
                onBack = { navController.popBackStack() },
                onSignIn = { email -> mainViewModel.signIn(email) },
                onSignOut = { mainViewModel.signOut() },
                onStartPremiumPurchase = { planType -> mainViewModel.startPremiumPurchase(planType) }
            )
        }
    }
}
