/*
 * Receives FCM messages and token updates. Only data messages whose kind is "engcall.call" reach
 * EngcallTelecom.incoming; all others go to the Expo handler unchanged. New tokens go to both the
 * Expo parent and EngcallTelecom.token.
 */
package kr.elvonor.engcall.telecom

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/** 표준 FCM 데이터 수신/토큰 갱신 진입점. 비공식 Google private API를 사용하지 않는다. */
class EngcallMessagingService : ExpoFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] != "engcall.call") {
            super.onMessageReceived(message)
            return
        }
        EngcallTelecom.init(this)
        // FCM delivers messages on a background thread, so the call is handed to the main looper.
        Handler(Looper.getMainLooper()).post { EngcallTelecom.incoming(message.data) }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        EngcallTelecom.init(this)
        EngcallTelecom.token(token)
    }
}
