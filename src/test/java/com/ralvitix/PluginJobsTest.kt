/*
 * Exercises three plugin jobs under Robolectric. The push broadcast receiver reads settings from
 * Unity's player prefs and posts a DeviceReceive event to a collector. The free disk space query
 * is checked against stubbed storage figures. The vibration handler is checked for capability
 * queries, styles, timed repeats, custom waveforms and cancel, by comparing what the shadow
 * vibrator last played with the segments of the expected predefined effect.
 */
package com.ralvitix

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.google.gson.JsonParser
import com.ralvitix.androidplugin.AndroidPlugins
import com.ralvitix.firebasebroadcastreceiver.FirebaseBroadcastReceiver
import com.ralvitix.host.StandInServer
import com.ralvitix.unity.utility.VibrationHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowVibrator
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun pushBroadcastPostsDeviceReceiveFromThePlayerPrefs() {
        val server = StandInServer(emptyMap())
        // commit() writes synchronously, so the values are stored before onReceive runs. The event
        // URL is stored URL-encoded, and the path check below shows it is decoded and that the
        // query string is not part of receipt.path.
        context.getSharedPreferences(context.packageName + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
            .putString("IPM_X_APP_ID", "app-9").putString("IPM_TOKEN", "token-9").putString("IPM_UID", "uid-9")
            .putString("deviceId", "device-9").putString("appVersion", "2.0")
            .putString("eventUrl", URLEncoder.encode(server.baseUrl() + "push/event?from=unity", "UTF-8"))
            .commit()

        FirebaseBroadcastReceiver().onReceive(context, Intent().putExtra("serverParams", """{"campaign":"c1"}"""))
        // !! fails the test if nothing arrives within ten seconds.
        val receipt = server.received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/push/event", receipt.path)
        assertEquals(listOf("app-9", "token-9", "uid-9"), listOf("X-APP-ID", "X-ACCESS-TOKEN", "X-UID").map { receipt.headers[it] })
        val json = JsonParser.parseString(receipt.json).asJsonObject
        assertEquals("DeviceReceive", json["eventType"].asString)
        // The extra is passed on as raw text, so it comes back as a JSON string, not an object.
        assertEquals("""{"campaign":"c1"}""", json["serverParams"].asString)
        val device = json["deviceData"].asJsonObject
        // deviceType is expected to be android although the prefs set no such key.
        assertEquals(listOf("uid-9", "device-9", "2.0", "android"), listOf("uid", "deviceId", "appVersion", "deviceType").map { device[it].asString })

        // Without the extra, serverParams keeps its default of {}.
        FirebaseBroadcastReceiver().onReceive(context, Intent())
        assertEquals("{}", JsonParser.parseString(server.received.poll(10, TimeUnit.SECONDS)!!.json).asJsonObject["serverParams"].asString)
        server.stop()
    }

    @Test
    fun freeDiskSpaceIsTheDataPartitionsWholeMegabytes() {
        // Registers 2000 total, 1000 free and 700 available blocks, and only the available count
        // is expected to matter. With a 4096-byte block that is 2,867,200 bytes, and integer
        // division by 1,048,576 floors it to 2.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 700)
        assertEquals(700L * ShadowStatFs.BLOCK_SIZE / 1048576, AndroidPlugins.GetFreeDiskSpaceMB())
    }

    private fun vibrator(): ShadowVibrator = shadowOf(context.getSystemService(Vibrator::class.java))

    /** What the vibrator played last: Robolectric keeps the segments of the last effect. */
    @Suppress("UNCHECKED_CAST")
    private fun played() = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
        .apply { isAccessible = true }.get(null) as MutableList<Any>

    /**
     * A predefined effect is a Composed effect, so its segments are what the shadow records when
     * that effect plays.
     */
    private fun segments(effect: Int) = (VibrationEffect.createPredefined(effect) as VibrationEffect.Composed).segments

    /**
     * Advances the paused main looper's clock and runs any posted vibrations that fall due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun startVibrations(): VibrationHandler {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return VibrationHandler.getInstance().apply { initialize(activity) }
    }

    @Test
    fun vibrationQueriesStylesCustomAndCancel() {
        val handler = startVibrations()
        // Each capability query reads the current shadow state, as the second hasVibrator call
        // after setHasVibrator(true) shows.
        vibrator().setHasVibrator(false)
        vibrator().setHasAmplitudeControl(true)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
        assertEquals(listOf(false, true, false, true),
            listOf(handler.hasVibrator(), handler.hasAmplitudeControl(), handler.hasVibrationEffect(), handler.hasCustomVibrationsSupport()))
        vibrator().setHasVibrator(true)
        assertTrue(handler.hasVibrator())

        // Light and Selection both map to the tick effect. These styles play without any looper
        // idling.
        for ((style, effect) in listOf("Light" to VibrationEffect.EFFECT_TICK, "Medium" to VibrationEffect.EFFECT_CLICK,
                "Heavy" to VibrationEffect.EFFECT_HEAVY_CLICK, "Selection" to VibrationEffect.EFFECT_TICK)) {
            handler.vibrate("Vibrate", """{"style":"$style"}""")
            assertEquals(style, segments(effect), played())
        }
        // Cancel is sent with empty data.
        handler.vibrate("Cancel", "")
        assertTrue(vibrator().isCancelled)

        // These styles play once, once more after their interval, then stop. For example, Warning
        // plays at 0, nothing by 99 ms, again at 100 ms, and nothing in the next 200 ms.
        for ((style, interval, effect) in listOf(Triple("Warning", 100L, VibrationEffect.EFFECT_TICK),
                Triple("Success", 80L, VibrationEffect.EFFECT_CLICK), Triple("Error", 50L, VibrationEffect.EFFECT_DOUBLE_CLICK),
                Triple("Double", 150L, VibrationEffect.EFFECT_HEAVY_CLICK))) {
            handler.vibrate("Vibrate", """{"style":"$style"}""")
            // idle(0) runs tasks already due without moving the clock, so a first play that was
            // posted is counted.
            idle(0)
            assertEquals(style, segments(effect), played())
            // Clearing the shadow's list lets the next check tell a new play from the last one.
            played().clear()
            idle(interval - 1)
            assertTrue(style, played().isEmpty())
            idle(1)
            assertEquals(style, segments(effect), played())
            played().clear()
            idle(interval * 2)
            assertTrue(style, played().isEmpty())
        }

        // Custom plays its own pattern once: the shadow holds the pattern as given and repeat -1,
        // meaning no repeat.
        handler.vibrate("Vibrate", """{"style":"Custom","pattern":[0,100,50,200],"intensities":[0,255,0,128]}""")
        assertArrayEquals(longArrayOf(0, 100, 50, 200), vibrator().pattern)
        assertEquals(-1, vibrator().repeat)
    }

    @Test
    fun customWithPatternOnlyAndUnknownStylesOrCommandsAreIgnored() {
        val handler = startVibrations()
        // A Custom style without a pattern, an unknown style, and an unknown command with non-JSON
        // data are each expected to play nothing, even after 500 ms, and to throw nothing.
        handler.vibrate("Vibrate", """{"style":"Custom","intensities":[255]}""")
        handler.vibrate("Vibrate", """{"style":"Rumble","pattern":[0,40]}""")
        handler.vibrate("Shake", "not json")
        idle(500)
        assertTrue(played().isEmpty())

        // A pattern without intensities is still played.
        handler.vibrate("Vibrate", """{"style":"Custom","pattern":[0,30,20,40]}""")
        assertArrayEquals(longArrayOf(0, 30, 20, 40), vibrator().pattern)
    }
}
