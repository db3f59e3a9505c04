// Stand-ins for Expo's host side (Expo runs on React Native's bridge, which cannot run on the JVM):
// the React host that runs the autolinked Expo modules for the JS side, the lifecycle dispatcher and
// the activity delegate wrapper. Here a caller such as a test stands in for the JS side.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

/** The list of Expo modules that autolinking generates from the app's dependencies. */
object ExpoModulesPackageList {
  /**
   * The list is fixed to one module here, where autolinking generates it at build time.
   */
  fun getModulesList(): List<Class<out Module>> = listOf(kr.elvonor.engcall.telecom.EngcallTelecomModule::class.java)
}

object ExpoReactHostFactory {
  /**
   * The package list is only kept, and no JS bundle is loaded, unlike Expo's host.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ExpoReactHost(context, packageList)
}

/** Creates each listed module with the application context, and runs them once React starts. */
class ExpoReactHost(context: Context, val packages: List<ReactPackage>) : ReactHost {
  private val main = Handler(Looper.getMainLooper())
  private val listeners = mutableListOf<(module: String, event: String, body: Map<String, Any?>) -> Unit>()
  /** Each module's definition by its name. */
  val modules: Map<String, ModuleDefinitionData> = ExpoModulesPackageList.getModulesList().associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    lateinit var definition: ModuleDefinitionData
    module.appContext = AppContext(context.applicationContext) { event, body ->
      if (event in definition.events) listeners.forEach { it(definition.name, event, body) }
    }
    definition = module.definition()
    definition.name to definition
  }
  var mainComponentName: String? = null
    private set

  override fun start(mainComponentName: String) {
    if (this.mainComponentName != null) return
    this.mainComponentName = mainComponentName
    modules.values.forEach { it.onCreate() }
  }

  /** The JS side's listener for every module event. */
  fun addListener(listener: (module: String, event: String, body: Map<String, Any?>) -> Unit) { listeners += listener }

  /** The JS side's call of a module function; a throw rejects the promise. */
  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val target = checkNotNull(mainComponentName?.let { modules[module] }?.functions?.get(function)) {
      "$module.$function is not available"
    }
    val run = {
      try {
        target.call(args, promise)
      } catch (error: Throwable) {
        promise.reject("ERR_FUNCTION_CALL", error.message, error)
      }
    }
    if (target.queue == Queues.MAIN) main.post(run) else run()
  }
}

object ApplicationLifecycleDispatcher {
  /** The application whose start Expo was told of; its lifecycle listeners would run here. */
  var application: Application? = null
    private set

  fun onApplicationCreate(application: Application) { this.application = application }

  /**
   * This does nothing here, where Expo forwards it to its packages' application lifecycle
   * listeners.
   */
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * Only onCreate reaches the wrapped delegate here, where Expo forwards the other activity
   * callbacks as well.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
