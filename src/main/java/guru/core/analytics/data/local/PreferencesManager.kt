/*
 * Process-wide singleton storing the first-open flag, event counters, upload base URL and total
 * foreground duration in the "guru_analytics" preference file. Most values are delegated
 * properties created with bind from the PreferenceHolder base. The foreground duration also has
 * explicit getter and setter functions that go through getSharedPreferencesDirectly, reading with
 * getLong and writing with commit.
 */
package guru.core.analytics.data.local

import android.content.Context

internal class PreferencesManager private constructor(context: Context) : PreferenceHolder(context, NAME) {

    companion object {

        private const val NAME = "guru_analytics"

        /**
         * Volatile so that a thread reading instance outside the lock sees a fully constructed
         * object.
         */
        @Volatile private var instance: PreferencesManager? = null

        fun getInstance(context: Context): PreferencesManager {

            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from each building an instance.
            return instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds a shorter-lived
                // context such as an Activity.
                instance ?: PreferencesManager(context.applicationContext).also { newInstance ->
                    instance = newInstance
                }
            }
        }

        /**
         * One key backs both the delegated totalDurationFgEvent property and the direct accessor
         * functions, so both paths address the same stored entry.
         */
        private const val KEY_TOTAL_DURATION_FG_EVENT: String = "total_duration_fg_event"
    }

    var isFirstOpen: Boolean? by bind(Boolean::class, "is_first_open") { true }

    var eventCountAll: Int? by bind(Int::class, "event_count_all"){ 0 }

    var eventCountDeleted: Int? by bind(Int::class, "event_count_deleted"){ 0 }

    var eventCountUploaded: Int? by bind(Int::class, "event_count_uploaded"){ 0 }

    var uploadEventBaseUrl: String? by bind(String::class, "update_event_base_url"){ "" }

    var totalDurationFgEvent: Long? by bind(Long::class, KEY_TOTAL_DURATION_FG_EVENT){ 0 }

    /**
     * Returns 0 when the key has never been written.
     */
    fun getTotalDurationFgEvent(): Long = getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT)

    fun setTotalDurationFgEvent(value: Long) = setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, value)

    /**
     * Uses [SharedPreferences.getLong] to get the value, bypassing all
     * caches.
     */
    private fun getLongDirectly(key: String, defaultValue: Long = 0) =
        getSharedPreferencesDirectly().getLong(key, defaultValue)

    /**
     * Uses [SharedPreferences.Editor.putLong], then
     * [SharedPreferences.Editor.commit].
     */
    private fun setLongDirectly(key: String, value: Long) {
        // commit writes synchronously, and its boolean success result is discarded.
        getSharedPreferencesDirectly().edit().putLong(key, value).commit()
    }
}
