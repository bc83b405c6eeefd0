/*
 * A single shared dispatcher that passes analytics codes, with an optional map serialized to JSON
 * by Gson, to every registered listener, but only while canCallback is true.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil

import java.util.concurrent.CopyOnWriteArraySet

class EventHandler private constructor() {

    var canCallback: Boolean = false
    /**
     * A copy-on-write set lets listeners be added or removed during a notification, and a given
     * lambda instance is held once.
     */
    private val listeners = CopyOnWriteArraySet<((AnalyticsCode, String?) -> Unit)>()

    fun addEventHandler(callback: (AnalyticsCode, String?) -> Unit) {
        listeners.add(callback)
    }

    fun removeEventHandler(callback: (AnalyticsCode, String?) -> Unit) {
        listeners.remove(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun hasListener(): Boolean {
        return listeners.isNotEmpty()
    }

    fun notifyEventHandler(code: AnalyticsCode, map: Map<String, Any?>? = null) {
        if (canCallback) {
            listeners.forEach {
                // A null or empty map reaches listeners as null; for example, emptyMap() yields
                // (code, null).
                it.invoke(code, if (map.isNullOrEmpty()) null else GsonUtil.gson.toJson(map))
            }
        }
    }

    companion object {
        val INSTANCE: EventHandler by lazy { EventHandler() }
    }
}
