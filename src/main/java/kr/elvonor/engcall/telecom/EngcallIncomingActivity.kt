/*
 * Shows a full-screen call screen over the lock screen for the call id carried in the intent, and
 * closes itself once EngcallTelecom.current no longer has that id. A runnable on the main looper
 * polls every 300 ms; when EngcallTelecom.phase differs from renderedPhase, render rebuilds the
 * whole view tree. While ringing the screen offers Decline and Answer; in any other phase it
 * offers End and a way to unlock and open the app. Answering goes through accept, either from the
 * button or from an intent with answer=true.
 */
package kr.elvonor.engcall.telecom

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/** 잠금/화면 위 수신 화면. */
class EngcallIncomingActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Empty until handle reads the intent; the polling loop compares it with the current call id.
     */
    private var id = ""
    /**
     * The phase that was last drawn; the polling loop compares it with EngcallTelecom.phase.
     */
    private var renderedPhase = ""

    /**
     * Read on every call, so each render uses the locale in effect at that moment: "ko" gives
     * Korean text, any other language gives English.
     */
    private val korean: Boolean get() = Locale.getDefault().language == "ko"
    private fun text(ko: String, en: String): String = if (korean) ko else en

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        EngcallTelecom.init(this)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions use the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        handle(intent)
        // Starts the polling loop; onDestroy removes it.
        main.post(refresh)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, not the one the activity was started
        // with.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        id = intent.getStringExtra("id") ?: ""
        // A missing extra becomes "", so a stale or id-less intent closes the screen rather than
        // showing another call.
        if (EngcallTelecom.current?.get("id") != id) {
            finish()
            return
        }
        // Lets whoever sends the intent answer without a tap on this screen.
        if (intent.getBooleanExtra("answer", false)) accept()
        render()
    }

    private fun accept() {
        EngcallTelecom.answer(id)
        // On a locked device the screen stays open and redraws for the new phase, because the app
        // cannot be shown until the user unlocks.
        if (getSystemService(KeyguardManager::class.java).isKeyguardLocked) {
            // 잠금 상태에서는 화면을 닫지 않고 통화 상태를 계속 보여 준다.
            EngcallTelecom.launchApp()
            render()
            return
        }
        EngcallTelecom.launchApp()
        finish()
    }

    private val refresh = object : Runnable {
        override fun run() {
            val current = EngcallTelecom.current
            // Returning without posting again ends the loop once the call is gone or has changed.
            if (current?.get("id") != id) {
                finish()
                return
            }
            // The view is rebuilt only on a phase change, for example "ringing" to "connected",
            // not on every tick.
            if (renderedPhase != EngcallTelecom.phase) render()
            main.postDelayed(this, 300)
        }
    }

    /**
     * Converts dp to pixels by truncating; at density 2.75, dp(24) gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun render() {
        val current = EngcallTelecom.current ?: return
        renderedPhase = EngcallTelecom.phase
        val ringing = renderedPhase == "ringing"
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(72), dp(24), dp(56))
            setBackgroundColor(Color.rgb(11, 11, 13))
            fitsSystemWindows = true
        }
        root.addView(TextView(this).apply {
            text = (current["caller"] ?: "engcall").take(40)
            textSize = 36f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
        })
        root.addView(TextView(this).apply {
            text = text(
                if (ringing) "engcall AI 음성 통화" else if (renderedPhase == "connected") "통화 중 · 잠금 해제 후 앱에서 계속" else "통화 연결 중 · 잠금 해제 후 앱에서 계속",
                if (ringing) "engcall AI voice call" else if (renderedPhase == "connected") "In call · unlock to continue in the app" else "Connecting · unlock to continue in the app"
            )
            textSize = 17f; setTextColor(Color.LTGRAY); gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0)
        })
        // A zero-height view with weight 1 takes all the spare height, which pushes the buttons to
        // the bottom.
        root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

        fun button(label: String, color: Int, action: () -> Unit) = Button(this).apply {
            text = label; textSize = 18f; isAllCaps = false; setTextColor(Color.WHITE)
            minHeight = dp(64)
            background = GradientDrawable().apply { setColor(color); cornerRadius = dp(32).toFloat() }
            setOnClickListener { action() }
            // Width 0 with weight 1 makes the buttons share the row equally.
            layoutParams = LinearLayout.LayoutParams(0, dp(72), 1f).apply { setMargins(dp(8), 0, dp(8), 0) }
        }
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(button(text(if (ringing) "거절" else "종료", if (ringing) "Decline" else "End"), Color.rgb(193, 49, 64)) {
            // The end reason comes from the phase at render time: "decline" while ringing, "end"
            // otherwise.
            EngcallTelecom.end(id, if (ringing) "decline" else "end")
            finish()
        })
        if (ringing) actions.addView(button(text("받기", "Answer"), Color.rgb(30, 120, 68)) { accept() })
        root.addView(actions)
        if (!ringing) {
            root.addView(Button(this).apply {
                text = text("앱 열기", "Open app")
                setOnClickListener {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The app is opened and this screen closed only after the user unlocks; if
                        // dismissal fails the screen stays.
                        getSystemService(KeyguardManager::class.java).requestDismissKeyguard(this@EngcallIncomingActivity, object : KeyguardManager.KeyguardDismissCallback() {
                            override fun onDismissSucceeded() { EngcallTelecom.launchApp(); finish() }
                        })
                    } else EngcallTelecom.launchApp()
                }
            })
        }
        // Replaces the previous view tree completely, so render never has to update old views.
        setContentView(root)
    }

    override fun onDestroy() {
        // Stops the polling loop so it cannot run against a destroyed activity.
        main.removeCallbacks(refresh)
        super.onDestroy()
    }
}
