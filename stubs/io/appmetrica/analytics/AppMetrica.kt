// Stand-in for the AppMetrica SDK, whose dependencies aren't served and whose servers can't be reached.
package io.appmetrica.analytics

import android.app.Activity
import android.content.Context

object AppMetrica {
    var config: AppMetricaConfig? = null
    var sending = false
    var session = false
    val buffered = mutableListOf<Pair<String, Map<String, Any>>>()
    val sent = mutableListOf<Pair<String, Map<String, Any>>>()

    fun activate(context: Context, config: AppMetricaConfig) {
        this.config = config
        // The SDK sends by default unless the config turns it off.
        sending = config.options["dataSendingEnabled"] ?: true
    }

    fun setDataSendingEnabled(enabled: Boolean) {
        sending = enabled
    }

    fun reportEvent(name: String, attributes: Map<String, Any>) {
        if (config != null) buffered += name to attributes
    }

    fun sendEventsBuffer() {
        if (!sending) return
        sent += buffered
        buffered.clear()
    }

    fun resumeSession(activity: Activity?) {
        session = true
    }

    fun pauseSession(activity: Activity?) {
        session = false
    }
}
