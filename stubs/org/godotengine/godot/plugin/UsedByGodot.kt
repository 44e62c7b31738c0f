// Stand-in for Godot's Android library, whose engine runs only on a device.
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
