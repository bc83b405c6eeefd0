package guru.core.analytics.data.api

import android.content.Context

import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.logging.Logger
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.utils.GsonUtil

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.ConcurrentHashMap

object ServiceLocator {

    /**
     * A placeholder: the collector's address is given by the app (eventBaseUrl or
     * setUploadEventBaseUrl), and a given address is saved for the next start.
     */
    const val DEFAULT_EVENT_BASE_URL = "https://collector.invalid/"

    /**
     * When set, the upload client logs each request and response.
     */
    @Volatile
    var debug = false

    /**
     * Base URL of the JSON DNS-over-HTTPS resolver that CustomDns falls back to.
     */
    @Volatile
    var dnsBaseUrl = "https://dns.google/"

    private val headerParams = ConcurrentHashMap<String, String>()

    @Volatile
    private var guruRepository: GuruRepository? = null

    fun addHeaderParam(name: String, value: String?) {
        if (value != null) headerParams[name] = value
    }

    /**
     * The repository is made once, at [eventBaseUrl], else the saved upload address, else the
     * default.
     */
    @Synchronized
    fun provideGuruRepository(context: Context, eventBaseUrl: String? = null): GuruRepository =
        guruRepository ?: DefaultGuruRepository(
            provideAnalyticsApi(context, eventBaseUrl.takeUnless { it.isNullOrEmpty() }
                ?: PreferencesManager.getInstance(context).uploadEventBaseUrl.takeUnless { it.isNullOrEmpty() }
                ?: DEFAULT_EVENT_BASE_URL)
        ).also { guruRepository = it }

    @Synchronized
    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        val api = provideAnalyticsApi(context, baseUrl)
        guruRepository?.let { it.analyticsApi = api } ?: run { guruRepository = DefaultGuruRepository(api) }
    }

    /**
     * One client for every DNS-over-HTTPS lookup, so its connection pool and threads are shared.
     */
    private val dnsClient by lazy { OkHttpClient() }

    fun provideGoogleDnsApi(context: Context): GoogleDnsApi = GoogleDnsApi.Creator.newInstance(
        Retrofit.Builder()
            .baseUrl(dnsBaseUrl)
            .client(dnsClient)
            .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
            .build()
    )

    private fun provideAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {
        val client = OkHttpClient.Builder()
            .dns(CustomDns(context.applicationContext))
            .addInterceptor(Interceptor { chain ->
                val request = chain.request().newBuilder()
                headerParams.forEach { (name, value) -> request.header(name, value) }
                chain.proceed(request.build())
            })
            .addInterceptor(loggingInterceptor)
            .build()
        return AnalyticsApi.Creator.newInstance(
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.gson))
                .build()
        )
    }

    private val loggingInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (!debug) return@Interceptor chain.proceed(request)
        Logger.DEFAULT.log(message = "--> ${request.method} ${request.url}\n${request.headers}")
        chain.proceed(request).also { response ->
            Logger.DEFAULT.log(message = "<-- ${response.code} ${response.message} ${response.request.url}")
        }
    }
}
