/*
 * Ends the call named by the broadcast's "id" extra after initialising EngcallTelecom with the
 * receiving context; a broadcast without an id does nothing.
 */
package kr.elvonor.engcall.telecom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 통화 알림의 거절/종료 버튼. 울리는 중이면 거절, 그 뒤에는 종료로 끝낸다. */
class EngcallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        EngcallTelecom.init(context)
        val id = intent.getStringExtra("id") ?: return
        EngcallTelecom.end(id, if (EngcallTelecom.phase == "ringing") "decline" else "end")
    }
}
