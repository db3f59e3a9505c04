// Stand-in for Firebase's app registry (Firebase's client works only against Google's servers):
// no app until initializeApp, as Firebase's own start-up does when a build carries Firebase settings.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
  companion object {
    @Volatile
    private var default: FirebaseApp? = null

    /** The apps of this process, whose application is [context]'s. */
    @JvmStatic
    fun getApps(context: Context): List<FirebaseApp> =
      listOfNotNull(default?.takeIf { it.applicationContext === context.applicationContext })

    @JvmStatic
    fun initializeApp(context: Context): FirebaseApp = synchronized(this) {
      // Always makes an app here; Firebase returns null when the build carries no Firebase
      // settings.
      getApps(context).firstOrNull() ?: FirebaseApp(context.applicationContext).also { default = it }
    }

    @JvmStatic
    fun getInstance(): FirebaseApp = default ?: throw IllegalStateException("Default FirebaseApp is not initialized")
  }
}
