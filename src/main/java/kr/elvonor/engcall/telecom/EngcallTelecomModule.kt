/*
 * Exposes the EngcallTelecom object and EngcallPhoneService to JavaScript as an Expo module named
 * EngcallTelecom. On creation it initializes EngcallTelecom and installs an emit callback that
 * forwards call events as onCallEvent. On destruction it clears that callback. Every function runs
 * on the main queue and reads shared call state through EngcallTelecom.
 */
package kr.elvonor.engcall.telecom

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class EngcallTelecomModule : Module() {
  /**
   * requireNotNull throws if the React context is gone, so any use of context after teardown
   * fails.
   */
  private val context get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("EngcallTelecom")
    Events("onCallEvent")
    OnCreate {
      EngcallTelecom.init(context)
      // Only "type" and the nested call map's "id" are forwarded. If "call" is missing or not a
      // map, callId is null.
      EngcallTelecom.emit = { sendEvent("onCallEvent", mapOf("name" to it["type"], "callId" to (it["call"] as? Map<*, *>)?.get("id"))) }
    }
    OnDestroy { EngcallTelecom.emit = null }

    AsyncFunction("configure") { enabled: Boolean, promise: Promise ->
      EngcallTelecom.init(context)
      if (!enabled) {
        EngcallTelecom.disable()
        // The disable path resolves with the current snapshot and skips the version and Firebase
        // checks.
        promise.resolve(EngcallTelecom.snapshot())
        return@AsyncFunction
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        promise.reject("UNSUPPORTED", "System calls require Android 8 or later", null)
        return@AsyncFunction
      }
      if (FirebaseApp.getApps(context).isEmpty()) {
        promise.reject("NOT_CONFIGURED", "Remote calls are not configured", null)
        return@AsyncFunction
      }
      try {
        EngcallTelecom.enable()
        // The promise is settled later, inside this listener. The listener is attached only after
        // enable() returns without throwing.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
          if (task.isSuccessful) {
            promise.resolve(mapOf("enabled" to true, "available" to true, "token" to task.result))
          } else {
            promise.reject("TOKEN", "Could not read the remote call token", task.exception)
          }
        }
      } catch (error: Exception) {
        promise.reject("REGISTER_CALLS", "Could not register system calling", error)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getState") {
      EngcallTelecom.snapshot()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("drainEvents") {
      EngcallTelecom.drain()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("endCall") { id: String ->
      val current = EngcallTelecom.current?.get("id") ?: return@AsyncFunction
      if (current == id) EngcallTelecom.end(id, "end")
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("markConnected") { id: String ->
      val current = EngcallTelecom.current?.get("id") ?: return@AsyncFunction
      if (current == id) EngcallTelecom.connected(id)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("activateAudio") { id: String ->
      val current = EngcallTelecom.current?.get("id")
      if (current != id || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        // Expo turns this exception into a rejected promise, and the phone service is not updated.
        throw IllegalStateException("Microphone unavailable")
      }
      EngcallPhoneService.update(context, true)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("reportIncoming") { call: Map<String, String> ->
      EngcallTelecom.incoming(call)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("openFullScreenSettings") {
      // Below Android 14 this does nothing and still resolves.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // NEW_TASK is required because the activity is started from a non-Activity context.
        context.startActivity(Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    }.runOnQueue(Queues.MAIN)
  }

}
