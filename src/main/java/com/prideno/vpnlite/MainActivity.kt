/*
 * Hosts the app's single screen and its self-update flow. On creation it starts logging, launches
 * a background update check, builds MainViewModel from the application container and renders
 * AppNavGraph, wiring its VPN permission and disconnect callbacks. The update path runs from a
 * worker thread to a dialog on the UI thread, then to a DownloadManager download whose completion
 * broadcast is caught by a dynamically registered receiver. That receiver checks the download
 * status, confirms the archive's package name matches this app, asks for install permission if
 * needed and opens the system installer. updateDownloadId and pendingInstallApkFile are shared
 * between the receiver and onResume, which retries the install once permission is granted and the
 * download has finished.
 */
package com.prideno.vpnlite

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import com.prideno.vpnlite.data.AppContainer
import com.prideno.vpnlite.data.SessionActivationStore
import com.prideno.vpnlite.feature.main.MainViewModel
import com.prideno.vpnlite.navigation.AppNavGraph
import com.prideno.vpnlite.telemetry.TechnicalLogger
import com.prideno.vpnlite.ui.theme.ElyVpnLiteAndroidTheme
import com.prideno.vpnlite.update.AppUpdateChecker
import com.prideno.vpnlite.update.UpdateInfo
import com.prideno.vpnlite.vpn.VpnPermissionActivity
import com.prideno.vpnlite.vpn.VpnServiceController
import java.io.File

/**
 * Holds the download and install state as plain fields, so it lives only as long as this activity
 * instance.
 */
class MainActivity : ComponentActivity() {
    private lateinit var vpnServiceController: VpnServiceController
    private lateinit var mainViewModel: MainViewModel
    /**
     * At most one receiver is held at a time; a new download replaces it, and onDestroy
     * unregisters it.
     */
    private var updateDownloadReceiver: BroadcastReceiver? = null
    /**
     * -1 means no update download is running. enqueue sets the id, and completion handling resets
     * it. The receiver ignores broadcasts with any other id, and onResume waits for -1 before
     * installing.
     */
    private var updateDownloadId: Long = -1L
    /**
     * Set before the download is enqueued. It is kept when install permission is missing so
     * onResume can retry, and cleared on a package mismatch or just before the installer is
     * launched.
     */
    private var pendingInstallApkFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the first log call, so it precedes every other TechnicalLogger use in
        // the activity.
        TechnicalLogger.init(applicationContext)
        TechnicalLogger.log(
            eventType = "APP_STARTED",
            level = "info",
            message = "ElyVPN Classic app started"
        )

        // The check runs on its own thread, so onCreate continues at once and the dialog appears
        // later, if at all.
        checkForAppUpdate()

        // The cast only succeeds when the application class is ElyVpnLiteApp; any other
        // application class throws here.
        val container: AppContainer = (application as ElyVpnLiteApp).container
        vpnServiceController = VpnServiceController(this)
        // Built directly rather than through a provider, so each activity creation gets a fresh
        // view model wired to the shared container repositories.
        mainViewModel = MainViewModel(
            sessionManager = container.sessionManager,
            serverRepository = container.serverRepository,
            entitlementRepository = container.entitlementRepository,
            onboardingRepository = container.onboardingRepository,
            fakeAdGate = container.fakeAdGate,
            firstFreeConnectRepository = container.firstFreeConnectRepository,
            selectedServerRepository = container.selectedServerRepository,
            accountRepository = container.accountRepository,
            accountApiRepository = container.accountApiRepository,
            paymentRepository = container.paymentRepository,
            deviceSessionRepository = container.deviceSessionRepository,
            deviceIdentityRepository = container.deviceIdentityRepository,
            sessionActivationStore = SessionActivationStore(applicationContext)
        )

