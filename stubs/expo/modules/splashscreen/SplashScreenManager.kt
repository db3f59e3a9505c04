// Stand-in for Expo's splash screen (it is drawn by Expo on React Native, which cannot run on the JVM):
// it keeps the activity whose splash screen shows until the JS side hides it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  /**
   * This only stores the activity, and no splash screen is shown.
   */
  fun registerOnActivity(activity: Activity) { this.activity = activity }
}
