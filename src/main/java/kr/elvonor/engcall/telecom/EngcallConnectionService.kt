/*
 * Builds the self-managed Telecom connection for an incoming call that EngcallTelecom already
 * holds as current, and maps each system call action to an EngcallTelecom answer or end reason. A
 * request is accepted only when its "engcall.id" extra equals the id in EngcallTelecom.current and
 * the device runs Android 8.0 or newer; otherwise a failed connection with cause ERROR is
 * returned. An accepted connection is stored in EngcallTelecom.connection. When Telecom reports
 * that creation failed, the current call is ended with reason "busy".
 */
package kr.elvonor.engcall.telecom

import android.net.Uri
import android.os.Build
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/** Engcall 수신 통화. 확인 불가능한 수신 통화는 만들지도 ringing 하지도 않는다. */
class EngcallConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection {
        // Every entry point in these files calls init before touching EngcallTelecom state.
        EngcallTelecom.init(this)
        val current = EngcallTelecom.current
        val expectedId = request?.extras?.getString("engcall.id")
        // Example: current id "a" with extra "b" gives a failed connection, so nothing rings for a
        // request that does not match.
        if (current == null || current["id"] != expectedId || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        }

        val connection = object : Connection() {
            override fun onShowIncomingCallUi() {
                // Telecom calls this when the self-managed app should show its own incoming-call
                // UI.
                EngcallPhoneService.update(this@EngcallConnectionService, false)
            }

            override fun onAnswer() {
                EngcallTelecom.answer(expectedId!!)
                EngcallTelecom.launchApp()
            }

            // A video answer is handled exactly like a voice answer.
            override fun onAnswer(videoState: Int) = onAnswer()
            override fun onReject() = EngcallTelecom.end(expectedId!!, "decline")
            override fun onDisconnect() = EngcallTelecom.end(expectedId!!, "end")
            override fun onAbort() = EngcallTelecom.end(expectedId!!, "failed")
            // A hold request ends the call with reason "interruption" rather than holding it.
            override fun onHold() = EngcallTelecom.end(expectedId!!, "interruption")
        }.apply {
            // Self-managed means the app draws its own call UI and Telecom only arbitrates audio
            // and call state.
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
            audioModeIsVoip = true
            setAddress(Uri.parse("engcall:${expectedId}"), TelecomManager.PRESENTATION_ALLOWED)
            val caller = current["caller"] ?: "engcall"
            // A 50-character caller name shows only its first 40 characters, followed by " ·
            // engcall AI".
            setCallerDisplayName("${caller.take(40)} · engcall AI", TelecomManager.PRESENTATION_ALLOWED)
            // This puts the new connection into the ringing state before it is returned to
            // Telecom.
            setRinging()
        }
        EngcallTelecom.connection = connection
        return connection
    }

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        EngcallTelecom.current?.get("id")?.let { EngcallTelecom.end(it, "busy") }
    }
}
