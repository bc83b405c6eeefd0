/*
 * Implements the analytics facade, turning public calls into validated event items and user
 * properties that are handed to a chain of deliverers. Each logEvent and setUserProperty call
 * checks its name on the caller's thread, then queues the work on one background thread, which
 * passes the item to every deliverer in list order. initialize runs its body once per instance.
 * That single run sets up logging, the database, the foreground monitor, request headers and an
 * EventEngine appended last to the chain. Events logged before initialize therefore reach only
 * EventDispatcher.
 */
package guru.core.analytics.impl

import android.content.Context

import androidx.annotation.RequiresPermission
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.SystemProperties

import timber.log.Timber

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class GuruAnalyticsImpl : GuruAnalytics() {

    companion object {
        private const val internalVersion = "0.2.1.0"
        /**
         * logEvent checks this set after the name format check, so a well-formed reserved name
         * still throws.
         */
        private val reservedEventNames =  setOf<String>("test")
    }

    /**
     * initialize overwrites this value, and setDebug can change it again at any time afterwards.
     */
    private var debugMode = false
    /**
     * Null until initialize runs, so getEventsStatics falls back to an empty EventStatistic before
     * then.
     */
    private var engine: EventEngine? = null
    /**
     * The flag flips only on the first initialize call, so any later call is a no-op even when it
     * passes different arguments.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * With a single thread, deliveries keep the order of the calls, and events and properties
     * share one queue.
     */
    private val deliverExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /*
        Order of deliver can not be changed.
        Functional event deliver must be called in first.
     */
    private val delivers = CopyOnWriteArrayList<EventDeliver>().apply {
        // EventEngine is appended after this in initialize. CopyOnWriteArrayList lets that append
        // happen while the executor thread is iterating the list.
        add(EventDispatcher)
    }

    /**
     * Returns at once, and the deliverers run later on deliverExecutor in list order.
     */
    private fun deliverEvent(eventItem: EventItem, option: AnalyticsOptions) {
        Timber.tag("GuruAnalytics").d("deliverEvent ${eventItem.eventName}!")
        deliverExecutor.execute {
            for(deliver in delivers){
                deliver.deliverEvent(eventItem, option)
            }
        }
    }

    private fun deliverProperty(key: String, value: String) {
        Timber.tag("GuruAnalytics").d("deliverProperty $key = $value")
        deliverExecutor.execute {
            for(deliver in delivers){
                deliver.deliverProperty(key, value)
            }
        }
    }

    /**
     * The job repeats every 6 hours and may run in the last 15 minutes of each window, but only
     * while a network is connected. A failed run retries with a linear backoff of 15 minutes per
     * attempt.
     */
    private fun initAnalyticsPeriodic(context: Context){
        val repeatInterval = 6L
        val repeatUnit = TimeUnit.HOURS
        
        val flexTimeInterval = 15L
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val saveRequest = PeriodicWorkRequest.Builder(AnalyticsWorker::class.java, repeatInterval, repeatUnit, 
            flexTimeInterval, TimeUnit.MINUTES) //flex time is minutes
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
            .addTag("Analytics")
            .setConstraints(constraints)
            .build()

        Timber.d("initAnalyticsPeriodic")
        // REPLACE cancels any job already queued under this unique name and enqueues this one, so
        // its schedule restarts.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("GuruAnalytics", ExistingPeriodicWorkPolicy.REPLACE, saveRequest)

        if(EventHandler.INSTANCE.canCallback){
            // The first letter of the unit name is lowercased, so HOURS becomes "6h" and MINUTES
            // becomes "15m".
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.PERIODIC_WORK_ENQUEUE, mapOf<String, Any>(
                "repeatInterval" to "${repeatInterval}${repeatUnit.name.first().lowercaseChar()}",
                "flexTimeInterval" to "${flexTimeInterval}${TimeUnit.MINUTES.name.first().lowercaseChar()}"
            ))
        }
    }

    @RequiresPermission(allOf = ["android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"])
    override fun initialize(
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
    ) {
        // compareAndSet guarantees that only one caller enters, even if initialize races on
        // several threads.
        if (initialized.compareAndSet(false, true)) {
            EventHandler.INSTANCE.canCallback = handleHandlerCallback

            // PersistentTree is passed to Timber.plant only when the system property equals this app's
            // package name or forceLog is set.
            if(SystemProperties.read("debug.guru.analytics.app") == context.packageName || forceLog){
                Timber.plant(PersistentTree(context, debug))
            }

            // This assignment follows the log tree set-up, so PersistentTree receives the debug
            // argument directly.
            debugMode = debug

            Timber.d("[$internalVersion]initialize batchLimit:$batchLimit uploadPeriodInSecond:$uploadPeriodInSecond startUploadDelayInSecond:$startUploadDelayInSecond eventExpiredInDays:$eventExpiredInDays debug:$debug")

            val applicationContext = context.applicationContext
            // The database gets the application context, while the lifecycle monitor and device
            // info receive the caller's context.
            GuruAnalyticsDatabase.initialize(applicationContext)
            ProcessLifecycleMonitor.getInstance().startObserver(context, foregroundUploadIntervalSecond)
            DeviceInfoStore.setDeviceInfo(context)

            ServiceLocator.debug = debug
            ServiceLocator.addHeaderParam("X-APP-ID", appId)
            ServiceLocator.addHeaderParam("X-DEVICE-INFO", deviceInfo)

            // The defaults are 25 events per batch and a 60 second upload period. Expiry is at
            // least 7 days: null or 3 gives 7, while 10 stays 10.
            engine = EventEngine(context, batchLimit = batchLimit ?: 25, uploadPeriodInSecond = uploadPeriodInSecond
                ?: 60L, eventExpiredInDays = 7.coerceAtLeast(eventExpiredInDays ?: 7), eventBaseUrl).apply {
                start(startUploadDelayInSecond)
            }

            // Added only after start, so deliveries queued from now on also reach the engine.
            delivers.add(engine!!)

            if(periodicUpload){
                initAnalyticsPeriodic(context)
            }

            if(EventHandler.INSTANCE.canCallback){
                // The map reports the raw arguments, which may be null, rather than the defaults
                // applied above.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.STATE_INITIALIZED, mapOf<String, Any?>(
                    "version_code" to internalVersion,
                    "batchLimit" to batchLimit,
                    "uploadPeriodInSecond" to uploadPeriodInSecond,
                    "startUploadDelayInSecond" to startUploadDelayInSecond,
                    "eventExpiredInDays" to eventExpiredInDays,
                    "debug" to debug
                ))
            }

            //switch shared pref
            if (!eventBaseUrl.isNullOrEmpty()) {
                // The URL is stored only when it is non-empty, and it was already passed to
                // EventEngine above.
                PreferencesManager.getInstance(context).uploadEventBaseUrl = eventBaseUrl
            }
        }
    }

    override fun setUploadEventBaseUrl(
        context : Context, updateEventBaseUrl: String
    ) {
        // An empty URL throws before anything changes, so the service and the preferences stay in
        // step.
        if(updateEventBaseUrl.isEmpty()) {
            throw IllegalArgumentException ("updateEventBaseUrl:$updateEventBaseUrl is empty")
        }

        ServiceLocator.updateAnalyticsBaseUrl(context.applicationContext, updateEventBaseUrl)

        //save param
        PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl

        Timber.d("setUploadEventBaseUrl:$updateEventBaseUrl")
    }

    override fun setDebug(debugMode: Boolean) {
        this.debugMode = debugMode
    }

    override fun isDebug() = debugMode

    override fun logEvent(
        eventName: String,
        category: String?,
        action: String?,
        value: Number?,
        attrs: Map<String, Any>?,
        options: AnalyticsOptions
    ) {
        // The blank check comes first, so eventName[0] is never read on an empty name. For
        // example, "1abc" fails the first-character check and a 129-character name fails the
        // length check.
        if (eventName.isBlank() || eventName.length > 128 || !EventChecker.isAlphabet(eventName[0]) || EventChecker.containsNonAlphaNumeric(eventName))
            throw IllegalArgumentException("name$eventName must contain 1 to 128 alphanumeric characters.")

        if(reservedEventNames.contains(eventName))
            throw IllegalArgumentException("Event name(${eventName}) is reserved and cannot be used")

        val eventItem = EventItem(
            eventName,
            category,
            action,
            value,
            attrs
        )

        // Validation errors are thrown to the caller, while delivery happens asynchronously.
        deliverEvent(eventItem, options)
    }

    override fun setUserProperty(key: String, value: String) {
        // The rules are the same as for event names, but with a 24-character limit.
        if (key.isBlank() || key.length > 24 || !EventChecker.isAlphabet(key[0]) || EventChecker.containsNonAlphaNumeric(key))
            throw IllegalArgumentException("name$key must contain 1 to 24 alphanumeric characters.")

        deliverProperty(key, value)
    }

    override fun setDeviceId(deviceId: String) {
        EventInfoStore.setDeviceId(deviceId)
        Timber.d("setDeviceId:$deviceId")
    }

    override fun setAdjustId(adjustId: String) {
        EventInfoStore.setAdjustId(adjustId)
        Timber.d("setAdjustId:$adjustId")
    }


    override fun setFirebaseId(firebaseId: String) {
        EventInfoStore.setFirebaseId(firebaseId)
        Timber.d("setFirebaseId:$firebaseId")
    }

    override fun setAdId(adId: String) {
        EventInfoStore.setAdId(adId)
        Timber.d("setAdId:$adId")
    }

    override fun setScreen(screenName: String) {
        EventInfoStore.setScreen(screenName)
        Timber.d("setScreen:$screenName")
    }

    override fun setUid(uid: String) {
        EventInfoStore.setUid(uid)
        Timber.d("setUid:$uid")
    }

    override fun addEventHandler(listener: (AnalyticsCode, String?) -> Unit) {
        EventHandler.INSTANCE.addEventHandler(listener)
    }

    override fun removeEventHandler(listener: (AnalyticsCode, String?) -> Unit) {
        EventHandler.INSTANCE.removeEventHandler(listener)
    }

    override fun getEventsStatics(): EventStatistic = engine?.getEventsStatics() ?: EventStatistic()

    override fun zipLogs(context: Context): File? {
        return try {
            // Builds a new PersistentTree just to zip the logs, and any Throwable becomes a null
            // result.
            PersistentTree(context).zipLogs()
        } catch (e: Throwable) {
            null
        }
    }
}
