/*
 * Tracks at most one self-managed incoming call through Android Telecom and reports its progress
 * as events. incoming checks an invitation map, registers it with TelecomManager, arms a
 * main-thread timeout and starts server status polling. answer and connected move phase from
 * ringing to answered to connected, resetting the timeout each time, while end clears all call
 * state, timers, connection, service and notification. State lives in this singleton and
 * SharedPreferences, where event appends to a capped log that drain reads and clears, and emit
 * gets each event live. init must run first because context is lateinit.
 */
package kr.elvonor.engcall.telecom

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import androidx.core.content.ContextCompat

import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

object EngcallTelecom {
    private lateinit var context: Context
    /**
     * Timeouts and poll results run on the main looper, so call state changes happen on that
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var timeout: Runnable? = null
    private var statusPoll: Runnable? = null
    /**
     * A single thread runs status requests one at a time, off the main thread.
     */
    private val network = Executors.newSingleThreadExecutor()
    /**
     * A new handle is built on each access, but the component and id stay the same, so registering
     * and unregistering refer to the same account.
     */
    val handle: PhoneAccountHandle get() = PhoneAccountHandle(ComponentName(context, EngcallConnectionService::class.java), "engcall.ai")
    var connection: Connection? = null
    var current: Map<String, String>? = null
        private set
    /**
     * Holds idle, ringing, answered or connected.
     */
    var phase = "idle"
        private set
    var emit: ((Map<String, Any?>) -> Unit)? = null

    private val prefs get() = context.getSharedPreferences("engcall.telecom", Context.MODE_PRIVATE)
    private val manager get() = context.getSystemService(TelecomManager::class.java)

    fun init(value: Context) { context = value.applicationContext }

    fun enable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        manager.registerPhoneAccount(PhoneAccount.builder(handle, "engcall AI").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
        prefs.edit().putBoolean("enabled", true).apply()
        EngcallPhoneService.channel(context)
    }

    fun disable() {
        // The end event is written to the log and then removed by the edit below, but emit still
        // delivers it.
        current?.get("id")?.let { end(it, "end") }
        prefs.edit().putBoolean("enabled", false).remove("token").remove("events").apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching { manager.unregisterPhoneAccount(handle) }
    }

    fun token(value: String) {
        // An unchanged token is skipped, so no duplicate token event is logged.
        if (prefs.getString("token", "") == value) return
        prefs.edit().putString("token", value).apply()
        main.post { event("token") }
    }

