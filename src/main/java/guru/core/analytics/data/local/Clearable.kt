/*
 * Contract for clearing one delegated preference property and for dropping cached values.
 */
package guru.core.analytics.data.local

import kotlin.reflect.KProperty

internal interface Clearable {

    fun clear(holder: PreferenceHolder, property: KProperty<*>)
    fun clearCache()
}
