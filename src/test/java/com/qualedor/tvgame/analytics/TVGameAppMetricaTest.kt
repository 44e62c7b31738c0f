/*
 * Checks the plugin against the recording AppMetrica stub inside a Robolectric activity: consent
 * kept per version, the conditions a session needs, which events reach the SDK and what leaves the
 * device. JUnit builds a new instance for each test, so each test gets its own activity and
 * plugin, loaded from the manifest as Godot would load it. resetSdk clears the shared stub object
 * before each test. start() connects the network, saves consent and opens a session, which is the
 * order the event tests need first.
 */
package com.qualedor.tvgame.analytics

import com.qualedor.tvgame.analytics.TVGameAppMetrica.Companion.CONSENT
import io.appmetrica.analytics.AppMetrica
import org.godotengine.godot.Godot
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TVGameAppMetricaTest {
    /**
     * A UUID-shaped key that start_session accepts, unlike the undashed 16-character key in
     * sessionNeedsEveryCondition.
     */
    private val key = "01234567-89ab-cdef-0123-456789abcdef"
    private val activity = GodotHostExample.activity()
    private val plugin = GodotHostExample.load(activity) as TVGameAppMetrica

    @Before
    fun resetSdk() = with(AppMetrica) {
        config = null
        sending = false
        session = false
        buffered.clear()
        sent.clear()
    }

    private fun start(): Boolean {
        GodotHostExample.connect(activity)
        plugin.save_consent(true, CONSENT)
        return plugin.start_session(key, CONSENT)
    }

    /**
     * Returns the flags in a fixed order so tests can compare whole lists; a missing key throws.
     */
    private fun status() = JSONObject(plugin.qa_status()).let { json ->
        listOf("activated", "sendingMayBeEnabled", "active", "foreground", "blocked").map { json.getBoolean(it) }
    }

    @Test
    fun consentIsStoredForItsVersionOnly() {
        assertTrue(plugin.save_consent(true, CONSENT))
        assertTrue(plugin.has_saved_consent(CONSENT))
        // Consent for another version is neither saved nor found, so the stored choice is tied to
        // CONSENT.
        assertFalse(plugin.save_consent(true, "old"))
        assertFalse(plugin.has_saved_consent("old"))
        assertTrue(plugin.save_consent(false, CONSENT))
        assertFalse(plugin.has_saved_consent(CONSENT))
        // A choice that can't be stored blocks the gate.
        val unstored = TVGameAppMetrica(Godot(null))
        assertFalse(unstored.save_consent(true, CONSENT))
        assertTrue(JSONObject(unstored.qa_status()).getBoolean("blocked"))
    }

    @Test
    fun sessionActivatesOnceWithEverythingOff() {
        assertTrue(start())
        val config = AppMetrica.config!!
        assertEquals(key, config.apiKey)
        // All nine builder options are set and each is false, so sending can only be on because of
        // a later setDataSendingEnabled call.
        assertEquals(List(9) { false }, config.options.values.toList())
        assertTrue(AppMetrica.sending && AppMetrica.session)
        plugin.stop_session()
        // A different key still succeeds but reuses the first config object, so activation happens
        // once.
        assertTrue(plugin.start_session("fedcba98-7654-3210-fedc-ba9876543210", CONSENT))
        assertTrue(AppMetrica.config === config && AppMetrica.sending)
    }

    @Test
    fun sessionNeedsEveryCondition() {
        plugin.save_consent(true, CONSENT)
        // Both must be false: the default network fails the internet check, so start_session is
        // still called and refused.
        assertFalse(plugin.internet_available() || plugin.start_session(key, CONSENT))
        plugin.save_consent(false, CONSENT)
        GodotHostExample.connect(activity)
        assertTrue(plugin.internet_available())
        assertFalse(plugin.start_session(key, CONSENT))
        plugin.save_consent(true, CONSENT)
        assertFalse(plugin.start_session("0123456789abcdef", CONSENT))
        assertFalse(plugin.start_session(key, "old"))
        // A paused app can't start a session until it resumes.
        plugin.onMainPause()
        assertFalse(plugin.start_session(key, CONSENT))
        plugin.onMainResume()
        assertTrue(plugin.start_session(key, CONSENT))
    }

    @Test
    fun eventsReachSdkOnlyForKnownGamesInSession() {
        assertFalse(plugin.game_started("chess"))
        assertTrue(start())
        assertTrue(plugin.game_started("chess"))
        // A rating is reported under the event name game_rating.
        assertTrue(plugin.game_rated("golf", true))
        assertFalse(plugin.game_started("tetris"))
        assertFalse(plugin.game_rated("tetris", false))
        // The chess start before the session and both tetris calls left nothing in the buffer.
        assertEquals(listOf(
            "game_started" to mapOf("game" to "chess", "consent_version" to CONSENT),
            "game_rating" to mapOf("game" to "golf", "liked" to true, "consent_version" to CONSENT),
        ), AppMetrica.buffered)
    }

    @Test
    fun stopAndDestroyEndSending() {
        // Both stop paths run on one plugin, each after a fresh start.
        for (stop in listOf(plugin::stop_session, plugin::onMainDestroy)) {
            assertTrue(start())
            assertTrue(plugin.game_started("chess"))
            stop()
            assertFalse(AppMetrica.sending || AppMetrica.session || plugin.game_started("chess"))
        }
        // Sending is off before the flush, so nothing reported leaves the device.
        assertEquals(2, AppMetrica.buffered.size)
        assertTrue(AppMetrica.sent.isEmpty())
    }

    @Test
    fun qaStatusFollowsSession() {
        assertTrue(start())
        assertEquals(listOf(true, true, true, true, false), status())
        plugin.onMainPause()
        // Pausing clears sending, active and foreground but keeps activated.
        assertEquals(listOf(true, false, false, false, false), status())
        plugin.onMainResume()
        plugin.stop_session()
        // Resuming brings foreground back, but after stop, sending and active stay off.
        assertEquals(listOf(true, false, false, true, false), status())
    }

    @Test
    fun qaFlushSendsOnlyInSession() {
        assertFalse(plugin.qa_flush())
        assertTrue(start())
        plugin.game_started("chess")
        assertTrue(plugin.qa_flush())
        assertEquals("game_started", AppMetrica.sent.single().first)
        assertTrue(AppMetrica.buffered.isEmpty())
    }
}
