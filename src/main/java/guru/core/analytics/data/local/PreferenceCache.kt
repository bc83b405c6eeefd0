package guru.core.analytics.data.local

import android.util.LruCache

/**
 * Holds at most 32 values and evicts the least recently used beyond that.
 */
internal object PreferenceCache : LruCache<String, Any>(32) {

    override fun sizeOf(key: String, value: Any): Int {
        // The cache size will be measured in entries rather than number of bytes.
        return 1
    }
}
