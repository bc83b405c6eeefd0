/*
 * Typed read and write helpers for SharedPreferences that pick the getter or putter from the
 * KClass simple name. Only String, Int, Long, Float and Boolean are handled, and any other class
 * throws Error.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences

import kotlin.reflect.KClass

/**
 * Default when none is passed: -1 for Int, Long and Float, false for Boolean, and null for any
 * other class, including String.
 */
private fun <T : Any?> getDefault(clazz: KClass<*>): T? {
    return if (clazz.simpleName == "Int") -1 as T
    else if(clazz.simpleName == "Long") -1L as T
    else if(clazz.simpleName == "Float") -1F as T
    else if(clazz.simpleName == "Boolean") false as T
    else null
}

/**
 * A null default falls back per type, so a missing String key yields "" and a missing Int key
 * yields -1.
 */
internal fun <T: Any?> SharedPreferences.getFromPreference(clazz: KClass<*>, defaultValue: T? = getDefault(clazz), key: String): T = when (clazz.simpleName) {
    "String" -> getString(key, defaultValue as String? ?: "") as T
    "Int" ->  getInt(key, defaultValue as Int? ?: -1) as T
    "Long" -> getLong(key, defaultValue as Long? ?: -1) as T
    "Float" -> getFloat(key, defaultValue as Float? ?: -1F) as T
    "Boolean" -> getBoolean(key, defaultValue as Boolean? ?: false) as T
    else -> throw Error("Not found type!")
}

internal fun SharedPreferences.Editor.putValue(clazz: KClass<*>, value: Any, key: String) {
    // value must match clazz or the cast throws before anything is put, and the caller must still
    // apply or commit the editor.
    when (clazz.simpleName) {
        "String" -> putString(key, value as String)
        "Int" ->  putInt(key, value as Int)
        "Long" -> putLong(key, value as Long)
        "Float" -> putFloat(key, value as Float)
        "Boolean" -> putBoolean(key, value as Boolean)
        else -> throw Error("Not found type!")
    }
}
