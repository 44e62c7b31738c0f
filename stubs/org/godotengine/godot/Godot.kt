// Stand-in for Godot's Android library, whose engine runs only on a device: it holds the game's Activity.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?)
