/*
 * Stores queued analytics events in the Room Event table and hands them out for upload. Rows with
 * status 0 are pending. The load-and-mark methods read pending rows, lowest priority value first
 * and then oldest, and in the same transaction set them to 1 with the current
 * EventInfoStore.SESSION, so later loads skip them. updateEventDefault returns rows to pending.
 * deleteExpiredEvents drops old rows and reopens rows stamped by any other session.
 */
package guru.core.analytics.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore

@Dao
abstract class EventDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @Transaction
    abstract fun addEvent(eventEntity: EventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    @Transaction
    abstract fun addEvents(events: List<EventEntity>)

    @Delete
    @Transaction
    abstract fun deleteEvents(events: List<EventEntity>)

    /**
     * Deletes only once the table holds more than max rows, removing rows whose at falls among all
     * but the newest max timestamps; with 120 rows and max 100, the offset skips the 100 newest
     * and the 20 oldest go.
     */
    @Query("DELETE FROM Event WHERE (SELECT count(id) FROM Event) > :max AND at IN (SELECT at FROM Event ORDER BY at DESC LIMIT(SELECT count(id) FROM Event) OFFSET :max)")
    @Transaction
    abstract fun deleteExceedEvents(max: Int)

    @Transaction
    open fun deleteExpiredEvents(expiredAt: Long): Pair<Int, Int> {
        val deletedEvents = deleteEvents(expiredAt)
        val resetUploadingEvents = resetEventStateExceptSession(EventInfoStore.SESSION)
        return Pair(deletedEvents, resetUploadingEvents)
    }

    @Query("DELETE FROM Event WHERE at < :timestamp")
    abstract fun deleteEvents(timestamp: Long): Int

    @Query("SELECT * FROM Event WHERE status = 0 ORDER BY priority ASC, at ASC")
    abstract fun getAllEvents(): List<EventEntity>

    @Query("SELECT count(id) FROM Event WHERE status = 0")
    abstract fun getEventCount(): LiveData<Long>

    @Query("SELECT * FROM Event WHERE status = 0 ORDER BY priority ASC, at ASC LIMIT :limit")
    abstract fun getEvents(limit: Int): List<EventEntity>

    @Transaction
    open fun loadAndMarkAllUploadEvents(): List<EventEntity> {
        val events = getAllEvents()
        updateEventUploading(events)
        return events
    }

    @Transaction
    open fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> {
        val events = getEvents(limit)
        updateEventUploading(events)
        return events
    }

    @Query("UPDATE Event SET status = 0 WHERE session != :exceptSession")
    abstract fun resetEventStateExceptSession(exceptSession: String): Int

    fun updateEventDefault(events: List<EventEntity>) {
        updateEventState(EVENT_STATUS_DEFAULT, EventInfoStore.SESSION, getIds(events))
    }

    /**
     * Has no WHERE clause, so it sets every row.
     */
    @Query("UPDATE Event SET status = :status")
    abstract fun updateEventState(status: Int): Int

    @Query("UPDATE Event SET status = :status, session = :session WHERE id in (:keys)")
    abstract fun updateEventState(status: Int, session: String, keys: Array<String>)

    fun updateEventUploading(events: List<EventEntity>) {
        updateEventState(EVENT_STATUS_UPLOADING, EventInfoStore.SESSION, getIds(events))
    }

    private fun getIds(events: List<EventEntity>): Array<String> {
        return events.map { e -> e.id }.toTypedArray()
    }

    companion object {
        private const val EVENT_STATUS_DEFAULT = 0
        private const val EVENT_STATUS_UPLOADING = 1
    }
}
