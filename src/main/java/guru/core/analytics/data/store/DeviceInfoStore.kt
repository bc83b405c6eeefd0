/*
 * Holds the latest device description as a map in a BehaviorSubject, either supplied directly or
 * assembled from the Context and Build fields. When the shared EventHandler allows callbacks, the
 * assembled map is also reported under INIT_DEVICE_INFO.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils

import io.reactivex.subjects.BehaviorSubject

import java.util.Locale

object DeviceInfoStore {

    private val deviceInfoSubject = BehaviorSubject.createDefault<Map<String, Any>>(HashMap())

    val deviceInfo: Map<String, Any>
        get() {
            // The subject starts with an empty map, so readers get an empty map rather than null
            // before any setDeviceInfo call.
            return deviceInfoSubject.value ?: HashMap()
        }

    /**
     * Replaces the stored map as given; unlike the Context overload, it sends no notification.
     */
    fun setDeviceInfo(value: Map<String, Any>) = deviceInfoSubject.onNext(value)

    fun setDeviceInfo(context: Context) {
        val deviceInfo: HashMap<String, Any> = HashMap()

        deviceInfo["appId"] = context.packageName
        deviceInfo["platform"] = "ANDROID"
        deviceInfo["country"] = Locale.getDefault().country.uppercase(Locale.ROOT)
        deviceInfo["version"] = AndroidUtils.getAppVersion(context)
        deviceInfo["tzOffset"] = AndroidUtils.getZoneOffset()
        deviceInfo["deviceType"] = AndroidUtils.getDeviceType(context)
        deviceInfo["brand"] = Build.BRAND
        deviceInfo["model"] = Build.MODEL
        // A missing window size is stored as 0, so these two entries never hold null.
        deviceInfo["screenH"] = AndroidUtils.getWindowHeight(context) ?: 0
        deviceInfo["screenW"] = AndroidUtils.getWindowWidth(context) ?: 0
        deviceInfo["osVersion"] = Build.VERSION.RELEASE
        deviceInfo["language"] = Locale.getDefault().language

        deviceInfoSubject.onNext(deviceInfo)
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, deviceInfo)
        }
    }
}
