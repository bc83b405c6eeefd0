/*
 * Gson-mapped record of one analytics event: timestamp, name, optional string info and properties
 * maps, a free-form param map and an event id.
 */
package guru.core.analytics.data.db.model

import com.google.gson.annotations.SerializedName

data class Event(
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("event")
    val event: String,
    @SerializedName("info")
    val info: Map<String, String>?,
    @SerializedName("param")
    val param: Map<String, Any>?,
    @SerializedName("properties")
    val properties: Map<String, String>?,
    @SerializedName("eventId")
    val eventId: String,
) {
}