    fun snapshot(): Map<String, Any?> {
        // The id is made on first use and then reused, so the server sees a stable installationId.
        if (!prefs.contains("installationId")) prefs.edit().putString("installationId", UUID.randomUUID().toString()).apply()
        val nm = context.getSystemService(NotificationManager::class.java)
        val notifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
        return mapOf("installationId" to (prefs.getString("installationId", "") ?: ""), "enabled" to prefs.getBoolean("enabled", false), "token" to (prefs.getString("token", "") ?: ""),
            "platform" to "android", "phase" to phase, "call" to (current ?: emptyMap<String, String>()),
            "fullScreenAllowed" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent()), "notificationsAllowed" to notifications)
    }

    fun drain(): List<Map<String, Any?>> {
        val array = JSONArray(prefs.getString("events", "[]"))
        prefs.edit().remove("events").apply()
        return (0 until array.length()).map { index -> array.getJSONObject(index).jsonMap() }
    }

    fun event(type: String, value: Map<String, String> = current ?: emptyMap()) {
        val item = mapOf<String, Any?>("type" to type, "call" to value, "at" to System.currentTimeMillis())
        val array = JSONArray(prefs.getString("events", "[]")); array.put(JSONObject(item))
        // Only the newest 32 entries are kept. For example, 33 entries keep indexes 1 to 32.
        val next = JSONArray(); for (index in maxOf(0, array.length() - 32) until array.length()) next.put(array.get(index))
        prefs.edit().putString("events", next.toString()).apply()
        runCatching { emit?.invoke(item) }
    }

    fun incoming(value: Map<String, String>): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !prefs.getBoolean("enabled", false)) return false
        // The id must parse as a UUID and the nonce must be exactly 64 characters.
        val id = value["id"] ?: return false; if (runCatching { UUID.fromString(id) }.isFailure || value["nonce"]?.length != 64) return false
        val expiresAt = value["expiresAt"]?.toLongOrNull() ?: 0L; val delay = expiresAt - System.currentTimeMillis()
        // The expiry must be 1 ms to 90 s ahead, and that delay becomes the ring timeout. A
        // missing expiresAt gives 0, so the delay is negative and the call is rejected.
        if (delay <= 0 || delay > 90000) return false
        // A repeat of the same id reports success without registering again. A different call
        // while one is active is logged as busy and refused.
        if (current?.get("id") == id) return true; if (current != null) { event("busy", value); return false }
        // The state is set before addNewIncomingCall so that the failure path's end(id, ...) finds
        // the call and resets it.
        current = value; phase = "ringing"
        val extras = Bundle().apply { putString("engcall.id", id) }
        return try {
            manager.addNewIncomingCall(handle, extras); setTimeout(id, delay); event("incoming", value); startStatusChecks(id); true
        } catch (_: Exception) { end(id, "failed"); false }
    }

    // Polls the server every 5 seconds and ends the call once the invitation is gone or claimed elsewhere
    private fun startStatusChecks(id: String) {
        statusPoll?.let(main::removeCallbacks)
        // snapshot makes sure installationId exists before it is read.
        val installationId = snapshot()["installationId"] as String
        val identifier = context.resources.getIdentifier("engcall_server_origin", "string", context.packageName)
        // Without the origin resource there is no polling, and only the timeout ends the call.
        if (identifier == 0) return
        val origin = context.getString(identifier)
        // lateinit lets the runnable refer to itself, both to reschedule and to compare identity.
        lateinit var poll: Runnable
        poll = Runnable {
            // Stops if the call has ended or been replaced since this poll was queued.
            val call = current ?: return@Runnable; if (call["id"] != id) return@Runnable
            network.execute {
                val expired = runCatching {
                    val url = URL("$origin/native/invitation-status"); if (url.protocol != "https") return@runCatching false
                    val request = url.openConnection() as HttpsURLConnection
                    try {
                        request.requestMethod = "POST"; request.connectTimeout = 5000; request.readTimeout = 5000
                        request.instanceFollowRedirects = false; request.doOutput = true; request.setRequestProperty("Content-Type", "application/json")
                        request.outputStream.use { it.write(JSONObject(mapOf("id" to id, "nonce" to call["nonce"], "installationId" to installationId)).toString().toByteArray()) }
                        when (request.responseCode) {
                            // A 404 counts as the invitation being gone.
                            404 -> true
                            200 -> {
                                val result = JSONObject(request.inputStream.bufferedReader().use { it.readText() })
                                val claimedBy = result.optString("claimedBy")
                                val live = result.optString("phase") in listOf("ringing", "answered", "connected")
                                // Ends the call when the phase is not live, or another
                                // installation claimed it. Ringing with an empty claimedBy keeps
                                // polling, as do other status codes and exceptions.
                                !live || claimedBy.isNotEmpty() && claimedBy != installationId
                            }
                            else -> false
                        }
                    } finally {
                        request.disconnect()
                    }
                }.getOrDefault(false)
                // A poll that was superseded drops its result. The next poll starts 5 s after the
                // response, so each cycle also includes the request time.
                main.post { if (current?.get("id") != id || statusPoll !== poll) return@post; if (expired) end(id, "end") else main.postDelayed(poll, 5000) }
            }
        }
        main.post(poll); statusPoll = poll
    }

    /**
     * Only one timeout is pending at a time, and arming a new one cancels the old one.
     */
    private fun setTimeout(id: String, delay: Long) { timeout?.let(main::removeCallbacks); val item = Runnable { end(id, "timeout") }; main.postDelayed(item, delay); timeout = item }

    fun answer(id: String) {
        val call = current ?: return; if (call["id"] != id || phase != "ringing") return
        // An invitation that expired before it was answered ends as a timeout instead.
        if ((call["expiresAt"]?.toLongOrNull() ?: 0L) <= System.currentTimeMillis()) { end(id, "timeout"); return }
        // After answering, the call has 35 s to reach connected.
        phase = "answered"; connection?.setActive(); setTimeout(id, 35000); EngcallPhoneService.update(context, false); event("answer", call)
    }

    /**
     * A connected call is capped at 10 minutes.
     */
    fun connected(id: String) { if (current?.get("id") != id || phase != "answered") return; phase = "connected"; setTimeout(id, 600000) }

    fun end(id: String, reason: String) {
        // Stale ids are ignored, so a late timeout or poll for an old call does nothing.
        val call = current ?: return; if (call["id"] != id) return
        current = null; phase = "idle"; timeout?.let(main::removeCallbacks); timeout = null
        statusPoll?.let(main::removeCallbacks); statusPoll = null
        // decline maps to REJECTED, timeout to MISSED and any other reason to LOCAL.
        connection?.setDisconnected(DisconnectCause(if (reason == "decline") DisconnectCause.REJECTED else if (reason == "timeout") DisconnectCause.MISSED else DisconnectCause.LOCAL))
        connection?.destroy(); connection = null
        context.stopService(Intent(context, EngcallPhoneService::class.java))
        context.getSystemService(NotificationManager::class.java).cancel(EngcallPhoneService.ID)
        // The event uses the call captured before current was cleared.
        event(reason, call)
    }

    fun launchApp() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP); context.startActivity(intent)
    }

    /**
     * Converts nested objects recursively, while arrays stay as JSONArray values.
     */
    private fun JSONObject.jsonMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> val value = get(key); if (value is JSONObject) value.jsonMap() else value }
}
