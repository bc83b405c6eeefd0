/*
 * Runs the store-and-upload cycle behind the analytics facade. start() first prunes rows older
 * than the expiry window on a single worker thread. It then ties a timer to the connection state:
 * each tick while connected loads one batch, marks it uploading and hands it to upload(). upload()
 * posts the batch with the device info and deletes the rows on success or returns them to pending
 * on failure. It also keeps running totals in preferences, which getEventsStatics reads back.
 */
package guru.core.analytics.impl

import android.content.Context

import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.utils.GsonUtil

import com.google.gson.JsonParser
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Stores events through EventDispatcher and uploads them in batches, one batch each period while
 * the network is connected.
 */
internal class EventEngine(
    context: Context,
    private val batchLimit: Int,
    private val uploadPeriodInSecond: Long,
    private val eventExpiredInDays: Int,
    private val eventBaseUrl: String?
) : EventDeliver {

    private val context: Context = context.applicationContext
    private val pm = PreferencesManager.getInstance(context)
    /**
     * One thread runs the pruning and every timer-driven batch, so this engine's database work and
     * uploads never overlap each other.
     */
    private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
    private val compositeDisposable = CompositeDisposable()

    fun start(startUploadDelayInSecond: Long?) {
        EventDispatcher.start()
        compositeDisposable.add(Flowable.fromCallable {
            // The cutoff is now minus the expiry window; with 7 days that is 604,800,000 ms back.
            // The DAO answers with a pair of counts, and only the deleted count is added to the
            // stored total.
            val expiredAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(eventExpiredInDays.toLong())
            GuruAnalyticsDatabase.getInstance().eventDao().deleteExpiredEvents(expiredAt)
        }.subscribeOn(scheduler).subscribe({ (deleted, reset) ->
            Timber.d("EventEngine deleted $deleted expired events, reset $reset uploading events")
            // A counter never written reads as null, so ?: 0 starts it at zero.
            pm.eventCountDeleted = (pm.eventCountDeleted ?: 0) + deleted
        }, Timber::e))

        ConnectionStateMonitor.bindConnectionStateChanged(context)
        // Creates the repository here with the configured base URL. upload() later passes none and
        // gets whichever repository was made first.
        ServiceLocator.provideGuruRepository(context, eventBaseUrl)
        // Ticks start after startUploadDelayInSecond (0 when null) and repeat every
        // uploadPeriodInSecond. withLatestFrom pairs each tick with the last connection state and
        // drops ticks that come before any state is known. onBackpressureDrop with a prefetch of 1
        // drops ticks that arrive while a batch is uploading, so batches never queue.
        compositeDisposable.add(Flowable.interval(startUploadDelayInSecond ?: 0, uploadPeriodInSecond, TimeUnit.SECONDS)
            .onBackpressureDrop()
            .withLatestFrom(ConnectionStateMonitor.connectStateFlowable, BiFunction { _: Long, connected: Boolean -> connected })
            .filter { it }
            .observeOn(scheduler, false, 1)
            .subscribe({
                // Takes at most batchLimit rows, which the same DAO call marks as uploading.
                val events = GuruAnalyticsDatabase.getInstance().eventDao().loadAndMarkUploadEvents(batchLimit)
                upload(context, events)
            }, Timber::e))
    }

    override fun deliverProperty(name: String, value: String) {}

    /**
     * Only the all-time counter is bumped here.
     */
    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        pm.eventCountAll = (pm.eventCountAll ?: 0) + 1
    }

    /**
     * The totals live in preferences, so they survive restarts, and each reads as 0 until first
     * written.
     */
    fun getEventsStatics() = EventStatistic(
        eventCountAll = pm.eventCountAll ?: 0,
        eventCountDeleted = pm.eventCountDeleted ?: 0,
        eventCountUploaded = pm.eventCountUploaded ?: 0
    )

    companion object {
        /**
         * Uploads [events], which are marked uploading: sent rows are deleted, and on failure they
         * go back to pending. Returns whether the upload succeeded.
         */
        fun upload(context: Context, events: List<EventEntity>): Boolean {
            // An empty batch counts as success, so a tick or a worker run with nothing pending
            // neither fails nor retries.
            if (events.isEmpty()) return true
            val dao = GuruAnalyticsDatabase.getInstance().eventDao()
            // Each row's stored JSON is parsed back into a tree, so the body nests events as
            // objects rather than as escaped strings.
            val body = mapOf(
                "deviceInfo" to DeviceInfoStore.deviceInfo,
                "events" to events.map { JsonParser.parseString(it.json) }
            )
            return try {
                // blockingGet waits on the calling thread, the scheduler's or the worker's, and
                // throws when the call fails.
                ServiceLocator.provideGuruRepository(context).uploadEvents(GsonUtil.gson.toJson(body)).blockingGet()
                dao.deleteEvents(events)
                val pm = PreferencesManager.getInstance(context)
                pm.eventCountUploaded = (pm.eventCountUploaded ?: 0) + events.size
                true
            } catch (e: Exception) {
                Timber.e(e, "upload of ${events.size} events failed")
                // Returning the rows to pending lets a later batch send them again.
                dao.updateEventDefault(events)
                false
            }
        }
    }
}
