/*
 * Follows an incoming call end to end. A push is delivered to EngcallMessagingService, and
 * EngcallTelecom rings it through the shadow TelecomManager. The tests then let Telecom create the
 * Connection, run the call notification's foreground service, and drive EngcallIncomingActivity by
 * its visible texts and buttons. Every test starts from resetCalls and checks outcomes through
 * EngcallTelecom's phase, its current call and the event types drained from it. Time-based endings
 * are reached by moving the main looper's clock forward with idleFor, not by waiting in real time.
 */
package kr.elvonor.engcall.telecom

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessagingService
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import kr.elvonor.engcall.MainActivity
import kr.elvonor.engcall.app
import kr.elvonor.engcall.atApi
import kr.elvonor.engcall.eventTypes
import kr.elvonor.engcall.idle
import kr.elvonor.engcall.newCall
import kr.elvonor.engcall.resetCalls
import kr.elvonor.engcall.ring
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** A call from its push message through Telecom, the call notification and the lock-screen screen. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Before
    fun reset() = resetCalls()

    /** Delivers an FCM message to the app's messaging service as FCM does, and waits for its handling. */
    private fun deliver(intent: Intent) {
        intent.setClass(app, EngcallMessagingService::class.java)
        Robolectric.buildService(EngcallMessagingService::class.java, intent).create().startCommand(0, 1)
        // Waiting on an empty task means the work queued on deliveries before it has been reached;
        // idle then runs what that work posted to the main thread.
        FirebaseMessagingService.deliveries.submit {}.get()
        idle()
    }

    private fun push(data: Map<String, String>) =
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (key, value) -> putExtra(key, value) } })

    /** Telecom lets the last incoming call through; the ConnectionService makes its Connection. */
    private fun connect(): Connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!

    /** Runs the call notification's service as Android runs the app's start request. */
    private fun phoneService(): EngcallPhoneService {
        // Start requests are read until none is left, and the last one for EngcallPhoneService is
        // kept; last throws if no such start was requested.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == EngcallPhoneService::class.java.name }
        return Robolectric.buildService(EngcallPhoneService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun pushRingsACallOnceAndOtherMessagesGoToExpo() {
        EngcallTelecom.enable()
        // The kind engcall.call marks a call push. The same map is pushed again to check that it
        // rings only once. Then a second call arrives while the first still rings and is expected
        // to give busy.
        val call = newCall() + ("kind" to "engcall.call")
        push(call)
        assertEquals("ringing", EngcallTelecom.phase)
        assertEquals(call["id"], telecom.lastIncomingCall.extras.getString("engcall.id"))
        push(call)
        assertEquals(1, telecom.allIncomingCalls.size)
        push(newCall() + ("kind" to "engcall.call"))
        assertEquals(listOf("incoming", "busy"), eventTypes())

        // Cleared so that single() sees only this message.
        ExpoFirebaseMessagingService.received.clear()
        push(mapOf("kind" to "news", "title" to "Hello"))
        assertEquals("Hello", ExpoFirebaseMessagingService.received.single().data["title"])
        assertEquals(1, telecom.allIncomingCalls.size)
    }

    @Test
    fun aNewTokenIsOneTokenEvent() {
        val token = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-1")
        deliver(token)
        // The same token delivered twice must give a single token event.
        deliver(token)
        assertEquals(listOf("token"), eventTypes())
        assertEquals("fcm-1", EngcallTelecom.snapshot()["token"])
    }

    @Test
    fun telecomConnectionRingsAndAnswerOpensTheApp() {
        // A 50-character caller: the Connection is expected to show only its first 40 characters,
        // followed by " · engcall AI".
        val id = ring(newCall(caller = "A".repeat(50)))
        val connection = connect()
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals(Uri.parse("engcall:$id"), connection.address)
        assertEquals("A".repeat(40) + " · engcall AI", connection.callerDisplayName)
        assertSame(connection, EngcallTelecom.connection)

        connection.onAnswer()
        assertEquals("answered", EngcallTelecom.phase)
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun telecomEndsMapToReasons() {
        val ends = mapOf<String, (Connection) -> Unit>(
            "decline" to { it.onReject() }, "end" to { it.onDisconnect() },
            "failed" to { it.onAbort() }, "interruption" to { it.onHold() },
        )
        // Each pass rings a new call and drains the queue through eventTypes, so the Connection
        // and the events checked belong to that pass alone.
        for ((reason, end) in ends) {
            ring()
            val connection = connect()
            end(connection)
            assertNull(EngcallTelecom.current)
            assertEquals(Connection.STATE_DISCONNECTED, connection.state)
            assertEquals(listOf("incoming", reason), eventTypes())
        }
    }

    @Test
    fun telecomRefusesAStaleCallAndAFailedCreationIsBusy() {
        ring()
        // The first call's Telecom request is kept, then the calls are reset and a second call
        // rings, so allowing the old request meets a call that is no longer current.
        val stale = telecom.lastIncomingCall
        resetCalls()
        ring()
        assertEquals(DisconnectCause.ERROR, telecom.allowIncomingCall(stale)!!.disconnectCause.code)
        assertEquals("ringing", EngcallTelecom.phase)

        // Telecom failing to create the Connection for the current call ends that call as busy.
        telecom.denyIncomingCall(telecom.lastIncomingCall)
        assertNull(EngcallTelecom.current)
        assertEquals("busy", eventTypes().last())
    }

    @Test
    fun callNotificationRingsThenGoesOnAndItsButtonsEndTheCall() {
        ring()
        // The test expects this to request the phone service's start, which phoneService then
        // runs.
        connect().onShowIncomingCallUi()
        // Robolectric grants no full-screen intents from API 34, where the user allows them.
        var notification = atApi(33) { shadowOf(phoneService()).lastForegroundNotification }
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, notification.extras.getInt(Notification.EXTRA_CALL_TYPE))
        assertNotNull(notification.fullScreenIntent)
        @Suppress("DEPRECATION")
        val answer = notification.extras.getParcelable<PendingIntent>(Notification.EXTRA_ANSWER_INTENT)!!
        // The Answer action carries answer=true, the same extra the screen helper gives
        // EngcallIncomingActivity so that it opens already answering.
        assertTrue(shadowOf(answer).savedIntent.getBooleanExtra("answer", false))
        @Suppress("DEPRECATION")
        val decline = notification.extras.getParcelable<PendingIntent>(Notification.EXTRA_DECLINE_INTENT)!!
        decline.send()
        // idle lets the sent intent be handled. The call was still ringing, so the expected reason
        // is decline, not end.
        idle()
        assertEquals(listOf("incoming", "decline"), eventTypes())

        val next = ring()
        EngcallTelecom.answer(next)
        // Not wrapped in atApi(33): once the call is answered, the notification must have no
        // full-screen intent whatever the level allows.
        notification = shadowOf(phoneService()).lastForegroundNotification
        assertEquals(Notification.CallStyle.CALL_TYPE_ONGOING, notification.extras.getInt(Notification.EXTRA_CALL_TYPE))
        assertNull(notification.fullScreenIntent)
        @Suppress("DEPRECATION")
        notification.extras.getParcelable<PendingIntent>(Notification.EXTRA_HANG_UP_INTENT)!!.send()
        idle()
        assertEquals(listOf("incoming", "answer", "end"), eventTypes())
    }

    @Test
    fun removingTheTaskEndsTheCall() {
        ring()
        connect().onShowIncomingCallUi()
        phoneService().onTaskRemoved(null)
        assertEquals(listOf("incoming", "end"), eventTypes())
    }

    private fun screen(id: String, answer: Boolean = false) = Robolectric.buildActivity(
        EngcallIncomingActivity::class.java,
        Intent(app, EngcallIncomingActivity::class.java).putExtra("id", id).putExtra("answer", answer),
    ).setup().get()

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    private fun EngcallIncomingActivity.texts() = findViewById<View>(android.R.id.content)!!.all().filterIsInstance<TextView>().map { it.text.toString() }

    private fun EngcallIncomingActivity.tap(label: String) =
        findViewById<View>(android.R.id.content)!!.all().filterIsInstance<Button>().first { it.text == label }.performClick()

    @Test
    fun lockScreenShowsTheCallAndAnswers() {
        val id = ring(newCall(caller = "Mina"))
        val ringing = screen(id)
        assertEquals(listOf("Mina", "engcall AI voice call", "Decline", "Answer"), ringing.texts())
        ringing.tap("Answer")
        assertEquals("answered", EngcallTelecom.phase)
        assertTrue(ringing.isFinishing)

        // The Korean default locale makes the screen's labels Korean. The finally block sets
        // English back so later tests' English labels still match.
        Locale.setDefault(Locale.KOREAN)
        try {
            resetCalls()
            // With the keyguard locked and answer=true, the call is answered at once, and the
            // screen offers ending the call or opening the app instead of Decline and Answer.
            shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
            val locked = screen(ring(), answer = true)
            assertEquals("answered", EngcallTelecom.phase)
            assertEquals(listOf("Mina", "통화 연결 중 · 잠금 해제 후 앱에서 계속", "종료", "앱 열기"), locked.texts())
            locked.tap("종료")
            assertEquals("end", eventTypes().last())
            assertTrue(locked.isFinishing)
        } finally {
            Locale.setDefault(Locale.ENGLISH)
        }
    }

    @Test
    fun lockScreenDeclinesAndClosesForAStaleOrEndedCall() {
        val id = ring()
        screen(id).tap("Decline")
        assertEquals("decline", eventTypes().last())
        assertTrue(screen(id).isFinishing)

        val next = ring()
        val open = screen(next)
        EngcallTelecom.end(next, "end")
        // 300 ms of looper time lets the open screen see that the call has ended and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(open.isFinishing)
    }

    @Test
    fun unansweredAndUnconnectedCallsTimeOutAndConnectedOnesAreCapped() {
        ring(newCall(expiresIn = 30_000))
        // With expiresIn at 30 s, 30 s of looper time is expected to end the unanswered call with
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("incoming", "timeout"), eventTypes())

        val answered = ring()
        EngcallTelecom.answer(answered)
        // A call that was answered but never connected is expected to time out within 35 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertEquals(listOf("incoming", "answer", "timeout"), eventTypes())

        val connected = ring()
        EngcallTelecom.answer(connected)
        EngcallTelecom.connected(connected)
        // A connected call still holds at 599 s and times out by 600 s, as the next second shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599))
        assertEquals("connected", EngcallTelecom.phase)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("incoming", "answer", "timeout"), eventTypes())
    }
}
