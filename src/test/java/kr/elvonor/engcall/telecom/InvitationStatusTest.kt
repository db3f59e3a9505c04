/*
 * Checks how a ringing call reacts to the app's polls of InvitationServer. The server listens on
 * the port taken from the app's server origin string resource. A fresh server is started before
 * each test and closed after it, so each test sees only its own invitations. Calls ring with 80 s
 * left, so they don't expire during the polls.
 */
package kr.elvonor.engcall.telecom

import android.os.Looper
import kr.elvonor.engcall.R
import kr.elvonor.engcall.app
import kr.elvonor.engcall.eventTypes
import kr.elvonor.engcall.idle
import kr.elvonor.engcall.newCall
import kr.elvonor.engcall.resetCalls
import kr.elvonor.engcall.ring
import kr.elvonor.engcall.server.InvitationServer
import kr.elvonor.engcall.server.InvitationServer.Invitation
import kr.elvonor.engcall.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/** The app's polls of its server (the stand-in, at the origin that the build set) while a call rings. */
@RunWith(RobolectricTestRunner::class)
class InvitationStatusTest {
    private lateinit var server: InvitationServer
    /**
     * Read from EngcallTelecom's state so that an invitation can name this very installation.
     */
    private val installationId get() = EngcallTelecom.snapshot()["installationId"] as String

    @Before
    fun start() {
        resetCalls()
        server = InvitationServer(URL(app.getString(R.string.engcall_server_origin)).port)
    }

    @After
    fun stop() = server.close()

    /** Rings a call whose invitation the server keeps as given. */
    private fun ringInvited(invitation: (nonce: String) -> Invitation): String {
        val call = newCall(expiresIn = 80_000)
        server.put(call.getValue("id"), invitation(call.getValue("nonce")))
        return ring(call)
    }

    /** Lets the next poll run, waits for the server's answer, then for the app to act on it. */
    private fun poll() {
        val answered = server.answered.get()
        // 5 s of looper time is enough for the next poll to fire; the HTTP answer itself takes
        // real time, hence waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { server.answered.get() > answered }
        // Waits in real time until the app has queued work on the main looper after the answer.
        waitFor { !shadowOf(Looper.getMainLooper()).isIdle }
        idle()
    }

    @Test
    fun aLiveInvitationKeepsTheCallAndPollsGoOn() {
        // A ringing invitation and one answered by this installation must both keep the call.
        val cases = listOf<(String) -> Invitation>({ Invitation(it, "ringing") }, { Invitation(it, "answered", installationId) })
        for (invitation in cases) {
            val id = ringInvited(invitation)
            repeat(2) { poll() }
            assertEquals(id, EngcallTelecom.current?.get("id"))
            resetCalls()
        }
    }

    @Test
    fun theServerEndsTheCall() {
        val cases = mapOf<String, (String) -> Invitation>(
            "dropped" to { Invitation(it, "ringing") },
            "not live" to { Invitation(it, "expired") },
            "claimed elsewhere" to { Invitation(it, "connected", "another-installation") },
        )
        for ((case, invitation) in cases) {
            val id = ringInvited(invitation)
            // Removed after ringing, so the poll finds no invitation at all.
            if (case == "dropped") server.remove(id)
            poll()
            assertNull(case, EngcallTelecom.current)
            assertEquals(case, listOf("incoming", "end"), eventTypes())
        }
    }
}
