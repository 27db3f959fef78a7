package com.fenrorex.universal.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, kept in one SharedPreferences file. A value is read back with the type of
 * the default given: a Boolean default gives a Boolean, any other default a String.
 */
object Preferences {
    private const val NAME = "fenrorex"

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getValue(context: Context, key: String, default: Any): Any? {
        return when (default) {
            is Boolean -> prefs(context).getBoolean(key, default)
            else -> prefs(context).getString(key, default.toString())
        }
    }

    fun setValue(context: Context, key: String, value: Any) {
        val editor = prefs(context).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
