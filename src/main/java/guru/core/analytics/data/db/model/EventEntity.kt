/*
 * Room row of the Event table, keyed by id, holding an event's serialized json plus its session,
 * priority, upload status, timestamp, name and version.
 */
package guru.core.analytics.data.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * json is the only var; the schema default for priority is EventPriority.DEFAULT, which is 10.
 */
@Entity(tableName = "Event")
data class EventEntity(@PrimaryKey
                       @ColumnInfo(name = "id") val id: String,
                       @ColumnInfo(name = "session") val session: String,
                       @ColumnInfo(name = "json") var json: String,
                       @ColumnInfo(name = "ext") val ext: String,
                       @ColumnInfo(defaultValue = EventPriority.DEFAULT.toString(), name = "priority") val priority: Int,
                       @ColumnInfo(name = "status") val status: Int, //0 default, 1 uploading
                       @ColumnInfo(name = "at") val at: Long,
                       @ColumnInfo(name = "event") val event: String,
                       @ColumnInfo(name = "version") val version: Int
) {
}
