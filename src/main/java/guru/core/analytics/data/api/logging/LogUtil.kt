package guru.core.analytics.data.api.logging

import java.util.logging.Level

import okhttp3.internal.platform.Platform

class LogUtil protected constructor() {
    /**
     * Any construction throws, so this class is used only through its companion.
     */
    init {
        throw UnsupportedOperationException()
    }

    companion object {
        private val prefix = arrayOf(". ", " .")
        private var index = 0

        /**
         * Logs the message under the given tag. When [needFresh] is set, the tag gets
         * one of two alternating prefixes, so consecutive calls use different tags.
         * Priority Platform.INFO logs at INFO, any other priority at WARNING.
         */
        fun log(type: Int, tag: String, string: String?, needFresh: Boolean) {
            val finalTag = getFinalTag(tag, needFresh)
            when (type) {
                Platform.INFO -> java.util.logging.Logger.getLogger(finalTag).log(Level.INFO, string)
                else -> java.util.logging.Logger.getLogger(finalTag).log(Level.WARNING, string)
            }
        }

        private fun getFinalTag(tag: String, needFresh: Boolean): String {
            if (needFresh) {
                // Flips index between 0 and 1, so fresh tags alternate the ". " and " ." prefixes.
                index = index xor 1
                return prefix[index] + tag
            }
            return tag
        }
    }
}
