/*
 * Stores six device settings in one private SharedPreferences file and exposes each as a plain
 * property. Every read and every write goes straight to that file.
 */
package net.caldara.visionphone

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 应用设置
 */
object Preference {
    var current_uid by setting(0L)
    var audio_type by setting(0)
    var video_type by setting(0)
    var handset_up by setting(false)
    var handset_plugin by setting(0)
    var has_camera by setting(false)

    /**
     * The type of the default fixes T, so setting(0L) stores a Long and setting(0) stores an Int.
     * A read returns the stored value, or the default when the key is absent, and nothing is
     * cached between calls.
     */
    private fun <T> setting(default: T) = object : ReadWriteProperty<Any, T> {
        private val prefs get() = App.instance.getSharedPreferences("visionphone", Context.MODE_PRIVATE)

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T = (prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            val editor = prefs.edit()
            // Only Long, Int and Boolean values are written, which covers every setting here;
            // apply() saves in the background.
            when (value) {
                is Long -> editor.putLong(property.name, value)
                is Int -> editor.putInt(property.name, value)
                is Boolean -> editor.putBoolean(property.name, value)
            }
            editor.apply()
        }
    }
}
