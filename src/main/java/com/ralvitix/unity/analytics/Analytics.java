/*
 * Static bridge from Unity to the GuruAnalytics SDK. init finds the current Unity activity by
 * reflection and builds the SDK from the constants below, on the activity's UI thread and only in
 * the main process. The setters and logEvent overloads then forward to the instance from
 * GuruAnalytics.Companion.getINSTANCE(), and most of them log what they passed. String event
 * parameters arrive as one encoded string that buildParams turns into a map; it clamps two revenue
 * keys to a floor and reports each clamp as a separate 'tch_error' event.
 */
package com.ralvitix.unity.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import guru.core.analytics.GuruAnalytics;
import guru.core.analytics.data.model.AnalyticsOptions;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

    private static final String TAG = "[ANA]";
    public static final String VERSION = "1.7.0";

    /**
     * These tuning values are used only by the builder in init.
     */
    public static final int BatchLimit = 15;
    public static final long UploadPeriodInSeconds = 60;
    public static final long StatUploadDelayInSeconds =10;
    public static final int EventExpiredInDays = 7;
    public static final boolean PersistableLog = true;

    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private static Activity _unityActivity;

    /**
     * Always reports true; it does not check whether the SDK was built.
     */
    private static boolean isAvailable() {
        return true;
    }

    public static Activity getActivity() {
        if (_unityActivity == null) {
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                // currentActivity is a static field, so the object passed to get is ignored. Any
                // of the caught failures is logged and null is returned.
                _unityActivity = (Activity) classtype.getDeclaredField("currentActivity").get(classtype);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return _unityActivity;
    }

    public static void init(final String xAppId, final String xDeviceInfo, final boolean isDebug) {
        Log.d(TAG, "Init Guru Analytics.    version:" + VERSION + "    isDebug:" + isDebug);
        final Activity curActivity = getActivity();
        // The build runs later on the UI thread, so init returns before the SDK exists, and calls
        // made right after it may run first.
        curActivity.runOnUiThread (new Runnable () {
            @Override
            public void run() {
                Context context = curActivity.getBaseContext();
                if (ProcessUtils.isMainProcess(context)) {
                    new GuruAnalytics.Builder(context)
                            .setBatchLimit(BatchLimit)
                            .setUploadPeriodInSeconds(UploadPeriodInSeconds)
                            .setStartUploadDelayInSecond(StatUploadDelayInSeconds)
                            .setEventExpiredInDays(EventExpiredInDays)
                            .isDebug(isDebug)
                            .isPersistableLog(PersistableLog)
                            .setXAppId(xAppId)
                            .setXDeviceInfo(xDeviceInfo)
                            .build();
                    // Logged only when the main-process check passed and the builder returned.
                    Log.d(TAG, "Guru Analytics is init success");
                }
            }
        });
    }

    public static boolean isDebug() {
        return GuruAnalytics.Companion.getINSTANCE().isDebug();
    }

    public static void setDebug(final boolean debug) {
        GuruAnalytics.Companion.getINSTANCE().setDebug(debug);
    }

    public static void setUid(final String uid) {
        GuruAnalytics.Companion.getINSTANCE().setUid(uid);
        Log.d(TAG, " setUid:" + uid);
    }

    public static void setAdId(final String adId) {
        GuruAnalytics.Companion.getINSTANCE().setAdId(adId);
        Log.d(TAG, " setAdId:" + adId);
    }

    public static void setAdjustId(final String adjustId) {
        GuruAnalytics.Companion.getINSTANCE().setAdjustId(adjustId);
        Log.d(TAG, " setAdjustId:" + adjustId);
    }

    public static void setFirebaseId(final String id) {
        GuruAnalytics.Companion.getINSTANCE().setFirebaseId(id);
        Log.d(TAG, " setFirebaseId:" + id);
    }

    public static void setDeviceId(final String deviceId) {
        GuruAnalytics.Companion.getINSTANCE().setDeviceId(deviceId);
        Log.d(TAG, " setDeviceId:" + deviceId);
    }

    public static void setScreen(final String screenName) {
        GuruAnalytics.Companion.getINSTANCE().setScreen(screenName);
        Log.d(TAG, " setScreen:" + screenName);
    }

    public static void setUserProperty(final String key, final String val) {
        GuruAnalytics.Companion.getINSTANCE().setUserProperty(key, val);
        Log.d(TAG, " setUserProperty   key:" + key + "  val: " + val);
    }

    public static void logEvent(final String key, final int val) {
        // Sends the value in the category form, with no action or label.
        logEvent(key, val, null, null);
    }

    public static void logEvent(final String key, String params) {
        // A malformed pair is left out; a null params string gives a null bundle, and the event is
        // then sent with no parameters.
        final Map<String, ?> bundle = buildParams(params);
        // The three slots after the key are left null, and the parsed map goes in as the parameter
        // map.
        GuruAnalytics.Companion.getINSTANCE().logEvent(key, null, null, null, bundle, new AnalyticsOptions());
        Log.d(TAG, "LogEvent: [" + key + "]: [" + params + "]");
    }

    public static void logEvent(final String category, final int value, String action, String label) {
        // The SDK takes these in category, action, label, value order, which differs from this
        // method's signature.
        GuruAnalytics.Companion.getINSTANCE().logEvent(category, action, label, value, null, new AnalyticsOptions());
    }

    // Parses "key:<type><value>" pairs separated by commas; type is 'i' (int), 'd' (double) or anything else (string).
    private static Map<String, ?> buildParams(String params) {
        // Example: 'level:i5,score:d2.5,name:sbob' gives level=5 (int), score=2.5 (double) and
        // name='bob' (string). The first character after ':' is always taken as the type, so
        // 'name:bob' stores 'ob'.
        try {
            Log.w(TAG, "params: " + params);
            String[] modelParams = params.split(",");
            if (modelParams != null && modelParams.length > 0) {
                Map<String, Object> bundle = new HashMap<String, Object>();
                for (int i = 0; i < modelParams.length; i++) {
                    String param = modelParams[i];
                    if (param == null || param == "")
                        continue;

                    // The text after the first ':' is the value, colons included. A pair with no
                    // ':' is skipped.
                    String[] unit = param.split(":", 2);
                    if (unit.length > 1) try {
                        String key = unit[0];
                        // An empty value after ':' throws here, and only this pair is skipped.
                        String field = unit[1].substring(0, 1);
                        String value = unit[1].substring(1);

                        // Type letters are case-sensitive: 'I5' falls to the string case and
                        // stores '5'.
                        switch (field) {
                            case "i":
                                // An unparsable number skips this pair; the others stay.
                                bundle.put(key, Integer.parseInt(value));
                                break;
                            case "d":
                                double dvalue = Double.parseDouble(value);
                                // Example: 'tch_ad_rev_roas_001:d0.004' first sends a tch_error
                                // event with value '0.004', then stores 0.01 in the map.
                                if (key.equals("tch_ad_rev_roas_001") && dvalue < 0.01) {
                                    onTchErrorEvent(key, value, dvalue);
                                    dvalue = 0.01;
                                }
                                // The second key has its own floor of 0.2; each key is checked
                                // only against its own floor.
                                if (key.equals("tch_ad_rev_roas_02") && dvalue < 0.2) {
                                    onTchErrorEvent(key, value, dvalue);
                                    dvalue = 0.2;
                                }
                                bundle.put(key, dvalue);
                                // Logs the unclamped input, not the value that was stored.
                                Log.w(TAG,"value: " + value + "    double: " + Double.parseDouble(value));
                                break;
                            default:
                                bundle.put(key, value);
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Build Params Error: " + e.getMessage());
                    }
                }
                // The map may be empty when every pair was skipped; the event is then sent with an
                // empty map.
                return bundle;
            }
        } catch (Exception e) {
            Log.e(TAG, "Build Params Error: " + e.getMessage());
        }
        return null;
    }

    private static void onTchErrorEvent(final String key, final String value, double dvalue) {
        // All three values are stored as strings, and dvalue is the value before clamping.
        // buildParams runs before the main event is sent, so this error event goes out first.
        Map<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("value", value);
        map.put("dvalue", "" + dvalue);
        GuruAnalytics.Companion.getINSTANCE().logEvent("tch_error", null, null, null, map, new AnalyticsOptions());
    }
}
