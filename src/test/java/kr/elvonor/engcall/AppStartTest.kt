/*
 * Starts the app under Robolectric the way a launch does and checks what comes up: the application
 * class, React loaded, Expo's lifecycle dispatcher holding the application, the launcher activity,
 * the main component name and the single Expo module. The startup test prints the same facts so a
 * run shows them. A second test checks how MainActivity handles Back at API 30 and at the SDK
 * level Robolectric runs.
 */
package kr.elvonor.engcall

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import kr.elvonor.engcall.telecom.EngcallTelecom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app as its host starts it; also the README's start command, which prints what came up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithReactAndTheExpoModule() {
        // Cleared first, so the final assertion proves that this start set emit, not an earlier
        // test.
        EngcallTelecom.emit = null
        val host = startApp()
        val activity = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className
        println("application: ${app.javaClass.name}, release level ${DefaultNewArchitectureEntryPoint.releaseLevel}")
        println("launcher activity: $activity")
        println("React main component: ${host.mainComponentName}")
        println("Expo modules: ${host.modules.keys}")

        assertTrue(app is MainApplication)
        assertTrue(ReactNativeApplicationEntryPoint.loaded)
        assertEquals(app, ApplicationLifecycleDispatcher.application)
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        assertEquals(MainActivity::class.java.name, activity)
        assertEquals("main", host.mainComponentName)
        assertEquals(setOf("EngcallTelecom"), host.modules.keys)
        assertNotNull("the module's OnCreate ran", EngcallTelecom.emit)
    }

    @Test
    fun backMovesTheTaskBackUpToApi30AndFinishesLater() {
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        later.onBackPressed()
        assertTrue(later.isFinishing)

        val api30 = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // SDK_INT reads 30 only while Back is handled; the activity itself was built at the
        // configured SDK level.
        atApi(30) { api30.onBackPressed() }
        assertFalse(api30.isFinishing)
    }
}
