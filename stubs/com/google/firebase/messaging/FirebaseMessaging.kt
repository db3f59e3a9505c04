// Stand-ins for Firebase Cloud Messaging (a push service; its client works only against Google's
// servers, which no machine here reaches): this install's token, the message, and the service that
// FCM delivers to with action com.google.firebase.MESSAGING_EVENT.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.concurrent.Executors

class FirebaseMessaging private constructor(private val context: Context) {
  /** This install's token, made once and kept. */
  val token: Task<String>
    get() = Task.of {
      val prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
      // The token is 48 random bytes in hex, made on the device and kept in shared preferences,
      // where the real client gets its registration token from FCM's servers.
      prefs.getString("token", null) ?: ByteArray(48).also(SecureRandom()::nextBytes)
        .joinToString("") { "%02x".format(it) }
        .also { prefs.edit().putString("token", it).apply() }
    }

  companion object {
    @JvmStatic
    fun getInstance() = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
  }
}

/** A delivered message; [data] holds its data payload. */
class RemoteMessage(val data: Map<String, String>)

/**
 * A delivery is an intent with the message's data as string extras, or, with action
 * [ACTION_NEW_TOKEN], a new token in extra "token". It is handed on off the main thread.
 */
abstract class FirebaseMessagingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val extras = intent?.extras
    val data = extras?.keySet().orEmpty().mapNotNull { key -> extras?.getString(key)?.let { key to it } }.toMap()
    deliveries.execute {
      if (intent?.action == ACTION_NEW_TOKEN) data["token"]?.let(::onNewToken) else onMessageReceived(RemoteMessage(data))
      stopSelf(startId)
    }
    return START_NOT_STICKY
  }

  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  companion object {
    const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"

    /** The thread that deliveries run on. */
    val deliveries = Executors.newSingleThreadExecutor()
  }
}
