package guru.core.analytics.utils

object SystemProperties {
    /**
     * android.os.SystemProperties.get through reflection; null when it can't be read.
     */
    fun read(key: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as String?
    } catch (e: Exception) {
        null
    }
}
