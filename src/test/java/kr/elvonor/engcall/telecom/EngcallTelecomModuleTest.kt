/*
 * Drives the EngcallTelecom Expo module the way JavaScript does. Each js call goes through the
 * host by module and function name, and its outcome is collected in an Answer. The helper then
 * idles the main looper, so any work the call posted has run before the test checks it. Before
 * each test, calls are reset, the app is started, and a listener records every onCallEvent body
 * that the module sends to JS.
 */
package kr.elvonor.engcall.telecom

import android.Manifest
import android.app.NotificationManager
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
import android.provider.Settings
import android.telecom.TelecomManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import kr.elvonor.engcall.app
import kr.elvonor.engcall.idle
import kr.elvonor.engcall.newCall
import kr.elvonor.engcall.resetCalls
import kr.elvonor.engcall.ring
import kr.elvonor.engcall.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module's functions, called as the JS side calls them: by name through the app's Expo host. */
@RunWith(RobolectricTestRunner::class)
class EngcallTelecomModuleTest {
    private lateinit var host: ExpoReactHost
    private val jsEvents = mutableListOf<Map<String, Any?>>()

    /**
     * A Promise that keeps only the resolved value or the rejection code; the message and cause
     * are dropped, so tests compare codes such as NOT_CONFIGURED.
     */
    private class Answer : Promise {
        var value: Any? = null
        var error: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String?, cause: Throwable?) { error = code }
    }

    private fun js(function: String, vararg args: Any?) =
        Answer().also { host.call("EngcallTelecom", function, args.toList(), it); idle() }

    @Suppress("UNCHECKED_CAST")
    private fun state() = js("getState").value as Map<String, Any?>

    @Before
    fun start() {
        resetCalls()
        host = startApp()
        // Added after startApp so that the host exists; only onCallEvent events from this module
        // are kept.
        host.addListener { module, event, body -> if (module == "EngcallTelecom" && event == "onCallEvent") jsEvents += body }
    }

    @Test
    fun configureNeedsFirebaseThenEnablesCalls() {
        // With no FirebaseApp yet, configure(true) is expected to reject rather than enable calls.
        assertEquals("NOT_CONFIGURED", js("configure", true).error)

        FirebaseApp.initializeApp(app)
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(mapOf("enabled" to true, "available" to true, "token" to token), js("configure", true).value)
        val telecom = app.getSystemService(TelecomManager::class.java)
        assertTrue(shadowOf(telecom).selfManagedPhoneAccounts.contains(EngcallTelecom.handle))
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("engcall-native-calls") != null)
        assertEquals(true, state()["enabled"])
    }

    @Test
    fun configureFalseEndsTheCallAndDropsEverything() {
        ring()
        // A call is ringing and a token is set, so configure(false) has both to drop; idle first
        // runs any main-looper work the token caused.
        EngcallTelecom.token("token-1")
        idle()
        val result = js("configure", false).value as Map<*, *>
        assertEquals(false, result["enabled"])
        // Disabling is expected to clear the token to an empty string and to leave no phone
        // account registered with Telecom.
        assertEquals("", result["token"])
        assertEquals("idle", result["phase"])
        assertEquals(emptyList<Any>(), js("drainEvents").value)
        assertTrue(shadowOf(app.getSystemService(TelecomManager::class.java)).selfManagedPhoneAccounts.isEmpty())
    }

    @Test
    fun getStateKeepsTheInstallationId() {
        val first = state()
        // 36 characters is the length of a UUID in text form.
        assertEquals(36, (first["installationId"] as String).length)
        assertEquals(first["installationId"], state()["installationId"])
        assertEquals("android", first["platform"])
        assertEquals("idle", first["phase"])
        assertEquals(false, first["enabled"])
    }

    @Test
    fun reportIncomingRingsOnlyAValidCall() {
        EngcallTelecom.enable()
        // Calls are enabled first, so this refusal can only come from the call's fields, here the
        // too-short nonce.
        assertEquals(false, js("reportIncoming", newCall() + ("nonce" to "short")).value)
        assertNull(EngcallTelecom.current)
        val call = newCall()
        assertEquals(true, js("reportIncoming", call).value)
        assertEquals("ringing", EngcallTelecom.phase)
        assertEquals(call, state()["call"])
    }

    @Test
    fun drainEventsHandsOutTheNewest32Once() {
        // 33 events, e0 to e32: the drain is expected to hand out e1 to e32, the newest 32,
        // dropping e0; the second drain then gets nothing.
        repeat(33) { EngcallTelecom.event("e$it", emptyMap()) }
        @Suppress("UNCHECKED_CAST")
        val events = js("drainEvents").value as List<Map<String, Any?>>
        assertEquals((1..32).map { "e$it" }, events.map { it["type"] })
        assertEquals(emptyList<Any>(), js("drainEvents").value)
    }

    @Test
    fun endCallEndsOnlyTheCurrentCall() {
        val id = ring()
        // An id other than the ringing one, which ring makes random, so only the current-call
        // check can keep the call alive.
        js("endCall", "00000000-0000-0000-0000-000000000000")
        assertEquals(id, EngcallTelecom.current?.get("id"))
        js("endCall", id)
        assertNull(EngcallTelecom.current)
        // every call event reaches the JS side's onCallEvent listener
        assertEquals(listOf("incoming", "end").map { mapOf("name" to it, "callId" to id) }, jsEvents)
    }

    @Test
    fun markConnectedOnlyAfterTheAnswer() {
        val id = ring()
        js("markConnected", id)
        assertEquals("ringing", EngcallTelecom.phase)
        EngcallTelecom.answer(id)
        js("markConnected", id)
        assertEquals("connected", EngcallTelecom.phase)
    }

    @Test
    fun activateAudioNeedsTheMicrophoneAndTheCurrentCall() {
        val id = ring()
        // The checks run in this order so that each rejection has a single cause: first the
        // missing microphone permission, then, with permission granted, an id that is not current.
        assertEquals("ERR_FUNCTION_CALL", js("activateAudio", id).error)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("ERR_FUNCTION_CALL", js("activateAudio", "stale").error)
        assertNull(js("activateAudio", id).error)
        val started = shadowOf(app).nextStartedService
        assertEquals(EngcallPhoneService::class.java.name, started.component?.className)
        // Robolectric only records the start request, so the intent is replayed into a service
        // instance; its type must cover both phone call and microphone.
        val service = Robolectric.buildService(EngcallPhoneService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(FOREGROUND_SERVICE_TYPE_PHONE_CALL or FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    }

    @Test
    fun openFullScreenSettingsOpensTheAppsScreen() {
        js("openFullScreenSettings")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, intent.action)
        // The package: URI names this app, so Settings opens the page for this app alone.
        assertEquals("package:${app.packageName}", intent.dataString)
    }
}
