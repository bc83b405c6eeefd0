/*
 * Keeps process-wide identity fields and user properties in concurrent maps and turns each
 * EventItem into a database row. deriveEvent copies both maps at that moment, so later setters do
 * not change events already made. It wraps parameters in typed ParamValues and stores the event as
 * Gson JSON next to its column values.
 */
package guru.core.analytics.data.store

import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.GsonUtil

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object EventInfoStore {

    /**
     * A new id for each process; rows are stamped with it.
     */
    val SESSION: String = UUID.randomUUID().toString()

    private const val EVENT_VERSION = 1

    /**
     * Setters replace by key, so the last value for each key wins. Nothing here ever removes an
     * entry.
     */
    private val info = ConcurrentHashMap<String, String>()
    private val properties = ConcurrentHashMap<String, String>()

    fun setUid(uid: String) { info["uid"] = uid }

    fun setAdId(adId: String) { info["adId"] = adId }

    fun setAdjustId(adjustId: String) { info["adjustId"] = adjustId }

    fun setFirebaseId(firebaseId: String) { info["firebaseId"] = firebaseId }

    fun setDeviceId(deviceId: String) { info["deviceId"] = deviceId }

    fun setScreen(screenName: String) { info["screen"] = screenName }

    fun setUserProperty(name: String, value: String) { properties[name] = value }

    fun deriveEvent(item: EventItem, priority: Int): EventEntity {
        val param = HashMap<String, Any>()
        item.itemCategory?.let { param["item_category"] = toParamValue(it) }
        item.itemName?.let { param["item_name"] = toParamValue(it) }
        item.value?.let { param["value"] = toParamValue(it) }
        // params are applied last, so a params key named value, item_name or item_category
        // overwrites the field set above.
        item.params?.forEach { (key, value) -> param[key] = toParamValue(value) }
        val event = Event(
            timestamp = System.currentTimeMillis(),
            event = item.eventName,
            info = HashMap(info),
            param = param,
            properties = HashMap(properties),
            eventId = UUID.randomUUID().toString()
        )
        // id and at repeat the event's eventId and timestamp, so the columns match the JSON. Every
        // new row starts with status 0.
        return EventEntity(
            id = event.eventId,
            session = SESSION,
            json = GsonUtil.gson.toJson(event),
            ext = "",
            priority = priority,
            status = 0,
            at = event.timestamp,
            event = event.event,
            version = EVENT_VERSION
        )
    }

    /**
     * Integral types become a Long, other Numbers a Double, and anything else its toString. For
     * example, 3 gives i=3, 1.5f gives d=1.5, and true gives s="true".
     */
    private fun toParamValue(value: Any): ParamValue = when (value) {
        is Int, is Long, is Short, is Byte -> ParamValue(i = (value as Number).toLong())
        is Number -> ParamValue(d = value.toDouble())
        else -> ParamValue(s = value.toString())
    }
}
