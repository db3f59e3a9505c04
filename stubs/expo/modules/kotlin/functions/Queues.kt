// Stand-in for Expo's function queues (Expo runs on React Native's bridge, which cannot run on the JVM).
package expo.modules.kotlin.functions

/**
 * Only MAIN is here, while Expo also has DEFAULT.
 */
enum class Queues { MAIN }
