/*
 * Gzips the event JSON, wraps the bytes as an application/json request body and sends it through
 * the injected AnalyticsApi, passing its Single back to the caller.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class DefaultGuruRepository(override var analyticsApi: AnalyticsApi) :
    GuruRepository {
    override fun uploadEvents(json: String): Single<Unit> {
        GZipUtils.compress(json)?.let {
            val requestBody = it.toRequestBody("application/json".toMediaTypeOrNull())
            return analyticsApi.uploadEvent(requestBody)
        }

        // Reached only when compress returns null, so that failure reaches subscribers as an error
        // instead of being thrown.
        return Single.error(IllegalArgumentException("param json is null or gzip fail"))
    }
}
