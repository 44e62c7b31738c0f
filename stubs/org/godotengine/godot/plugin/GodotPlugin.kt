// Stand-in for Godot's Android library, whose engine runs only on a device.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    protected val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String

    open fun onMainResume() {}

    open fun onMainPause() {}

    open fun onMainDestroy() {}
}
