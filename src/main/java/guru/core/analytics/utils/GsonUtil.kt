/*
 * Holds one Gson with default settings, shared by the event JSON, upload bodies and Retrofit
 * converters.
 */
package guru.core.analytics.utils

import com.google.gson.Gson

object GsonUtil {
    val gson: Gson = Gson()
}
