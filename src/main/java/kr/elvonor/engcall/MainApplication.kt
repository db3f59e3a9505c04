/*
 * Starts React Native and Expo when the process starts: it sets the release level, loads React
 * Native, then notifies Expo lifecycle listeners, in that order. Configuration changes are
 * forwarded to Expo in the same way. The React host is built lazily from the autolinked package
 * list.
 */
package kr.elvonor.engcall

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {
  /**
   * Lazy, so the host is built on first access rather than at construction, when
   * applicationContext is not yet attached.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE", which valueOf maps to ReleaseLevel.STABLE; a name with
    // no matching constant throws IllegalArgumentException and also falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level is assigned before loadReactNative so that it is already set when loading
    // runs.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
