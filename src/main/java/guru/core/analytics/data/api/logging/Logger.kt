/*
 * Logging contract defaulting to INFO priority with null tag and message; DEFAULT forwards only
 * the message to OkHttp's Platform logger.
 */
package guru.core.analytics.data.api.logging

import okhttp3.internal.platform.Platform

interface Logger {

    fun log(
        priority: Int = Platform.INFO,
        tag: String? = null,
        message: String? = null
    )
    companion object {

        val DEFAULT: Logger = object : Logger {
            override fun log(priority: Int, tag: String?, message: String?) {
                // A null message is logged as the text "null".
                Platform.get().log(message.toString(), priority, null)
            }
        }

    }
}
