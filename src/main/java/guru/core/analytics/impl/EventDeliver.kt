/*
 * The contract by which analytics events and user properties are handed on to a delivery target.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

interface EventDeliver {

    /**
     * deliver property
     */
    fun deliverProperty(name: String, value: String)


    /**
     * deliver event
     */
    fun deliverEvent(item: EventItem, options: AnalyticsOptions)
}
