// The start: does Godot's part, which can't run here, for each call of -Dcalls="name arg ...; ...".
package com.qualedor.tvgame.analytics

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.appmetrica.analytics.AppMetrica
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class GodotHostExample {
    companion object {
        /**
         * setup() runs create, start, resume and visible, so the Activity handed out is already
         * resumed.
         */
        fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Robolectric's default network has neither INTERNET nor VALIDATED.
        fun connect(activity: Activity) {
            val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Only the current active network gets both capabilities, and that is the network a
            // check on activeNetwork reads.
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }

        // As Godot's plugin registry: the class named by the v2 meta-data, created with the Godot.
        fun load(activity: Activity): GodotPlugin {
            // The relative path resolves against the working directory, which must be the folder
            // holding src/main.
            val entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data")
            // The parser is not namespace-aware by default, so android:name matches as written;
            // first throws if no name has the v2 prefix.
            val entry = (0 until entries.length).map { entries.item(it).attributes }
                .first { it.getNamedItem("android:name").nodeValue.startsWith("org.godotengine.plugin.v2.") }
            // The named class needs a public constructor taking exactly one Godot.
            return Class.forName(entry.getNamedItem("android:value").nodeValue)
                .getConstructor(Godot::class.java).newInstance(Godot(activity)) as GodotPlugin
        }
    }

    @Test
    fun run() {
        val activity = activity()
        connect(activity)
        val plugin = load(activity)
        // With -Dcalls="save_consent true v1; internet_available" this runs two calls; an unset
        // property runs none.
        for (call in System.getProperty("calls", "").split(";").filter { it.isNotBlank() }) {
            val words = call.trim().split(Regex("\\s+"))
            // Matching uses only the name and argument count, so overloads with equal counts can't
            // be told apart; no match throws.
            val method = plugin.javaClass.methods.first { it.name == words[0] && it.parameterCount == words.size - 1 }
            // Boolean::class.java is the primitive boolean, so only boolean parameters are
            // converted, and only from exactly true or false; the rest stay Strings.
            val args = words.drop(1).zip(method.parameterTypes) { arg, type -> if (type == Boolean::class.java) arg.toBooleanStrict() else arg }
            // A method with no result prints null.
            println("${call.trim()} -> ${method.invoke(plugin, *args.toTypedArray())}")
        }
        with(AppMetrica) { println("config: $config\nsending: $sending, session: $session\nbuffered: $buffered\nsent: $sent") }
    }
}
