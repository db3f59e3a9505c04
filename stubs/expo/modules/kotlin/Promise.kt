// Stand-in for Expo's Promise (Expo modules run on React Native's bridge, which cannot run on the JVM):
// the JS side's promise for one function call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
