// Stand-in for React Native's release level (React Native cannot run on the JVM).
package com.facebook.react.common

/**
 * Only STABLE here; React Native's enum has other levels too.
 */
enum class ReleaseLevel { STABLE }
