/*
 * Stores analytics events in the database and holds any that arrive before start in an in-memory
 * queue. Once start runs, queued events are written first. Each later deliverEvent drains the
 * queue again before writing its own event, so earlier events are added ahead of newer ones.
 * Properties bypass the queue and go straight to EventInfoStore.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore

import timber.log.Timber

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

object EventDispatcher: EventDeliver {

    private val started: AtomicBoolean = AtomicBoolean(false)
    private val pendingEvents = ConcurrentLinkedQueue<Pair<EventItem, AnalyticsOptions>>()

    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            // Polling until null, rather than relying on the size check, also picks up events
            // offered by other threads during the drain.
            while (true) {
                val pending = pendingEvents.poll()
                if (pending == null) {
                    break
                }
                val entity = EventInfoStore.deriveEvent(pending.first, pending.second.priority)
                GuruAnalyticsDatabase.getInstance().eventDao()
                    .addEvent(entity)
            }
        }
    }

    /**
     * deliver property
     */
    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name, value)
    }


    /**
     * deliver event
     */
    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (started.get()) {
            Timber.d("EventDispatcher deliverEvent!")
            this.dispatchPendingEvent()
            val entity = EventInfoStore.deriveEvent(item, options.priority)
            GuruAnalyticsDatabase.getInstance().eventDao()
                .addEvent(entity)
        } else {
            Timber.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(item to options)
        }
    }

    fun start() {
        // compareAndSet makes start take effect once, so only the first caller switches delivery
        // on and drains the queue.
        if (started.compareAndSet(false, true)) {
            Timber.d("EventDispatcher started!")
            dispatchPendingEvent()
        }
    }
}