        // The two lambdas let the Compose graph start the VPN permission activity or stop the VPN
        // without holding an activity reference itself.
        setContent {
            ElyVpnLiteAndroidTheme {
                AppNavGraph(
                    container = container,
                    mainViewModel = mainViewModel,
                    onRequestVpnPermission = {
                        startActivity(Intent(this, VpnPermissionActivity::class.java))
                    },
                    onRequestVpnDisconnect = {
                        vpnServiceController.stopVpn()
                    }
                )
            }
        }
    }

    private fun checkForAppUpdate() {
        Thread {
            // A null result from checkClassic ends the thread silently, with no log and no dialog.
            val update = AppUpdateChecker.checkClassic() ?: return@Thread
            val currentVersionCode = getCurrentVersionCode()

            // Equal or lower codes need no update. For example, current 42 and latest 42 log "not
            // required" and stop; latest 43 goes on to the dialog.
            if (update.latest_version_code <= currentVersionCode) {
                TechnicalLogger.log(
                    eventType = "APP_UPDATE_NOT_REQUIRED",
                    level = "info",
                    message = "ElyVPN Classic is already up to date",
                    context = mapOf(
                        "current_version_code" to currentVersionCode,
                        "latest_version_code" to update.latest_version_code,
                        "version_name" to update.version_name
                    )
                )
                return@Thread
            }

            TechnicalLogger.log(
                eventType = "APP_UPDATE_AVAILABLE",
                level = "info",
                message = "ElyVPN Classic update available",
                context = mapOf(
                    "current_version_code" to currentVersionCode,
                    "latest_version_code" to update.latest_version_code,
                    "version_name" to update.version_name,
                    "force_update" to update.force_update
                )
            )

            // Dialogs must be shown on the main thread. The activity may have finished while the
            // network check ran, and showing a dialog then would fail.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                showUpdateDialog(update, currentVersionCode)
            }
        }.start()
    }

    private fun showUpdateDialog(update: UpdateInfo, currentVersionCode: Long) {
        // The message combines the version name, changelog and both version codes, so the user
        // sees installed 42 next to new 43.
        val message = buildString {
            append("Доступна новая версия ElyVPN Classic: ")
            append(update.version_name)
            append("\n\n")
            append(update.changelog)
            append("\n\n")
            append("Текущая версия: ")
            append(currentVersionCode)
            append("\n")
            append("Новая версия: ")
            append(update.latest_version_code)
            append("\n\n")
            append("Нажмите «Обновить». Приложение само скачает APK и сразу откроет окно установки.")
        }

        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle("Обновление ElyVPN")
            .setMessage(message)
            .setPositiveButton("Обновить") { _, _ ->
                downloadUpdateAndOpenInstaller(update)
            }

        // Both branches only dismiss the dialog; the flag changes the button label here and,
        // below, whether back or an outside tap can cancel it.
        if (update.force_update) {
            dialogBuilder.setNegativeButton("Закрыть") { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            dialogBuilder.setNegativeButton("Позже") { dialog, _ ->
                dialog.dismiss()
            }
        }

        dialogBuilder
            .setCancelable(!update.force_update)
            .show()
    }

    private fun downloadUpdateAndOpenInstaller(update: UpdateInfo) {
        // The app-specific external downloads directory needs no storage permission. The file name
        // carries the version code, so each version gets its own file.
        val outputFile = File(
            getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "elyvpn-classic-${update.latest_version_code}.apk"
        )

        // Removes a leftover file from an earlier attempt so DownloadManager writes a fresh copy;
        // a failed delete is ignored.
        runCatching {
            if (outputFile.exists()) {
                outputFile.delete()
            }
        }

        // Recorded before enqueueing so the completion handler and onResume know which file to
        // install.
        pendingInstallApkFile = outputFile

        val downloadManager = getSystemService(DownloadManager::class.java)
        // The request may use metered and roaming networks, and the notification stays visible
        // after the download completes.
        val request = DownloadManager.Request(Uri.parse(update.apk_url))
            .setTitle("ElyVPN Classic ${update.version_name}")
            .setDescription("Скачивание обновления ElyVPN")
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            .setDestinationUri(Uri.fromFile(outputFile))

        // The receiver is registered before enqueue, so the completion broadcast cannot arrive
        // before anyone is listening.
        registerUpdateDownloadReceiver(downloadManager)
        // The returned id is the only link between this download and the completion broadcast.
        updateDownloadId = downloadManager.enqueue(request)

        TechnicalLogger.log(
            eventType = "APP_UPDATE_DOWNLOAD_STARTED",
            level = "info",
            message = "ElyVPN Classic update download started",
            context = mapOf(
                "download_id" to updateDownloadId,
                "apk_url" to update.apk_url,
                "apk_file" to outputFile.absolutePath,
                "latest_version_code" to update.latest_version_code
            )
        )

        Toast.makeText(
            this,
            "Скачиваем обновление ElyVPN. После скачивания откроется установка.",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun registerUpdateDownloadReceiver(downloadManager: DownloadManager) {
        // Drops any earlier receiver, so tapping update twice leaves exactly one listener.
        unregisterUpdateDownloadReceiver()

        updateDownloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    return
                }

                val downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID,
                    -1L
                )

                // A missing extra yields the -1 default and is rejected. Completions of other
                // apps' downloads, or of an earlier superseded download, do not match the stored
                // id.
                if (downloadId <= 0L || downloadId != updateDownloadId) {
                    return
                }

                handleUpdateDownloadCompleted(
                    downloadManager = downloadManager,
                    downloadId = downloadId
                )
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                updateDownloadReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(updateDownloadReceiver, filter)
        }
    }

    private fun handleUpdateDownloadCompleted(
        downloadManager: DownloadManager,
        downloadId: Long
    ) {
        // Reset first, so onResume treats the download as finished even if the query below fails
        // or the permission screen is opened.
        updateDownloadId = -1L
        val query = DownloadManager.Query().setFilterById(downloadId)

        // Any exception from the query or cursor reads is caught and reported through the
        // onFailure log and toast.
        runCatching {
            downloadManager.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    TechnicalLogger.log(
                        eventType = "APP_UPDATE_DOWNLOAD_QUERY_EMPTY",
                        level = "warning",
                        message = "ElyVPN Classic update download query returned empty result"
                    )
                    return
                }

                // getColumnIndex returns -1 for an absent column. The value then stays -1 and
                // falls to the unexpected-status branch.
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

                val status = if (statusIndex >= 0) {
                    cursor.getInt(statusIndex)
                } else {
                    -1
                }

                val reason = if (reasonIndex >= 0) {
                    cursor.getInt(reasonIndex)
                } else {
                    -1
                }

                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        TechnicalLogger.log(
                            eventType = "APP_UPDATE_DOWNLOAD_SUCCESS",
                            level = "info",
                            message = "ElyVPN Classic update downloaded successfully",
                            context = mapOf(
                                "download_id" to downloadId,
                                "apk_file" to (pendingInstallApkFile?.absolutePath ?: "")
                            )
                        )

                        Toast.makeText(
                            this,
                            "Обновление скачано. Открываем установку.",
                            Toast.LENGTH_LONG
                        ).show()

                        // Installs only while a pending file is still recorded.
                        pendingInstallApkFile?.let { installDownloadedApk(it) }
                    }

                    // reason is DownloadManager's failure code, logged as is.
                    DownloadManager.STATUS_FAILED -> {
                        TechnicalLogger.log(
                            eventType = "APP_UPDATE_DOWNLOAD_FAILED",
                            level = "error",
                            message = "ElyVPN Classic update download failed",
                            context = mapOf(
                                "download_id" to downloadId,
                                "reason" to reason
                            )
                        )

                        Toast.makeText(
                            this,
                            "Не удалось скачать обновление. Попробуйте ещё раз.",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    else -> {
                        TechnicalLogger.log(
                            eventType = "APP_UPDATE_DOWNLOAD_UNEXPECTED_STATUS",
                            level = "warning",
                            message = "ElyVPN Classic update download completed with unexpected status",
                            context = mapOf(
                                "download_id" to downloadId,
                                "status" to status,
                                "reason" to reason
                            )
                        )
                    }
                }
            }
        }.onFailure { error ->
            TechnicalLogger.log(
                eventType = "APP_UPDATE_DOWNLOAD_HANDLE_FAILED",
                level = "error",
                message = "Failed to handle ElyVPN Classic update download",
                context = mapOf(
                    "error" to error::class.java.simpleName,
                    "message" to (error.message ?: "")
                )
            )

            Toast.makeText(
                this,
                "Ошибка обработки скачанного обновления.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun installDownloadedApk(apkFile: File) {
        // The file can vanish between download and install, for example through an earlier delete,
        // so its presence is rechecked.
        if (!apkFile.exists()) {
            TechnicalLogger.log(
                eventType = "APP_UPDATE_APK_NOT_FOUND",
                level = "error",
                message = "Downloaded ElyVPN Classic APK file not found",
                context = mapOf(
                    "apk_file" to apkFile.absolutePath
                )
            )

            Toast.makeText(
                this,
                "Файл обновления не найден.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Parsing the archive's manifest gives its package name. A parse exception or a null
        // result both become null.
        val archivePackageName = runCatching {
            packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)?.packageName
        }.getOrNull()

        // Null never equals packageName, so an unreadable archive is rejected and deleted just
        // like one from another app.
        if (archivePackageName != packageName) {
            pendingInstallApkFile = null

            TechnicalLogger.log(
                eventType = "APP_UPDATE_APK_PACKAGE_MISMATCH",
                level = "error",
                message = "Downloaded ElyVPN Classic APK does not belong to this app",
                context = mapOf(
                    "apk_file" to apkFile.absolutePath,
                    "apk_package" to (archivePackageName ?: "")
                )
            )

            runCatching { apkFile.delete() }

            Toast.makeText(
                this,
                "Не удалось проверить файл обновления.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Without unknown-sources permission the file stays pending, and the system settings page
        // for this package is opened. onResume repeats the install once the user returns with
        // permission.
        if (!canInstallPackages()) {
            pendingInstallApkFile = apkFile

            Toast.makeText(
                this,
                "Android попросит разрешить установку обновлений из ElyVPN. После разрешения вернитесь в приложение.",
                Toast.LENGTH_LONG
            ).show()

            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                }
            )

            return
        }

        // Cleared before launching, so later resumes don't open the installer again.
        pendingInstallApkFile = null

        // The authority string must match a FileProvider declared for this package; the content
        // URI replaces a file URI that the installer could not read.
        val apkUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            apkFile
        )

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            )
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        TechnicalLogger.log(
            eventType = "APP_UPDATE_INSTALLER_OPENED",
            level = "info",
            message = "ElyVPN Classic update installer opened",
            context = mapOf(
                "apk_file" to apkFile.absolutePath
            )
        )

        // A failure to start the installer, such as no activity handling the intent, is caught,
        // logged and shown as a toast.
        runCatching {
            startActivity(installIntent)
        }.onFailure { error ->
            TechnicalLogger.log(
                eventType = "APP_UPDATE_INSTALLER_OPEN_FAILED",
                level = "error",
                message = "Failed to open ElyVPN Classic update installer",
                context = mapOf(
                    "error" to error::class.java.simpleName,
                    "message" to (error.message ?: "")
                )
            )

            Toast.makeText(
                this,
                "Не удалось открыть установку APK.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun canInstallPackages(): Boolean {
        // This is the per-app unknown-sources permission that the system settings page toggles.
        return packageManager.canRequestPackageInstalls()
    }

    private fun getCurrentVersionCode(): Long {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)

        // From API 28 the long version code is read directly. Older versions widen the int code,
        // so both compare the same way against latest_version_code.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun unregisterUpdateDownloadReceiver() {
        // Does nothing when no receiver is registered. An exception from unregisterReceiver is
        // swallowed, and the field is cleared either way.
        val receiver = updateDownloadReceiver ?: return

        runCatching {
            unregisterReceiver(receiver)
        }

        updateDownloadReceiver = null
    }

    override fun onResume() {
        super.onResume()
        // This runs when the user returns from the unknown-sources settings page, which completes
        // an install that was waiting for permission.
        val pendingApk = pendingInstallApkFile

        // While the download still runs (updateDownloadId set), the file is only partly written.
        if (pendingApk != null && pendingApk.exists() && canInstallPackages() && updateDownloadId == -1L) {
            installDownloadedApk(pendingApk)
        }

        // Refreshes the account status on every resume; the guard avoids an
        // UninitializedPropertyAccessException if the view model was never assigned.
        if (::mainViewModel.isInitialized) {
            TechnicalLogger.log(
                eventType = "ACCOUNT_STATUS_REFRESH_REQUESTED_ON_RESUME",
                level = "info",
                message = "onResume account status refresh requested"
            )

            mainViewModel.refreshAccountStatusFromBackend()
        }
    }

    override fun onDestroy() {
        // Unregisters before the activity goes away. A download still running continues, but its
        // completion is no longer handled by this instance.
        unregisterUpdateDownloadReceiver()
        super.onDestroy()
    }
}
