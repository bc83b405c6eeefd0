/*
 * Retrofit interface that calls the "resolve" endpoint with the host as the "name" query parameter
 * and parses the reply into an IpResponse.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleDnsApi {
    @GET("resolve")
    suspend fun ip(@Query("name") host: String): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi =
            retrofit.create(GoogleDnsApi::class.java)
    }
}
