/*
 * Room type converters that map nullable Date values to epoch-millisecond Long columns and back,
 * passing null through unchanged.
 */
package guru.core.analytics.data.db.utils

import androidx.room.TypeConverter

import java.util.Date

/**
 * @InternalApi
 */
internal class Converters {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
