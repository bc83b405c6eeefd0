/*
 * Drives the Unity-side analytics bridge once under Robolectric. It builds an activity for
 * UnityPlayer and points the analytics instance's uploads at the collector. It then sends init, a
 * uid, a user property and two events. Finally it pumps the main looper until the collector
 * records one upload or the loop runs out.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralvitix.host.StandInServer;
import com.ralvitix.unity.analytics.Analytics;
import com.unity3d.player.UnityPlayer;

import guru.core.analytics.GuruAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Does Unity's part and no more: the game's activity, the bridge calls, and the collector
 * (the stand-in server). Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        StandInServer collector = new StandInServer(Collections.emptyMap());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Points event uploads at the collector's baseUrl.
        GuruAnalytics.Companion.getINSTANCE().setUploadEventBaseUrl(activity, collector.baseUrl());

        Analytics.init("app-1", "device-info-1", true);
        Analytics.setUid("u-42");
        Analytics.setUserProperty("tier", "gold");
        Analytics.logEvent("level_up", 3);
        Analytics.logEvent("purchase", "item:sSword,price:d1.5,count:i2");

        StandInServer.Receipt receipt = null;
        // Each pass advances the looper's clock 100 ms, running due tasks, then waits up to 100 ms
        // of real time for a receipt. The loop stops at the first receipt, or after 600 passes,
        // about a minute.
        for (int i = 0; i < 600 && receipt == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            receipt = collector.received.poll(100, TimeUnit.MILLISECONDS);
        }
        // The result is printed, not asserted, so a missing upload does not fail the run.
        System.out.println(receipt == null ? "No upload arrived" : "Upload received at " + receipt.path);
        collector.stop();
    }
}
