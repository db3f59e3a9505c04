// Stand-in for a RevenueCat helper that no served version of com.revenuecat.purchases:purchases
// has, written from its caller (AudiencesConfigProvider): a read of the remote config that is not
// mixed across two committed configs.
package com.revenuecat.purchases.common.remoteconfig

import com.revenuecat.purchases.common.currentLogHandler

private const val MAX_READS = 3

/**
 * Runs [read] and returns its result; when the manager's config generation changed meanwhile, the
 * result may mix two configs, so it reads again (at most [MAX_READS] times, then keeps the last).
 */
internal suspend fun <T> RemoteConfigManager.readConsistent(
    attributeName: () -> String,
    read: suspend () -> T,
): T {
    var reads = 0
    while (true) {
        val generation = configGeneration
        val result = read()
        if (configGeneration == generation || ++reads >= MAX_READS) return result
        currentLogHandler.d("[Purchases] - DEBUG", "Remote config changed while reading ${attributeName()}; reading again.")
    }
}
