// Stand-in for Expo's module API (Expo runs on React Native's bridge, which cannot run on the JVM):
// a module declares its name, events, lifecycle and async functions; the Expo host
// (expo.modules.ExpoReactHost) creates it, runs OnCreate and calls its functions for the JS side.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

/** What a module reaches of the app: its context, and the JS side's event listeners. */
class AppContext(val reactContext: Context?, internal val send: (event: String, body: Map<String, Any?>) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.send(name, body)

  // Functions with arguments are extensions, so that a lambda without parameters takes the builder's
  // own AsyncFunction with none.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) =
    add(name) { args, promise -> promise.resolve(body(args[0] as P0)) }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0, Promise) -> Unit) =
    add(name) { args, promise -> body(args[0] as P0, promise) }
}

class AsyncFunction internal constructor(internal val call: (args: List<Any?>, promise: Promise) -> Unit) {
  /**
   * With null, the host runs the function on the caller's thread, where Expo runs it on a
   * background queue by default.
   */
  var queue: Queues? = null
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: () -> Unit,
  val functions: Map<String, AsyncFunction>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: () -> Unit = {}
  private val functions = mutableMapOf<String, AsyncFunction>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  /** The host is never torn down here, so nothing runs this. */
  fun OnDestroy(body: () -> Unit) {}

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name) { _, promise -> promise.resolve(body()) }

  /**
   * Arguments reach a body by an unchecked cast, with no conversion of JS values to the parameter
   * types as Expo does.
   */
  internal fun add(name: String, call: (List<Any?>, Promise) -> Unit) = AsyncFunction(call).also { functions[name] = it }

  fun build() = ModuleDefinitionData(name, events, onCreate, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
