/*
 * Declares the analytics facade and one shared implementation behind it. Builder collects settings
 * into an AnalyticsInfo. build() passes them all to initialize on that single instance and returns
 * it, so every builder configures and returns the same object. Code that skips the builder reaches
 * the instance through INSTANCE.
 */
package guru.core.analytics

import android.content.Context

import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsInfo
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.GuruAnalyticsImpl

import java.io.File

abstract class GuruAnalytics {

    /**
     * The nullable settings come straight from AnalyticsInfo in build(), so any the builder never
     * set arrive as whatever AnalyticsInfo holds by default.
     */
    abstract fun initialize(
        context: Context,
        batchLimit: Int?,
        uploadPeriodInSecond: Long?,
        startUploadDelayInSecond: Long?,
        eventExpiredInDays: Int?,
        debug: Boolean,
        forceLog: Boolean,
        handleHandlerCallback: Boolean,
        periodicUpload: Boolean,
        eventBaseUrl: String?,
        foregroundUploadIntervalSecond: Long?,
        appId: String?,
        deviceInfo: String?
    )

    abstract fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl: String)

    abstract fun setDebug(debugMode: Boolean)

    abstract fun isDebug(): Boolean

    /**
     * Defaults on an abstract member apply to every override. Java callers get no defaults and
     * must pass every argument.
     */
    abstract fun logEvent(
        eventName: String,
        category: String? = null,
        action: String? = null,
        value: Number? = null,
        attrs: Map<String, Any>? = null,
        options: AnalyticsOptions = AnalyticsOptions()
    )

    abstract fun setUserProperty(key: String, value: String)

    abstract fun setDeviceId(deviceId: String)

    abstract fun setAdjustId(adjustId: String)

    abstract fun setFirebaseId(firebaseId: String)

    abstract fun setAdId(adId: String)

    abstract fun setScreen(screenName: String)

    abstract fun setUid(uid: String)

    abstract fun addEventHandler(listener: (AnalyticsCode, String?) -> Unit)

    abstract fun removeEventHandler(listener: (AnalyticsCode, String?) -> Unit)

    abstract fun getEventsStatics(): EventStatistic

    abstract fun zipLogs(context: Context): File?

    class Builder(private val context: Context) {

        // Each builder has one AnalyticsInfo, changed in place by every setter. Setters chain in
        // any order, and a later call to the same setter wins.
        private val info = AnalyticsInfo()

        fun setBatchLimit(batchLimit: Int) = apply { info.batchLimit = batchLimit }

        fun setUploadPeriodInSeconds(seconds: Long) = apply { info.uploadPeriodInSeconds = seconds }

        fun setStartUploadDelayInSecond(seconds: Long) = apply { info.startUploadDelayInSecond = seconds }

        fun setEventExpiredInDays(days: Int) = apply { info.eventExpiredInDays = days }

        fun isDebug(debug: Boolean) = apply { info.debug = debug }

        fun isPersistableLog(persistableLog: Boolean) = apply { info.persistableLog = persistableLog }

        fun setXAppId(xAppId: String?) = apply { info.xAppId = xAppId }

        fun setXDeviceInfo(xDeviceInfo: String?) = apply { info.xDeviceInfo = xDeviceInfo }

        // Eight settings have setters here. The other four (handler callback, periodic work, base
        // URL, foreground interval) go through with AnalyticsInfo's own values. build() calls
        // initialize on the shared instance each time rather than making a new one.
        fun build(): GuruAnalytics {
            INSTANCE.initialize(
                context,
                batchLimit = info.batchLimit,
                uploadPeriodInSecond = info.uploadPeriodInSeconds,
                startUploadDelayInSecond = info.startUploadDelayInSecond,
                eventExpiredInDays = info.eventExpiredInDays,
                debug = info.debug,
                forceLog = info.persistableLog,
                handleHandlerCallback = info.callbackEventHandler,
                periodicUpload = info.isInitPeriodicWork,
                eventBaseUrl = info.uploadEventBaseUrl,
                foregroundUploadIntervalSecond = info.fgEventPeriodInSeconds,
                appId = info.xAppId,
                deviceInfo = info.xDeviceInfo
            )
            return INSTANCE
        }
    }

    companion object {
        /**
         * lazy creates one GuruAnalyticsImpl on first access, and its default synchronized mode
         * makes concurrent first calls share it. Java reaches it as Companion.getINSTANCE(), as
         * the example does.
         */
        val INSTANCE: GuruAnalytics by lazy { GuruAnalyticsImpl() }
    }
}
