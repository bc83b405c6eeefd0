/*
 * Drives the analytics pipeline end to end. Events logged through the Analytics bridge or
 * GuruAnalytics are stored in the event database, uploaded by the library to a StandInServer, and
 * checked there as parsed JSON. The @Before step builds the library only once per JVM, guarded by
 * the companion flag, so every test shares the same server, recorder, upload URL and seeded rows.
 * Tests that move the URL or cut the network put them back before they end. Database reads go
 * through io(), and waits poll with waitUntil because uploads run on their own schedule.
 */
package guru.core.analytics

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralvitix.host.StandInServer
import com.ralvitix.unity.analytics.Analytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.ConnectionStateMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * The analytics jobs through the bridge and the library as built by GuruAnalytics.Builder, once
 * for this JVM, uploading every second to the stand-in collector.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {

    companion object {
        val server = StandInServer(mapOf("collector.test" to "127.0.0.1", "localhost" to "127.0.0.2"))
        /**
         * Holds every code the recorder has received since the build, so
         * handlersGetCodesUntilRemoved can still find the build's codes whatever order the tests
         * run in.
         */
        val codes = CopyOnWriteArrayList<Pair<AnalyticsCode, String?>>()
        val recorder: (AnalyticsCode, String?) -> Unit = { code, json -> codes.add(code to json) }
        /**
         * A ShadowNetwork with id 1 that tests pass to ConnectionStateMonitor to report the device
         * going offline or online.
         */
        val network = ShadowNetwork.newInstance(1)
        var started = false

        /** The application the library was built with; Robolectric makes a new one for each test. */
        lateinit var app: android.app.Application

        /**
         * Runs the block on a new single-thread executor and blocks until its result is ready, so
         * the database is not touched from the test thread itself; an exception in the block comes
         * back wrapped by get().
         */
        fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

        /**
         * Builds a seeded row whose JSON carries its name as both event and eventId, in session
         * "old-session"; status and timestamp are chosen per row.
         */
        fun row(name: String, status: Int, at: Long) =
            EventEntity(name, "old-session", """{"event":"$name","eventId":"$name"}""", "", 10, status, at, name, 1)

        /** Names of every stored row, whatever its status. */
        fun rows(): List<String> = io {
            // Walks the cursor until moveToNext returns false, so an empty table gives an empty
            // list.
            GuruAnalyticsDatabase.getInstance().openHelper.readableDatabase.query("SELECT event FROM Event").use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }

    }

    /**
     * Used for per-test calls such as WorkManager and preferences; zipLogs is given app instead.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Only the first test in the JVM runs this setup, and its seeded rows and built library
        // then serve all the tests.
        if (started) return
        started = true
        app = context
        // Points the DNS-over-HTTPS base URL at the server, so fallback lookups reach its /resolve
        // handler and its host table.
        ServiceLocator.dnsBaseUrl = server.baseUrl()
        // The database is initialized before getInstance is used below to seed rows.
        GuruAnalyticsDatabase.initialize(context)
        val now = System.currentTimeMillis()
        // Seeds three rows before the build: a pending row from eight days ago, a pending row from
        // five days ago, and a current row with status 1. The tests expect the eight-day row to be
        // deleted and never sent, the other two to be uploaded, and exactly one deletion to be
        // counted.
        io {
            GuruAnalyticsDatabase.getInstance().eventDao().addEvents(listOf(
                row("expired_row", 0, now - TimeUnit.DAYS.toMillis(8)),
                row("five_days_row", 0, now - TimeUnit.DAYS.toMillis(5)),
                row("other_session_row", 1, now)))
        }
        // The recorder is added before build, so it also receives the codes sent during the build,
        // such as STATE_INITIALIZED and INIT_DEVICE_INFO.
        GuruAnalytics.INSTANCE.addEventHandler(recorder)
        // The URL is set before build, so even the first uploads go to the server.
        GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, server.baseUrl())
        // With a batch limit of 50, uploads every second and no start delay, events reach the
        // server well within the 20-second waits; the init JSON is expected to report batchLimit
        // 50.
        GuruAnalytics.Builder(context).setBatchLimit(50).setUploadPeriodInSeconds(1).setStartUploadDelayInSecond(0)
            .setEventExpiredInDays(3).setXAppId("app-2").setXDeviceInfo("info-2").build()
    }

    @Test
    fun loggedEventsAreUploadedAsGzipJsonAndLeaveTheDatabase() {
        // An int argument goes under value as {"i":n}. The four-argument form adds item_category
        // and item_name. The string form is a comma list of key:value pairs in which the first
        // letter of the value (s, d or i) picks the type.
        Analytics.logEvent("level_up", 3)
        Analytics.logEvent("shop", 5, "buy", "sword")
        Analytics.logEvent("purchase", "item:sSword,price:d1.5,count:i2")
        assertEquals(JsonParser.parseString("""{"value":{"i":3}}"""), server.awaitEvent("level_up").param())
        assertEquals(JsonParser.parseString("""{"item_category":{"s":"buy"},"item_name":{"s":"sword"},"value":{"i":5}}"""),
            server.awaitEvent("shop").param())
        assertEquals(JsonParser.parseString("""{"item":{"s":"Sword"},"price":{"d":1.5},"count":{"i":2}}"""),
            server.awaitEvent("purchase").param())
        // received holds every POST, so first picks the batch that carried level_up; that body
        // arrived gzipped and the server un-gzipped it.
        val receipt = server.received.first { it.json.contains("\"level_up\"") }
        assertTrue(receipt.gzipped)
        assertEquals("/event", receipt.path)
        assertEquals("app-2", receipt.headers["X-APP-ID"])
        assertEquals("info-2", receipt.headers["X-DEVICE-INFO"])
        assertEquals("ANDROID", JsonParser.parseString(receipt.json).asJsonObject["deviceInfo"].asJsonObject["platform"].asString)
        // Being uploaded is not enough: the test also waits until all three rows have left the
        // table.
        waitUntil { rows().none { it in setOf("level_up", "shop", "purchase") } }
    }

    @Test
    fun failedUploadPutsRowsBackToPending() {
        // The first upload of retry_me is answered 500. After 200 is restored a second upload is
        // expected, and all uploads of retry_me must share one eventId, so the row was retried
        // rather than logged again.
        server.answerWith(500)
        Analytics.logEvent("retry_me", 1)
        waitUntil { server.uploaded("retry_me").isNotEmpty() }
        server.answerWith(200)
        waitUntil { server.uploaded("retry_me").size >= 2 }
        assertEquals(1, server.uploaded("retry_me").map { it["eventId"] }.distinct().size)
        waitUntil { "retry_me" !in rows() }
    }

    @Test
    fun paramStringTypesFloorsAndMalformedInput() {
        // "nocolon" has no colon and is dropped. "raw:xyz" has the unknown type letter x, and the
        // expected JSON keeps the rest, "yz", as a string.
        Analytics.logEvent("typed", "lvl:i3,score:d2.5,name:sBob,nocolon,raw:xyz")
        // Doubles under keys starting tch_ad_rev_roas_ are expected to be raised to a floor: 0.005
        // under _001 becomes 0.01 and 0.1 under _02 becomes 0.2, while the _02b key keeps 0.1.
        Analytics.logEvent("floors", "tch_ad_rev_roas_001:d0.005,tch_ad_rev_roas_02:d0.1,tch_ad_rev_roas_02b:d0.1")
        // An int that will not parse (NaN) leaves the param object empty, but the event is still
        // uploaded.
        Analytics.logEvent("malformed", "count:iNaN")
        assertEquals(JsonParser.parseString("""{"lvl":{"i":3},"score":{"d":2.5},"name":{"s":"Bob"},"raw":{"s":"yz"}}"""),
            server.awaitEvent("typed").param())
        assertEquals(JsonParser.parseString("""{"tch_ad_rev_roas_001":{"d":0.01},"tch_ad_rev_roas_02":{"d":0.2},"tch_ad_rev_roas_02b":{"d":0.1}}"""),
            server.awaitEvent("floors").param())
        // One tch_error is expected for each raised value, carrying the key and the original value
        // as strings; the _02b key produces none.
        waitUntil { server.uploaded("tch_error").size >= 2 }
        assertEquals(setOf("tch_ad_rev_roas_001" to "0.005", "tch_ad_rev_roas_02" to "0.1"),
            server.uploaded("tch_error").map { it.param()["key"].asJsonObject["s"].asString to it.param()["value"].asJsonObject["s"].asString }.toSet())
        assertEquals(JsonObject(), server.awaitEvent("malformed").param())
    }

    @Test
    fun idsAndPropertiesAreCarriedInTheNextEvents() {
        // Each id and the screen are expected in the info object of the next event, and the user
        // property in its properties.
        Analytics.setUid("u-1")
        Analytics.setAdId("ad-1")
        Analytics.setAdjustId("adjust-1")
        Analytics.setFirebaseId("fb-1")
        Analytics.setDeviceId("dev-1")
        Analytics.setScreen("menu")
        Analytics.setUserProperty("tier", "gold")
        Analytics.logEvent("ids_check", 1)
        val event = server.awaitEvent("ids_check")
        assertEquals(JsonParser.parseString("""{"uid":"u-1","adId":"ad-1","adjustId":"adjust-1","firebaseId":"fb-1","deviceId":"dev-1","screen":"menu"}"""),
            event["info"])
        assertEquals("gold", event["properties"].asJsonObject["tier"].asString)
    }

    @Test
    fun debugFlagIsSetAndRead() {
        Analytics.setDebug(true)
        assertTrue(Analytics.isDebug())
        Analytics.setDebug(false)
        assertFalse(Analytics.isDebug())
    }

    @Test
    fun badOrReservedNamesAndKeysAreRefused() {
        // These event names are expected to throw: empty or blank, a leading digit or underscore,
        // a space, a dash or a non-ASCII letter, 129 characters, and "test".
        for (name in listOf("", " ", "1st", "_x", "has space", "dash-name", "é", "a".repeat(129), "test")) {
            assertThrows(name, IllegalArgumentException::class.java) { GuruAnalytics.INSTANCE.logEvent(name) }
        }
        // These property keys are refused: empty, a leading digit, a dot, or 25 characters.
        for (key in listOf("", "9key", "bad.key", "k".repeat(25))) {
            assertThrows(key, IllegalArgumentException::class.java) { Analytics.setUserProperty(key, "v") }
        }
        // All of these are accepted: a 128-character name is the longest allowed (one under the
        // refused 129), and a 24-character key is the longest allowed (one under 25).
        GuruAnalytics.INSTANCE.logEvent("tch_error")
        GuruAnalytics.INSTANCE.logEvent("fg")
        GuruAnalytics.INSTANCE.logEvent("Test_" + "a".repeat(123))
        Analytics.setUserProperty("k_" + "2".repeat(22), "v")
    }

    @Test
    fun eventsStaticsCountAllDeletedAndUploaded() {
        // Waiting for the seeded five-day row to upload ensures the start-up deletion of
        // expired_row is already counted in before.
        waitUntil { server.uploaded("five_days_row").isNotEmpty() }
        val before = GuruAnalytics.INSTANCE.getEventsStatics()
        Analytics.logEvent("count_me", 1)
        server.awaitEvent("count_me")
        // The uploaded count lags behind the upload itself, so the test polls for it to rise.
        // count_me adds one to eventCountAll, and the expired row remains the only deletion.
        waitUntil { GuruAnalytics.INSTANCE.getEventsStatics().eventCountUploaded > before.eventCountUploaded }
        val after = GuruAnalytics.INSTANCE.getEventsStatics()
        assertEquals(before.eventCountAll + 1, after.eventCountAll)
        assertEquals(1, after.eventCountDeleted)
    }

    @Test
    fun handlersGetCodesUntilRemoved() {
        // The build's codes sit in codes from setup. The STATE_INITIALIZED JSON carries the batch
        // limit, and the periodic work is reported with a 6h period.
        val initialized = codes.first { it.first == AnalyticsCode.STATE_INITIALIZED }.second
        assertEquals(50, JsonParser.parseString(initialized).asJsonObject["batchLimit"].asInt)
        assertTrue(codes.any { it.first == AnalyticsCode.INIT_DEVICE_INFO && it.second!!.contains("\"platform\":\"ANDROID\"") })
        assertTrue(codes.any { it.first == AnalyticsCode.PERIODIC_WORK_ENQUEUE && it.second!!.contains("\"6h\"") })
        val mine = CopyOnWriteArrayList<AnalyticsCode>()
        val listener: (AnalyticsCode, String?) -> Unit = { code, _ -> mine.add(code) }
        GuruAnalytics.INSTANCE.addEventHandler(listener)
        // Lost then available on the same network gives one code each, in that order, to every
        // handler still added. After removeEventHandler the listener receives nothing more, so
        // mine stays at 2.
        ConnectionStateMonitor.onLost(network)
        ConnectionStateMonitor.onAvailable(network)
        assertEquals(listOf(AnalyticsCode.NETWORK_LOST, AnalyticsCode.NETWORK_AVAILABLE), mine)
        GuruAnalytics.INSTANCE.removeEventHandler(listener)
        ConnectionStateMonitor.onLost(network)
        ConnectionStateMonitor.onAvailable(network)
        assertEquals(2, mine.size)
    }

    @Test
    fun uploadBaseUrlChangesAndIsSaved() {
        // A second server with an empty host table. The finally block puts the URL back and stops
        // this server, so later tests keep uploading to the shared server.
        val other = StandInServer(emptyMap())
        try {
            GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, other.baseUrl())
            Analytics.logEvent("moved", 1)
            other.awaitEvent("moved")
            // The new URL is also stored in preferences under update_event_base_url; an empty URL
            // is refused with IllegalArgumentException.
            assertEquals(other.baseUrl(), PreferencesManager.getInstance(context).getSharedPreferencesDirectly()
                .getString("update_event_base_url", null))
            assertThrows(IllegalArgumentException::class.java) { GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, "") }
        } finally {
            GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, server.baseUrl())
            other.stop()
        }
    }

    @Test
    fun nothingIsUploadedWhileOffline() {
        // Connectivity is tracked per network. With both networks up, losing cellular still leaves
        // network, so one_network_left uploads; losing network as well stops uploads.
        val cellular = ShadowNetwork.newInstance(2)
        ConnectionStateMonitor.onAvailable(network)
        ConnectionStateMonitor.onAvailable(cellular)
        ConnectionStateMonitor.onLost(cellular)
        Analytics.logEvent("one_network_left", 1)
        server.awaitEvent("one_network_left")
        ConnectionStateMonitor.onLost(network)
        Analytics.logEvent("offline_event", 1)
        // 2.5 seconds spans two one-second upload periods, so an upload would have shown up if one
        // had run.
        Thread.sleep(2500)
        assertTrue(server.uploaded("offline_event").isEmpty())
        ConnectionStateMonitor.onAvailable(network)
        server.awaitEvent("offline_event")
    }

    @Test
    fun periodicWorkUploadsEveryPendingEvent() {
        // The library enqueues one unique periodic work named GuruAnalytics, expected to be
        // ENQUEUED here.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("GuruAnalytics").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Going offline keeps the per-second uploader from sending these events, so only the
        // worker run can upload them.
        ConnectionStateMonitor.onLost(network)
        try {
            Analytics.logEvent("by_worker_a", 1)
            Analytics.logEvent("by_worker_b", 2)
            waitUntil { rows().containsAll(listOf("by_worker_a", "by_worker_b")) }
            io {
                // setAllConstraintsMet and setPeriodDelayMet let the enqueued work run now, as if
                // its constraints held and its period had passed.
                WorkManagerTestInitHelper.getTestDriver(context)!!.run {
                    setAllConstraintsMet(work.id)
                    setPeriodDelayMet(work.id)
                }
            }
            server.awaitEvent("by_worker_a")
            server.awaitEvent("by_worker_b")
            waitUntil { rows().none { it.startsWith("by_worker") } }
        } finally {
            ConnectionStateMonitor.onAvailable(network)
        }
    }

    @Test
    fun unresolvableHostFallsBackToDnsOverHttps() {
        // collector.test is unknown to the system resolver, so the upload can reach the server
        // only if the host is resolved through /resolve, which maps it to 127.0.0.1.
        GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, "http://collector.test:${server.port()}/")
        try {
            Analytics.logEvent("via_doh", 1)
            server.awaitEvent("via_doh")
        } finally {
            GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, server.baseUrl())
        }
    }

    @Test
    fun customDnsTriesSystemThenDnsOverHttpsThenFails() {
        val dns = CustomDns(context)
        val local = dns.lookup("localhost").map { it.hostAddress }
        assertFalse("127.0.0.2" in local)
        assertEquals(listOf("127.0.0.1"), dns.lookup("collector.test").map { it.hostAddress })
        assertThrows(UnknownHostException::class.java) { dns.lookup("nowhere.test") }
    }

    @Test
    fun persistentLogsAreWrittenAndZipped() {
        // setScreen is expected to write "setScreen:" and the screen name to the persistent log.
        // Any entry of the zip may hold it, and zipLogs is given app, the Application the library
        // was built with.
        Analytics.setScreen("zip_check_screen")
        val zip = GuruAnalytics.INSTANCE.zipLogs(app)!!
        ZipFile(zip).use { file ->
            assertTrue(file.entries().toList().any { file.getInputStream(it).reader().readText().contains("setScreen:zip_check_screen") })
        }
    }

    @Test
    fun startDeletesExpiredRowsAndResetsOtherSessions() {
        // The status-1 row from the old session and the five-day row are both expected to be
        // uploaded, while the eight-day row is neither sent nor kept.
        server.awaitEvent("other_session_row")
        server.awaitEvent("five_days_row")
        assertTrue(server.uploaded("expired_row").isEmpty())
        assertFalse("expired_row" in rows())
    }
}
