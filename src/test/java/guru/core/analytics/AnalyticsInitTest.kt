/*
 * Checks that Analytics.init builds the library only in the app's main process, and only once the
 * main looper runs. It records each STATE_INITIALIZED code with the thread that delivered it and
 * its JSON. It then calls init from a worker thread under a faked process name: first a ":push"
 * process, then the package name itself, draining the main looper after each.
 */
package guru.core.analytics

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper
import android.os.Process
import com.google.gson.JsonParser
import com.ralvitix.unity.analytics.Analytics
import com.unity3d.player.UnityPlayer
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AnalyticsInitTest {

    @Test
    fun initBuildsOnTheUnityUiThreadInTheMainProcessOnly() {
        val context = RuntimeEnvironment.getApplication()
        val initialized = CopyOnWriteArrayList<Pair<Thread, String?>>()
        GuruAnalytics.INSTANCE.addEventHandler { code, json ->
            if (code == AnalyticsCode.STATE_INITIALIZED) initialized.add(Thread.currentThread() to json)
        }
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        fun runAs(processName: String) {
            activityManager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)))
            thread { Analytics.init("app-1", "info-1", false) }.join()
        }

        // A name with a ":push" suffix marks a secondary process, so even after idling the looper
        // no init code may appear.
        runAs(context.packageName + ":push")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(initialized.isEmpty())

        runAs(context.packageName)
        // The list is still empty here because the build has not run yet; it runs only when the
        // main looper is idled, and then on that looper's thread.
        assertTrue(initialized.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, initialized.single().first)
        // The init JSON is expected to report a batchLimit of 15, since init sets no batch limit
        // of its own.
        assertEquals(15, JsonParser.parseString(initialized.single().second).asJsonObject["batchLimit"].asInt)
    }
}
