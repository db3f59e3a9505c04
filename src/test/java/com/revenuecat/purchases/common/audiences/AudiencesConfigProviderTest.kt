/*
 * Checks how AudiencesConfigProvider reads the audience for "vip" from the Audiences topic of a
 * mocked RemoteConfigManager, and what it logs while doing so. Before each test the global log
 * handler is swapped for one that records every message. restoreLogs puts the saved handler back
 * afterwards. The audience helper builds a fresh mock on each call, so each case sees only the
 * topic map it passes.
 */
package com.revenuecat.purchases.common.audiences

import com.revenuecat.purchases.LogHandler
import com.revenuecat.purchases.common.currentLogHandler
import com.revenuecat.purchases.common.remoteconfig.ConfigTopic
import com.revenuecat.purchases.common.remoteconfig.RemoteConfigManager
import com.revenuecat.purchases.common.remoteconfig.RemoteConfigTopic
import com.revenuecat.purchases.common.remoteconfig.RemoteConfiguration.ConfigItem
import io.mockk.coEvery
import io.mockk.every
import io.mockk.mockk
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** The audience of an identifier from the remote config's Audiences topic, which the SDK's manager holds. */
class AudiencesConfigProviderTest {
    private val logged = mutableListOf<String>()
    private lateinit var handler: LogHandler

    @Before
    fun captureLogs() {
        // Saved before the swap; without restoreLogs, this recording handler would stay global for
        // every later test class.
        handler = currentLogHandler
        currentLogHandler = object : LogHandler {
            override fun v(tag: String, msg: String) { logged += msg }
            override fun d(tag: String, msg: String) { logged += msg }
            override fun i(tag: String, msg: String) { logged += msg }
            override fun w(tag: String, msg: String) { logged += msg }
            // Only errors keep their tag, which is why the expected error text in
            // malformedMetadataIsNullAndLogged begins with the tag.
            override fun e(tag: String, msg: String, throwable: Throwable?) { logged += "$tag: $msg" }
        }
    }

    @After
    fun restoreLogs() { currentLogHandler = handler }

    private fun audience(topic: Map<String, ConfigItem>?): Audience? = runBlocking {
        val manager = mockk<RemoteConfigManager> {
            every { configGeneration } returns 1
            // A null map makes the topic call return null, the case of a config that has no
            // Audiences topic at all.
            coEvery { topic(RemoteConfigTopic.Audiences) } returns topic?.let(::ConfigTopic)
        }
        AudiencesConfigProvider(manager).getAudience("vip")
    }

    private fun item(metadata: String) = ConfigItem(metadata = Json.parseToJsonElement(metadata).jsonObject)

    @Test
    fun validMetadataIsTheAudience() {
        val found = audience(mapOf("vip" to item("""{"id":"vip","rules":{"==":[{"var":"country"},"KR"]}}""")))
        assertEquals("vip", found?.id)
        // The rules are compared as parsed JSON, so key order and spacing in the returned rules
        // string don't matter.
        assertEquals(Json.parseToJsonElement("""{"==":[{"var":"country"},"KR"]}"""), Json.parseToJsonElement(found!!.rules))
        assertEquals(emptyList<String>(), logged)
    }

    @Test
    fun missingTopicItemOrMetadataIsNullAndLogsNothing() {
        assertNull(audience(null))
        assertNull(audience(mapOf("other" to item("{}"))))
        // This item has no metadata, and the provider must return null for it without logging
        // anything.
        assertNull(audience(mapOf("vip" to ConfigItem())))
        assertEquals(emptyList<String>(), logged)
    }

    @Test
    fun malformedMetadataIsNullAndLogged() {
        assertNull(audience(mapOf("vip" to item("""{"name":"no id"}"""))))
        assertEquals(listOf("[Purchases] - ERROR: Failed to parse remote config metadata for audience 'vip' as JSON."), logged)
    }
}
