/*
 * Shared helpers for the Robolectric tests: reaching the application, running the main looper,
 * launching the app, and building, ringing and resetting calls on the process-wide EngcallTelecom
 * object. Each test calls resetCalls first, because that object keeps its call and its event queue
 * from one test to the next. By default newCall gives a call that expires a minute after it is
 * built.
 */
package kr.elvonor.engcall

import android.app.Application
import android.os.Build
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import kr.elvonor.engcall.telecom.EngcallTelecom
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.UUID

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Launches the launcher activity as the home screen does; React is then up on the app's host. */
fun startApp(): ExpoReactHost {
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    return (app as ReactApplication).reactHost as ExpoReactHost
}

/** EngcallTelecom is one object for the whole test run: each test starts with no call and no events. */
fun resetCalls() {
    EngcallTelecom.init(app)
    // The call is ended before emit is dropped and the queue drained, so the drain also clears the
    // event that this end produces.
    EngcallTelecom.current?.get("id")?.let { EngcallTelecom.end(it, "end") }
    EngcallTelecom.emit = null
    EngcallTelecom.drain()
}

fun newCall(expiresIn: Long = 60_000, caller: String = "Mina") = mapOf(
    "id" to UUID.randomUUID().toString(), "nonce" to "n".repeat(64), "caller" to caller,
    "expiresAt" to (System.currentTimeMillis() + expiresIn).toString(),
)

/** Rings a call with calls enabled, as a push message does; returns its id. */
fun ring(call: Map<String, String> = newCall()): String {
    EngcallTelecom.enable()
    check(EngcallTelecom.incoming(call))
    return call.getValue("id")
}

fun eventTypes() = EngcallTelecom.drain().map { it["type"] }

/** Waits up to 10 s of real time; the clock that Robolectric runs is not real. */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) { if (condition()) return; Thread.sleep(10) }
    throw AssertionError("timed out")
}

/** Runs [block] as on Android [level]; Robolectric itself runs the SDK of robolectric.properties. */
fun <T> atApi(level: Int, block: () -> T): T {
    val sdk = Build.VERSION.SDK_INT
    // Reflection is needed because SDK_INT is final. The finally block restores the level even
    // when block throws, so later tests see the real value.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    try {
        return block()
    } finally {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
}
