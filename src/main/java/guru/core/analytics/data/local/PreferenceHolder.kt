/*
 * Backs Kotlin delegated properties with one named SharedPreferences file and the in-memory
 * PreferenceCache. A read checks the cache first, then falls back to the stored value or the
 * default. A write updates the file and the cache together, and assigning null removes the value
 * from both.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

internal open class PreferenceHolder(context: Context, private val name: String) {

    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getSharedPreferencesDirectly(): SharedPreferences = preferences

    /**
     * A property stored under [key], read with [default] as its fallback and cached in
     * PreferenceCache; assigning null removes it.
     */
    protected fun <T : Any> bind(clazz: KClass<T>, key: String, default: () -> T?): ReadWriteProperty<PreferenceHolder, T?> =
        BoundPreference(clazz, key, default)

    private inner class BoundPreference<T : Any>(
        private val clazz: KClass<T>,
        private val key: String,
        private val default: () -> T?
    ) : ReadWriteProperty<PreferenceHolder, T?>, Clearable {

        // Prefixing the file name keeps equal keys in different holders apart. For example,
        // holders named a and b with key uid cache under a/uid and b/uid.
        private val cacheKey = "$name/$key"

        // A missing cache entry falls through to the file on every access. The default lambda is
        // evaluated each time, and only a non-null result is cached.
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? =
            PreferenceCache.get(cacheKey) as T?
                ?: preferences.getFromPreference<T?>(clazz, default(), key)?.also { PreferenceCache.put(cacheKey, it) }

        override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
            if (value == null) {
                clear(thisRef, property)
                return
            }
            // apply() writes to disk asynchronously, but the cache is updated right after, so
            // reads in this process see the new value at once.
            preferences.edit().apply { putValue(clazz, value, key) }.apply()
            PreferenceCache.put(cacheKey, value)
        }

        override fun clear(holder: PreferenceHolder, property: KProperty<*>) {
            preferences.edit().remove(key).apply()
            clearCache()
        }

        override fun clearCache() {
            PreferenceCache.remove(cacheKey)
        }
    }
}
