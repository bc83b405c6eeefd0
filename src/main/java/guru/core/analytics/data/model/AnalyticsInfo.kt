/*
 * Carries analytics settings in one data class whose fields can be reassigned after construction.
 */
package guru.core.analytics.data.model

/**
 * If left unset, the settings give a 7-day event expiry and a zero upload start delay, with the
 * persistable log, callback handling and periodic work all switched on.
 */
data class AnalyticsInfo(
    var debug: Boolean = false,
    var batchLimit: Int? = null,
    var eventExpiredInDays: Int? = 7,
    var persistableLog: Boolean = true,
    var uploadPeriodInSeconds: Long? = null,
    var startUploadDelayInSecond: Long? = 0,
    var callbackEventHandler: Boolean = true,
    var isInitPeriodicWork: Boolean = true,
    var uploadEventBaseUrl: String? = null,
    var fgEventPeriodInSeconds: Long? = null,
    var xAppId: String? = null,
    var xDeviceInfo: String? = null
)
