/*
 * Codes passed to the listeners registered through addEventHandler, each with an optional message.
 */
package guru.core.analytics.handler

enum class AnalyticsCode {
    INIT_DEVICE_INFO,
    NETWORK_AVAILABLE,
    NETWORK_LOST,
    PERIODIC_WORK_ENQUEUE,
    STATE_INITIALIZED,
    EVENT_FG,
    LIFECYCLE_START,
    LIFECYCLE_PAUSE
}
