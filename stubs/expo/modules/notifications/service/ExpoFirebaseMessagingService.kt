// Stand-in for expo-notifications' FCM service (Expo runs on React Native's bridge, which cannot run
// on the JVM): its default handling keeps each delivered message for the JS side's notification
// listeners, which are not here.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * onNewToken stays a no-op, where expo-notifications passes new tokens to its token listeners.
 */
open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    received += message
  }

  companion object {
    /** Messages that took Expo's default handling, oldest first. */
    val received = java.util.concurrent.CopyOnWriteArrayList<RemoteMessage>()
  }
}
