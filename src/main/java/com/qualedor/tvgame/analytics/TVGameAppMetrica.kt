/*
 * Gates analytics reporting from a Godot game behind a saved consent choice, a working internet
 * connection and the app being in the foreground. Godot calls save_consent to record the choice,
 * then start_session, which activates AppMetrica once and turns data sending on. After that,
 * game_started and game_rated report events only while a session is active. Any exception or
 * failed preference write sets blocked and stops the session. Shared state is guarded by
 * @Synchronized methods; active and foreground are volatile because lifecycle callbacks touch them
 * outside the lock.
 */
package com.qualedor.tvgame.analytics

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

import org.json.JSONObject

class TVGameAppMetrica(godot: Godot) : GodotPlugin(godot) {
    companion object {
        const val CONSENT = "2026-11-18.1"
        /**
         * game_started and game_rated reject any name not in this set, so only these values ever
         * reach reported events.
         */
        val GAMES = setOf("dice", "blackjack", "krai", "tanks", "golf", "brawl", "poker", "durak", "battleship", "racing", "obstacle", "mafia", "orbit", "ship", "drawing", "bomber", "rogue", "chess", "checkers", "backgammon", "crown")
    }

    /**
     * Set once AppMetrica.activate has succeeded and never reset, so activation happens at most
     * once per plugin instance.
     */
    private var activated = false
    /**
     * True from the moment start_session enables sending until stop_session has disabled sending
     * and flushed the buffer; while false, stop_session skips the library calls.
     */
    private var sendingMayBeEnabled = false
    @Volatile private var active = false
    @Volatile private var foreground = true
    /**
     * Never cleared, so once set, start_session returns false for the rest of this instance's
     * life.
     */
    private var blocked = false

    override fun getPluginName(): String = "TVGameAppMetrica"

    @UsedByGodot
    fun has_saved_consent(version: String): Boolean = try {
        // The caller's version and the stored version must both equal CONSENT, and allowed must be
        // true; with no activity, preferences are null and the result is false.
        version == CONSENT && preferences()?.getBoolean("allowed", false) == true && preferences()?.getString("version", "") == CONSENT
    } catch (_: Throwable) { false }

    @UsedByGodot
    fun internet_available(): Boolean = try {
        val manager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Both capabilities are required, so a network without validated internet access counts as
        // unavailable.
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
        capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Throwable) { false }

    @Synchronized
    @UsedByGodot
    fun save_consent(allowed: Boolean, version: String): Boolean {
        // A refusal stops the session before the version check, so declining takes effect even
        // with a mismatched version.
        if (!allowed) stop_session()
        if (version != CONSENT) return false
        val stored = try {
            preferences()?.edit()?.putBoolean("allowed", allowed)?.putString("version", version)?.commit() == true
        } catch (_: Throwable) { false }
        // If the choice could not be persisted, blocking prevents start_session from running on an
        // unrecorded choice.
        if (!stored) {
            blocked = true
            stop_session()
        }
        return stored
    }

    @Synchronized
    @UsedByGodot
    fun start_session(key: String, version: String): Boolean = try {
        // An already active session reaches the active branch and returns true without
        // reactivating.
        if (blocked || !foreground || version != CONSENT) false
        else if (!key.matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))) false
        else if (!internet_available()) false
        else if (!has_saved_consent(version)) false
        else if (active) true
        else {
            val application = activity?.applicationContext ?: return false
            if (!activated) {
                // Sending starts off and all automatic collection is disabled, so only the
                // explicit events below are sent.
                val config = AppMetricaConfig.newConfigBuilder(key)
                    .withDataSendingEnabled(false)
                    .withAdvIdentifiersTracking(false)
                    .withLocationTracking(false)
                    .withAppOpenTrackingEnabled(false)
                    .withSessionsAutoTrackingEnabled(false)
                    .withRevenueAutoTrackingEnabled(false)
                    .withCrashReporting(false)
                    .withNativeCrashReporting(false)
                    .withAnrMonitoring(false)
                    .build()
                AppMetrica.activate(application, config)
                activated = true
            }
            // Set before sending is enabled, so if that call throws, stop_session in the catch
            // still tries to disable it.
            sendingMayBeEnabled = true
            AppMetrica.setDataSendingEnabled(true)
            active = true
            AppMetrica.resumeSession(activity)
            true
        }
    } catch (_: Throwable) {
        blocked = true
        stop_session()
        false
    }

    @Synchronized
    @UsedByGodot
    fun game_started(game: String): Boolean = try {
        if (!active || game !in GAMES || !internet_available()) false
        else {
            AppMetrica.reportEvent("game_started", mapOf("game" to game, "consent_version" to CONSENT))
            true
        }
    } catch (_: Throwable) {
        blocked = true
        stop_session()
        false
    }

    @Synchronized
    @UsedByGodot
    fun game_rated(game: String, liked: Boolean): Boolean = try {
        if (!active || game !in GAMES || !internet_available()) false
        else {
            AppMetrica.reportEvent("game_rating", mapOf("game" to game, "liked" to liked, "consent_version" to CONSENT))
            true
        }
    } catch (_: Throwable) {
        blocked = true
        stop_session()
        false
    }

    @Synchronized
    @UsedByGodot
    fun stop_session() {
        // Cleared first, so the event methods stop reporting even if the library calls below fail.
        active = false
        if (activated && sendingMayBeEnabled) {
            try {
                AppMetrica.setDataSendingEnabled(false)
                AppMetrica.sendEventsBuffer()
                // Reached only after both calls succeed, so a failed attempt is retried on the
                // next stop.
                sendingMayBeEnabled = false
            } catch (_: Throwable) {
                blocked = true
            }
            try {
                // Attempted even if disabling failed; each failure sets blocked on its own.
                AppMetrica.pauseSession(activity)
            } catch (_: Throwable) {
                blocked = true
            }
        }
    }

    @Synchronized
    @UsedByGodot
    fun qa_status(): String = JSONObject()
        .put("activated", activated)
        .put("sendingMayBeEnabled", sendingMayBeEnabled)
        .put("active", active)
        .put("foreground", foreground)
        .put("blocked", blocked)
        .toString()

    @Synchronized
    @UsedByGodot
    fun qa_flush(): Boolean = try {
        if (!active) false
        else {
            AppMetrica.sendEventsBuffer()
            true
        }
    } catch (_: Throwable) {
        blocked = true
        stop_session()
        false
    }

    override fun onMainResume() {
        foreground = true
    }

    override fun onMainPause() {
        // start_session checks this flag, so no session can start between a pause and the next
        // onMainResume.
        foreground = false
        stop_session()
    }

    override fun onMainDestroy() {
        stop_session()
    }

    private fun preferences(): SharedPreferences? = activity?.getSharedPreferences("tvgame_analytics_gate", Context.MODE_PRIVATE)
}
