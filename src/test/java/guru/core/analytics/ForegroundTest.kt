/*
 * Measures foreground time from the activity lifecycle on Robolectric's paused main looper. The
 * first test builds the library with a fresh StandInServer, keeps an activity visible while five
 * seconds are idled, and expects the fg event to report 5000 to 6000 ms. The second test starts
 * ProcessLifecycleMonitor directly, with a TestScheduler as the RxJava computation scheduler, so
 * its periodic saving fires only when time is advanced by hand.
 */
package guru.core.analytics

import android.app.Activity
import android.os.Looper
import com.ralvitix.host.StandInServer
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.impl.ProcessLifecycleMonitor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Foreground time. Each test needs the lifecycle monitor to itself, and the monitor is a
 * singleton: the interval rule is tested in its own JVM, below.
 */
@RunWith(RobolectricTestRunner::class)
class ForegroundTest {

    @Test
    fun leavingTheForegroundSendsAnFgEventWithTheVisibleTime() {
        val context = RuntimeEnvironment.getApplication()
        val server = StandInServer(emptyMap())
        GuruAnalytics.INSTANCE.setUploadEventBaseUrl(context, server.baseUrl())
        GuruAnalytics.Builder(context).setUploadPeriodInSeconds(1).setStartUploadDelayInSecond(0).build()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        Thread.sleep(500)
        // The five seconds idled here are the visible time the fg event is expected to report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.pause().stop()
        // Idling after the stop lets the move to the background be handled, so the fg event is
        // logged and then uploaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val duration = server.awaitEvent("fg").param()["duration"].asJsonObject["i"].asLong
        assertTrue("$duration", duration in 5_000..6_000)
    }
}

@RunWith(RobolectricTestRunner::class)
class ForegroundIntervalTest {

    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    @Test
    fun visibleTimeIsAddedEvery15SecondsAtLeast() {
        val time = TestScheduler()
        // Every computation-scheduler timer now runs on TestScheduler time; @After resets the
        // plugins so other tests in the JVM get the real schedulers back.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        val context = RuntimeEnvironment.getApplication()
        val preferences = PreferencesManager.getInstance(context)
        ProcessLifecycleMonitor.getInstance().startObserver(context, 5)
        Robolectric.buildActivity(Activity::class.java).setup()
        time.triggerActions()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After 14 seconds nothing is saved yet. The 15th second triggers the save of the 3
        // seconds idled on the looper, so totalDurationFgEvent reaches 3000.
        time.advanceTimeBy(14, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertEquals(0L, preferences.totalDurationFgEvent)
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        waitUntil { preferences.totalDurationFgEvent == 3_000L }
    }
}
