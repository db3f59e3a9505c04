package kr.elvonor.engcall.telecom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

class EngcallPhoneService : Service() {
  private var microphone = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    EngcallTelecom.init(this)
    // With no current call there is nothing to show, so the service stops and is not restarted.
    val current = EngcallTelecom.current ?: run {
      stopSelf()
      return START_NOT_STICKY
    }
    // Once true, the microphone flag stays true for the service's lifetime, so a later start
    // without the extra keeps the microphone foreground type.
    microphone = microphone || intent?.getBooleanExtra(EXTRA_MICROPHONE, false) == true
    val id = current["id"] ?: return START_NOT_STICKY
    val ringing = EngcallTelecom.phase == "ringing"
    val caller = current["caller"] ?: "engcall"
    val person = Person.Builder()
      .setName("${caller.take(40)} · engcall AI")
      .setImportant(true)
      .build()
    val decline =
      PendingIntent.getBroadcast(
        this,
        id.hashCode(),
        Intent(this, EngcallActionReceiver::class.java).putExtra("id", id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    // Answer and open target the same activity and differ only in extras, which do not count
    // toward PendingIntent equality. The distinct request codes (hash, +1, +2) keep
    // FLAG_UPDATE_CURRENT from merging them.
    val answer =
      PendingIntent.getActivity(
        this,
        id.hashCode() + 1,
        Intent(this, EngcallIncomingActivity::class.java)
          .putExtra("id", id).putExtra("answer", true),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val open =
      PendingIntent.getActivity(
        this,
        id.hashCode() + 2,
        Intent(this, EngcallIncomingActivity::class.java).putExtra("id", id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val builder =
      NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(person.name)
        .setContentText(if (ringing) "Incoming AI call" else "AI call in progress")
        .setCategory(Notification.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(open)
        .setStyle(
          if (ringing) {
            NotificationCompat.CallStyle.forIncomingCall(person, decline, answer)
          } else {
            NotificationCompat.CallStyle.forOngoingCall(person, decline)
          },
        )
    // The full-screen intent is used only while ringing. From API 34 it also requires the
    // user-granted full-screen permission.
    if (
      ringing && (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
          getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        )
    ) builder.setFullScreenIntent(open, true)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The phone-call type is always declared. The microphone type is added only after some
        // start requested it.
        startForeground(
          ID,
          builder.build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            or if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
        )
      } else {
        startForeground(ID, builder.build())
      }
    } catch (_: Exception) {
      // If promotion to foreground throws, the call is ended as failed rather than left without a
      // service.
      EngcallTelecom.end(id, "failed")
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Removing the task ends the active call.
    EngcallTelecom.current?.get("id")?.let { EngcallTelecom.end(it, "end") }
    super.onTaskRemoved(rootIntent)
  }

  companion object {
    const val ID = 7294
    private const val CHANNEL = "engcall-native-calls"
    private const val EXTRA_MICROPHONE = "microphone"

    fun channel(context: Context) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val channel =
        NotificationChannel(CHANNEL, "engcall calls", NotificationManager.IMPORTANCE_HIGH)
          .apply {
            description = "Incoming AI voice calls"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          }
      context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(channel)
    }

    fun update(context: Context, microphone: Boolean) {
      // The channel must exist before the notification is posted on API 26+.
      channel(context)
      try {
        val intent = Intent(context, EngcallPhoneService::class.java)
          .putExtra(EXTRA_MICROPHONE, microphone)
        ContextCompat.startForegroundService(context, intent)
      } catch (_: Exception) {
        // startForegroundService can throw; the call is then ended as failed.
        EngcallTelecom.current?.get("id")?.let { EngcallTelecom.end(it, "failed") }
      }
    }
  }
}
