/*
 * Gives every UI test a shared base: one backend server for the whole JVM, and a rule chain that
 * resets VPN state and the offered release before MainActivity launches. It also has helpers that
 * find nodes by text, tap them, sign in and step through VPN consent and the service start.
 * waitFor and idle let work that the app posts from other threads, or with delays, finish before a
 * test asserts.
 */
package com.prideno.vpnlite

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prideno.vpnlite.data.AppContainer
import com.prideno.vpnlite.feature.main.MainViewModel
import com.prideno.vpnlite.model.VpnConnectionState
import com.prideno.vpnlite.vpn.ElyVpnLiteService
import com.prideno.vpnlite.vpn.VpnPermissionActivity
import com.prideno.vpnlite.vpn.VpnRuntimeStateStore
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.backend.VpnliteBackendStub

/** One replacement backend for the test JVM; the app is pointed at it before it starts. */
object TestBackend {
    /**
     * The server starts once, on first access, and the system properties are set in the same
     * initializer. Every later read returns that running instance with its URL already published.
     */
    val server: VpnliteBackendStub by lazy {
        VpnliteBackendStub().start().also {
            System.setProperty("vpnlite.backend.url", it.url)
            System.setProperty("vpnlite.telemetry.url", "${it.url}/logs")
        }
    }
}

/** Launches MainActivity as the app starts, with the real ElyVpnLiteApp and AppContainer. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAppAtBackend() {
            // Touching the property runs the lazy initializer before any test in the class
            // launches the activity.
            TestBackend.server
        }
    }

    val backend get() = TestBackend.server
    val app: ElyVpnLiteApp get() = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container

    /** Runs before the activity starts. */
    open fun beforeLaunch() = Unit

    /** Effects are dispatched through the main looper as on Android, not run in place. */
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /**
     * The outer rule wraps the compose rule, so the reset below runs before the activity launches,
     * and beforeLaunch can still change stored state the app reads at start.
     */
    @get:Rule
    val launch: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The runtime state store is reached statically rather than through the container,
                // so it is reset by hand before each launch.
                VpnRuntimeStateStore.setState(VpnConnectionState.DISCONNECTED)
                // Version code 1 is the default release. anEqualReleaseGivesNoDialog treats it as
                // the same as the app, so a test gets an update dialog only by raising it.
                backend.release = VpnliteBackendStub.Release(1, "1.1.1", "")
                beforeLaunch()
                base.evaluate()
            }
        }
    }).around(compose)

    /** Runs the main looper and Compose, with what the app posts from other threads, until [done]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass first idles Compose and the main looper, so posted work can land before
            // done is checked. The deadline is wall-clock time, and the sleep gives other threads
            // room between passes.
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lets [duration] of the app's time pass, a tenth of a second at a time. */
    fun idle(duration: Duration) = repeat((duration.toMillis() / 100).toInt()) {
        // Advances the paused main looper's clock by 100 ms so delayed posts fire. The step count
        // uses integer division: 1,050 ms gives 10 steps, and anything under 100 ms gives none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.waitForIdle()
    }

    /**
     * Matches by substring and takes the first match, so a short label such as a price prefix
     * selects the first node that contains it.
     */
    fun node(text: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text, substring = true)).onFirst()

    fun shows(text: String): Boolean =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String) = waitFor { shows(text) }

    fun tap(text: String) {
        node(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The round connect button. */
    fun tapEly() {
        compose.onNode(hasText("Ely") and hasClickAction()).performClick()
    }

    fun openAccount() {
        // Clicks the first clickable node that is not the connect button, which these tests use as
        // the account entry, then waits for the account title.
        compose.onAllNodes(hasClickAction() and !hasText("Ely")).onFirst().performClick()
        waitForText("Аккаунт")
    }

    fun signIn(email: String) {
        openAccount()
        compose.onNode(hasSetTextAction()).performTextInput(email)
        tap("Продолжить")
        waitForText("Аккаунт привязан: $email")
    }

    fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Removes the recorded intent as it returns it, so each intent is seen once, and null comes
     * back when none is left.
     */
    fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity

    val viewModel: MainViewModel
        get() = MainActivity::class.java.getDeclaredField("mainViewModel")
            .apply { isAccessible = true }.get(compose.activity) as MainViewModel

    /** Does what Android does once the app asks for the VPN: the consent granted, the service run. */
    fun grantConsentAndRunService(): ServiceController<ElyVpnLiteService> {
        val permission = nextStartedActivity()!!
        assertEquals(VpnPermissionActivity::class.java.name, permission.component!!.className)
        val activity = Robolectric.buildActivity(VpnPermissionActivity::class.java, permission).setup().get()
        shadowOf(activity).receiveResult(nextStartedActivity()!!, Activity.RESULT_OK, null)
        // The granted result is expected to start the service with ACTION_START. startCommand(0,
        // 1) runs it with start id 1, and VpnConnectTest sends its stop with id 2.
        val start = shadowOf(app).nextStartedService!!
        assertEquals(ElyVpnLiteService.ACTION_START, start.action)
        return Robolectric.buildService(ElyVpnLiteService::class.java, start).create().startCommand(0, 1)
    }
}
