/*
 * Measures how long the app stays in the foreground and logs the total as an "fg" event when it
 * leaves. Process lifecycle ON_START and ON_PAUSE push true or false into a BehaviorSubject. A
 * periodic timer combined with that subject re-emits the latest flag on every tick. Each emission
 * runs on one shared thread: while visible it adds the time since the last emission to a total
 * kept in PreferencesManager, and when invisible it logs that total and resets it. The class is a
 * lazily created singleton, and startObserver must run before any measuring begins.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import timber.log.Timber

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Usage:
 * ProcessLifecycleMonitor.getInstance().startObserver(context)
 * ProcessLifecycleMonitor.getInstance().endObserver()
 * */
internal class ProcessLifecycleMonitor private constructor() {

    companion object {
        const val TAG = "ProcessLifecycleMonitor"
        /**
         * A single thread serializes every emission, so the read-then-set on lastTime and the
         * stored total never interleave.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        @Volatile
        private var sharedMonitor: ProcessLifecycleMonitor? = null
        private const val MINIMUM_FG_UPLOAD_INTERVAL_SECOND = 15L
        private const val DEFAULT_FG_UPLOAD_INTERVAL_SECOND = 30L
        /**
         * Uses double-checked locking on the volatile field, so concurrent first calls still
         * create only one monitor.
         */
        fun getInstance(): ProcessLifecycleMonitor {
            var instance = sharedMonitor
            if (instance == null) {
                synchronized(this) {
                    instance = sharedMonitor
                    if (instance == null) {
                        instance = ProcessLifecycleMonitor()
                        sharedMonitor = instance
                    }
                }
            }
            return instance!!
        }
    }

    private var compositeDisposable = CompositeDisposable()
    private val lifecycleSubject = BehaviorSubject.create<Boolean>()
    /**
     * Zero means no visible sample is pending, either because the app is not yet visible or
     * because it has just left the foreground.
     */
    private val lastTime = AtomicLong(0)
    private fun logFgEvent(passedTimer: Long){
        // A zero or negative duration produces no event and no callback.
        if(passedTimer <= 0L) return
        GuruAnalytics.INSTANCE.logEvent("fg", attrs = mutableMapOf<String, Any>().apply {
            this["duration"] = passedTimer.toInt() //is millis
        })
        if(EventHandler.INSTANCE.canCallback){
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf(
                "duration" to passedTimer
            ))
        }
    }

    fun startObserver(context: Context, foregroundUploadIntervalSecond: Long? = null) {
        // The interval is clamped: null or -5 gives 30 seconds, 10 is raised to 15, and 45 stays
        // 45.
        val uploadInterval = foregroundUploadIntervalSecond?.let {
            when {
                it < 0 -> DEFAULT_FG_UPLOAD_INTERVAL_SECOND
                it < MINIMUM_FG_UPLOAD_INTERVAL_SECOND -> MINIMUM_FG_UPLOAD_INTERVAL_SECOND
                else -> it
            }
        } ?: DEFAULT_FG_UPLOAD_INTERVAL_SECOND

        // The initial delay of zero makes the first tick immediate. combineLatest emits nothing
        // until lifecycleSubject has its first value, which is after the first ON_START.
        val timer = Flowable.interval(0, uploadInterval, TimeUnit.SECONDS)
        val pm = PreferencesManager.getInstance(context)

        //notify timer after first time visible
        compositeDisposable.add(Flowable.combineLatest<Long, Boolean, Boolean>(timer, lifecycleSubject.toFlowable(BackpressureStrategy.DROP),
            { _, isVisible -> isVisible })
            .observeOn(scheduler)
            .subscribe({
                // Example: ON_START at 1000 ms stores 1000 and returns. A tick at 31000 adds 30000
                // to the stored total. ON_PAUSE at 41000 computes 40000, resets the total to 0 and
                // logs 40000.
                val lastTimeBuffer = lastTime.get()
                val currentTime = SystemClock.elapsedRealtime()
                // A false flag stores 0, so later ticks while invisible return early below.
                lastTime.set(if (it) currentTime else 0)

                //do nothing when first activity visible
                if (lastTimeBuffer <= 0) return@subscribe

                // Keeping the running total in PreferencesManager rather than in a field lets it
                // accumulate across ticks until the next pause.
                val totalDuration = (pm.totalDurationFgEvent ?: 0) + currentTime - lastTimeBuffer

                if (it) { //add elapsed time for calcuating
                    pm.totalDurationFgEvent = totalDuration
                } else { //invisible, log event
                    pm.totalDurationFgEvent = 0
                    logFgEvent(totalDuration)
                }
            }, Timber::e))

        //start lifecycle check
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
    }

    fun endObserver() {
        compositeDisposable.dispose()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(eventObserver)
    }

    /**
     * Only ON_START and ON_PAUSE change the flag, so after a pause the flag stays false until the
     * next ON_START, even if ON_RESUME comes first.
     */
    private val eventObserver : LifecycleEventObserver = LifecycleEventObserver { _, event ->
        when(event){
            Lifecycle.Event.ON_START -> {
                Timber.d("${TAG}_ON_START")
                lifecycleSubject.onNext(true)

                if(EventHandler.INSTANCE.canCallback){
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                Timber.d("${TAG}_ON_RESUME")
            }

            Lifecycle.Event.ON_PAUSE -> {
                Timber.d("${TAG}_ON_PAUSE")
                lifecycleSubject.onNext(false)

                if(EventHandler.INSTANCE.canCallback){
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
                }
            }

            Lifecycle.Event.ON_STOP -> {
                Timber.d("${TAG}_ON_STOP")
            }

            else -> {}
        }
    }

}
