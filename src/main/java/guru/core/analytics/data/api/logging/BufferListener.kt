/*
 * Callback contract turning an OkHttp request into a JSON response string.
 */
package guru.core.analytics.data.api.logging

import java.io.IOException

import okhttp3.Request

interface BufferListener {
    @Throws(IOException::class)
    fun getJsonResponse(request: Request): String
}
