// Stand-in for the phone that hosts the app: starts the replacement backend (stubs/backend), points
// the app at it, launches the real app from its manifest under Robolectric and lets a person use it
// by typed lines (see README). After each line it prints what the screen shows and does what
// Android would do for the app: launch the activity it started, grant the VPN consent, run the
// service it started, fetch what it enqueued on DownloadManager, allow installs from it, show where
// a browser, the share sheet or the package installer would go, list toasts and notifications.
package stubs.host

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.prideno.vpnlite.vpn.VpnPermissionActivity
import java.io.File
import java.net.URL
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.backend.VpnliteBackendStub

/** -Drelease=N: the version code that the backend offers as the latest release (default: the app's own, 1). */
fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val backend = VpnliteBackendStub().start()
    System.getProperty("release")?.toLong()?.let { backend.release = VpnliteBackendStub.Release(it, "$it", "") }
    System.setProperty("vpnlite.backend.url", backend.url)
    System.setProperty("vpnlite.telemetry.url", "${backend.url}/logs")
    println("backend replacement at ${backend.url}")
    val result = JUnitCore().run(PhoneSession::class.java)
    result.failures.forEach { println(it.trace) }
    backend.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneSession {
    @Test
    fun run() = Phone().run()
}

class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var controls = emptyList<SemanticsNode>()
    private var toasts = 0
    private var downloads = 0

    fun run() {
        // A phone numbers downloads from 1; Robolectric's DownloadManager would start at 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager::class.java, "queueCounter", 0L)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(launcher)
        step()
        while (true) {
            print("> ")
            val line = readlnOrNull()?.trim() ?: return
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                "" -> {}
                "quit" -> return
                "tap" -> tap(argument)
                "type" -> type(argument)
                "back" -> back()
                "shot" -> shot(File(argument))
                else -> println("commands: tap TEXT|N, type TEXT, back, shot FILE, quit")
            }
            if (activities.isEmpty()) return println("the app is closed")
            step()
        }
    }

    private val top: Activity get() = activities.last().get()

    private val dialog: AlertDialog?
        get() = (ShadowAlertDialog.getLatestAlertDialog() as? AlertDialog)?.takeIf { it.isShowing }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // On Android, starting another activity first pauses the current one, and stops it unless
        // the new one is translucent; here the activity below stays resumed while the new one is
        // set up over it.
        activities += Robolectric.buildActivity(type, intent).setup()
    }

    /** Lets the app and its threads run for a second of its time, as a phone would between taps. */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    private fun step() {
        settle()
        while (androidActs()) settle()
        // Because the activity beneath was never paused, nothing is resumed or restarted when the
        // top one is destroyed here, unlike Android, which moves the activity below back to
        // resumed.
        activities.removeAll { it.get().isFinishing.also { finishing -> if (finishing) it.destroy() } }
        if (activities.isNotEmpty()) printScreen()
    }

    /** Does what Android would do with the activities and services the app started. */
    private fun androidActs(): Boolean {
        var acted = false
        val shadowApp = shadowOf(app)
        while (true) {
            printToasts()
            val intent = shadowApp.nextStartedActivity ?: break
            // Robolectric logs every started intent, with its request code, in a second list too.
            val requestCode = shadowOf(top).nextStartedActivityForResult?.requestCode ?: -1
            acted = true
            val component = intent.component
            when {
                component?.packageName == app.packageName -> {
                    println("Android: launches ${component.shortClassName}")
                    launch(intent)
                }
                // A phone shows the system VPN consent dialog, and the user may refuse it; here
                // consent is always granted, with RESULT_OK delivered to the requesting activity.
                requestCode >= 0 && top is VpnPermissionActivity -> {
                    println("Android: asks for VPN consent; granted")
                    ShadowVpnService.setPrepareResult(null)
                    shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null)
                }
                intent.action == Intent.ACTION_VIEW && intent.type == "application/vnd.android.package-archive" ->
                    println("Android: the package installer opens ${intent.dataString}")
                intent.action == Intent.ACTION_VIEW -> println("Android: the browser opens ${intent.dataString}")
                intent.action == Intent.ACTION_CHOOSER -> {
                    val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    println("Android: the share sheet offers \"${shared?.getStringExtra(Intent.EXTRA_TEXT)}\"")
                }
                intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> {
                    println("Android: asks to allow installs from ${intent.data?.schemeSpecificPart}; allowed")
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    // On a phone, the settings screen covers the app and stops it, so the app also
                    // gets onStop and onRestart before resuming; here the activity only goes
                    // through pause and resume.
                    activities.last().pause().resume()
                }
                else -> println("Android: would open $intent")
            }
        }
        val downloadManager = shadowOf(app.getSystemService(DownloadManager::class.java))
        while (downloads < downloadManager.requestCount) {
            acted = true
            val id = (++downloads).toLong()
            download(id, shadowOf(downloadManager.getRequest(id)))
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            acted = true
            val name = intent.component!!.className
            println("Android: starts ${intent.component!!.shortClassName} with ${intent.action}")
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Android numbers start requests separately for each service, counting from 1 per
            // service; here one counter is shared by all services, so a service's first start can
            // get an id above 1.
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { stopped -> if (stopped) controller.destroy() }
        }
        return acted
    }

    private fun printScreen() {
        println("──── ${top.javaClass.simpleName} ────")
        val nodes = mutableListOf<SemanticsNode>()
        fun visit(node: SemanticsNode) {
            val config = node.config
            val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            val field = config.getOrNull(SemanticsProperties.EditableText)
            when {
                field != null -> {
                    nodes += node
                    val focused = if (config.getOrNull(SemanticsProperties.Focused) == true) " (focused)" else ""
                    println("[${nodes.size}] field ${text.orEmpty()}: \"$field\"$focused")
                }
                SemanticsActions.OnClick in config -> {
                    nodes += node
                    println("[${nodes.size}] ${text ?: description ?: "(button without text)"}")
                }
                text != null -> println(text)
            }
            node.children.forEach(::visit)
        }
        composeRoot()?.let { visit(it.semanticsOwner.rootSemanticsNode) }
        controls = nodes
        dialog?.let { dialog ->
            val shadow = shadowOf(dialog)
            println("┌ dialog: ${shadow.title}\n│ ${shadow.message.toString().replace("\n", "\n│ ")}")
            dialogButtons(dialog).forEach { println("│ [${it.text}]") }
        }
        printToasts()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
        }
    }

    private fun printToasts() {
        val shown = shadowOf(app).shownToasts
        while (toasts < shown.size) println("toast: ${ReflectionHelpers.getField<String>(shadowOf(shown[toasts++]), "text")}")
    }

    /** DownloadManager's part: fetches the file, records the outcome and tells the app it is complete. */
    private fun download(id: Long, request: ShadowDownloadManager.ShadowRequest) {
        println("Android: downloads ${request.uri}")
        val fetched = runCatching {
            URL(request.uri.toString()).openStream().use { input ->
                File(request.destination.path!!).outputStream().use { input.copyTo(it) }
            }
        }
        request.status = if (fetched.isSuccess) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        println("Android: download $id ${if (fetched.isSuccess) "complete" else "failed"} → ${request.destination}")
        app.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
        )
    }

    private fun composeRoot(): ViewRootForTest? {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(top.window.decorView)
    }

    private fun dialogButtons(dialog: AlertDialog) =
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }

    private fun tap(target: String) {
        dialog?.let { dialog ->
            dialogButtons(dialog).firstOrNull { it.text.toString() == target }?.let { return it.performClick().let {} }
        }
        val node = target.toIntOrNull()?.let { controls.getOrNull(it - 1) }
            ?: controls.firstOrNull { label(it) == target }
            ?: controls.firstOrNull { target in label(it) }
            ?: return println("no control \"$target\"")
        val action = node.config.getOrNull(SemanticsActions.OnClick)?.action
            ?: node.config.getOrNull(SemanticsActions.RequestFocus)?.action
        action?.invoke()
    }

    private fun label(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()

    private fun type(text: String) {
        val fields = controls.filter { SemanticsActions.SetText in it.config }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.singleOrNull() ?: return println("no field to type into")
        val current = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + text))
    }

    private fun back() {
        val dialog = dialog
        // Android's back key cancels a dialog only when it is cancelable; here cancel() is called
        // on any showing dialog, so back also dismisses dialogs set not cancelable.
        if (dialog != null) dialog.cancel() else (top as ComponentActivity).onBackPressedDispatcher.onBackPressed()
    }

    private fun shot(file: File) {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
