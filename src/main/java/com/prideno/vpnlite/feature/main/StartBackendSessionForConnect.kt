/*
 * Registers this device with the backend, starts a session for it, then refreshes the account
 * status, logging each step to logcat and the technical log. The steps run in order inside one
 * try, so a failure skips every later step. Errors other than cancellation become a user-visible
 * message in the UI state instead of propagating.
 */
package com.prideno.vpnlite.feature.main

import android.util.Log

import com.prideno.vpnlite.telemetry.TechnicalLogger
import kotlinx.coroutines.CancellationException

internal suspend fun MainViewModel.startBackendSessionForConnect(
    email: String,
    deviceId: String
) {
    try {
        Log.i("ELY_SESSION_DEBUG", "BACKEND_REGISTER_BEGIN")
        TechnicalLogger.log(
            type = "BACKEND_REGISTER_BEGIN",
            level = "info",
            message = "registerDevice begin",
            metadata = mapOf("email" to email, "deviceId" to deviceId)
        )
        // Registration comes first, and startSession below runs only if this call returns without
        // throwing.
        deviceSessionRepository.registerDevice(
            email = email,
            deviceId = deviceId,
            deviceName = "Android device",
            platform = "android",
            appVersion = "1.0"
        )
        // An OK entry is written only after the preceding call returned, so the last BEGIN without
        // a matching OK marks the failing step.
        Log.i("ELY_SESSION_DEBUG", "BACKEND_REGISTER_OK")
        TechnicalLogger.log(
            type = "BACKEND_REGISTER_OK",
            level = "info",
            message = "registerDevice ok",
            metadata = mapOf("email" to email, "deviceId" to deviceId)
        )
        Log.i("ELY_SESSION_DEBUG", "BACKEND_STARTSESSION_BEGIN")
        TechnicalLogger.log(
            type = "BACKEND_STARTSESSION_BEGIN",
            level = "info",
            message = "startSession begin",
            metadata = mapOf("email" to email, "deviceId" to deviceId)
        )
        // The session's server id is the fixed value "android", not the selected server.
        deviceSessionRepository.startSession(
            email = email,
            deviceId = deviceId,
            serverId = "android"
        )
        Log.i("ELY_SESSION_DEBUG", "BACKEND_STARTSESSION_OK")
        TechnicalLogger.log(
            type = "BACKEND_STARTSESSION_OK",
            level = "info",
            message = "startSession ok",
            metadata = mapOf("email" to email, "deviceId" to deviceId)
        )
        // Reached only when both backend calls succeeded, and it is asked not to show a message.
        refreshAccountStatusInternal(
            email = email,
            showMessage = false,
            successMessage = null
        )
        TechnicalLogger.log(
            type = "BACKEND_SESSION_REFRESH_OK",
            level = "info",
            message = "account status refreshed after startSession",
            metadata = mapOf("email" to email, "deviceId" to deviceId)
        )
    } catch (e: Throwable) {
        // Cancellation is rethrown; any other Throwable from the steps lands here and the failure
        // is shown, not rethrown.
        if (e is CancellationException) throw e
        val current = _uiState.value
        // A null exception message falls back to a generic text, which is both logged as the error
        // field and passed to humanBackendError for the shown message.
        val backendError = e.message ?: "ошибка backend"
        Log.e("ELY_SESSION_DEBUG", "BACKEND_SESSION_EXCEPTION", e)
        TechnicalLogger.log(
            type = "BACKEND_SESSION_EXCEPTION",
            level = "error",
            message = e.stackTraceToString(),
            metadata = mapOf(
                "email" to email,
                "deviceId" to deviceId,
                "error" to backendError,
                "exception" to e::class.java.name
            )
        )
        // Only the message changes, and every other field, including adRequiredBeforeConnect, is
        // copied from the snapshot taken at the start of the catch.
        _uiState.value = buildUiState(
            message = humanBackendError(backendError),
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = current.renewalRequired,
            renewalAvailable = current.renewalAvailable
        )
    }
}
