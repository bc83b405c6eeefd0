/*
 * Retrofit interface that posts a prepared request body to the relative path "event" and emits
 * Unit on success.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsApi {
    @POST("event")
    fun uploadEvent(@Body requestBody: RequestBody): Single<Unit>

    object Creator {
        // The full endpoint comes from the supplied Retrofit's base URL.
        fun newInstance(retrofit: Retrofit): AnalyticsApi =
            retrofit.create(AnalyticsApi::class.java)
    }
}
