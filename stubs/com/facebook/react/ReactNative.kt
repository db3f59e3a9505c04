// Stand-ins for React Native's application-side API (React Native is an engine: a JS engine and a
// renderer whose native code cannot load on the JVM). They let the app's own code run: the host that
// the application hands out is started by the activity's delegate for its main component.
package com.facebook.react

import android.app.Application
import android.content.Context
import android.os.Bundle

interface ReactApplication {
  val reactHost: ReactHost
}

/** Runs the app's React: [start] begins the main component. */
interface ReactHost {
  fun start(mainComponentName: String)
}

/** A package of native code for React; the autolinked list is [PackageList.packages]. */
interface ReactPackage

/** The React Native packages that autolinking lists; Expo's modules come through Expo's own list. */
class PackageList(application: Application) {
  /**
   * Always empty here; React Native's generated PackageList lists the autolinked packages.
   */
  val packages: List<ReactPackage> = emptyList()
}

object ReactNativeApplicationEntryPoint {
  /** True once the app has loaded React Native. */
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    // Only sets the flag here; React Native's version loads its native libraries.
    loaded = true
  }
}

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  val mainComponentName: String?,
) {
  /** Starts React on the application's host for the main component. */
  open fun onCreate(savedInstanceState: Bundle?) {
    val name = mainComponentName ?: return
    ((activity ?: return).application as ReactApplication).reactHost.start(name)
  }
}
