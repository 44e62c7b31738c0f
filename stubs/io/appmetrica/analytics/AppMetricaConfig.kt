// Stand-in for the AppMetrica SDK, whose dependencies aren't served and whose servers can't be reached.
package io.appmetrica.analytics

/**
 * Options sit in one map keyed by option name, with unset ones absent; the SDK's config has a
 * field for each option.
 */
data class AppMetricaConfig(val apiKey: String, val options: Map<String, Boolean>) {
    class Builder(private val apiKey: String) {
        private val options = mutableMapOf<String, Boolean>()

        private fun with(option: String, value: Boolean) = apply { options[option] = value }

        fun withDataSendingEnabled(value: Boolean) = with("dataSendingEnabled", value)
        fun withAdvIdentifiersTracking(value: Boolean) = with("advIdentifiersTracking", value)
        fun withLocationTracking(value: Boolean) = with("locationTracking", value)
        fun withAppOpenTrackingEnabled(value: Boolean) = with("appOpenTrackingEnabled", value)
        fun withSessionsAutoTrackingEnabled(value: Boolean) = with("sessionsAutoTrackingEnabled", value)
        fun withRevenueAutoTrackingEnabled(value: Boolean) = with("revenueAutoTrackingEnabled", value)
        fun withCrashReporting(value: Boolean) = with("crashReporting", value)
        fun withNativeCrashReporting(value: Boolean) = with("nativeCrashReporting", value)
        fun withAnrMonitoring(value: Boolean) = with("anrMonitoring", value)

        fun build() = AppMetricaConfig(apiKey, options.toMap())
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
