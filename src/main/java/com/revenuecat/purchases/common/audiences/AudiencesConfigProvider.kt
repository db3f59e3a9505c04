/*
 * Reads one audience entry from the remote config's audiences topic and decodes its JSON metadata
 * into an Audience, running both the lookup and the decode inside the manager's readConsistent
 * block.
 */
package com.revenuecat.purchases.common.audiences

import com.revenuecat.purchases.JsonTools
import com.revenuecat.purchases.common.currentLogHandler
import com.revenuecat.purchases.common.remoteconfig.RemoteConfigManager
import com.revenuecat.purchases.common.remoteconfig.RemoteConfigTopic
import com.revenuecat.purchases.common.remoteconfig.readConsistent
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Provides audience-related configuration from the remote config.
 */
internal class AudiencesConfigProvider(
    private val manager: RemoteConfigManager,
) {

    suspend fun getAudience(identifier: String): Audience? {
        // The label string is built only if readConsistent invokes its lambda; the block's value,
        // an Audience or null, becomes this method's result.
        return manager.readConsistent(
            attributeName = { "audience '$identifier'" },
        ) {
            val item = manager.topic(RemoteConfigTopic.Audiences)?.get(identifier)
            // A missing topic, item or metadata returns null without logging anything. An item
            // without metadata carries an empty object.
            val metadata = item?.metadata?.takeIf { it.isNotEmpty() } ?: return@readConsistent null
            // Only SerializationException is caught here; any other exception thrown while
            // decoding leaves this block.
            try {
                JsonTools.json.decodeFromJsonElement<Audience>(metadata)
            } catch (e: SerializationException) {
                currentLogHandler.e(
                    tag = "[Purchases] - ERROR",
                    msg = "Failed to parse remote config metadata for audience '$identifier' as JSON.",
                    throwable = e,
                )
                // A parse failure yields null just like an absent entry, so callers can tell the
                // two apart only through this log line.
                null
            }
        }
    }
}
