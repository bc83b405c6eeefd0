/*
 * On each broadcast, onReceive saves the 'serverParams' extra and opens the app's
 * '<package>.v2.playerprefs' SharedPreferences into static fields. evenPush then builds a
 * 'DeviceReceive' EventPush from the current UTC time, device details and the identifiers kept in
 * those preferences. It serializes the event with Gson and hands it to HttpPost along with the URL
 * and header values. The static fields are the only link between the two steps, so a direct call
 * to evenPush uses whatever the last broadcast left there.
 */
package com.ralvitix.firebasebroadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FirebaseBroadcastReceiver extends BroadcastReceiver {

    public static String serverParams;
    public static SharedPreferences preferences;
    public static String eventUrl, X_APP_ID, X_ACCESS_TOKEN, X_UID;

    public static void evenPush()
    {
        EventPush eventPush = new EventPush();

        // The literal 'Z' in the pattern is only accurate because the next line switches the
        // formatter to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sdfStr = sdf.format(new Date());

        eventPush.eventType = "DeviceReceive";
        eventPush.appEventTime = sdfStr;

        eventPush.deviceData.brand = getDeviceBrand();
        eventPush.deviceData.language = getSystemLanguage();
        eventPush.deviceData.locale= getLocale();
        eventPush.deviceData.model = getSystemModel();
        eventPush.deviceData.timezone = getTimeZone();

        if(preferences != null)
        {
            // Absent keys give empty strings. IPM_UID is read twice, once for the request header
            // value and once for the JSON body.
            X_APP_ID = preferences.getString("IPM_X_APP_ID", "");
            X_ACCESS_TOKEN = preferences.getString("IPM_TOKEN", "");
            X_UID = preferences.getString("IPM_UID", "");
            eventPush.deviceData.uid = preferences.getString("IPM_UID", "");
            eventPush.deviceData.androidId = preferences.getString("androidId", "");
            eventPush.deviceData.appCountry = preferences.getString("appCountry", "");
            eventPush.deviceData.appIdentifier = preferences.getString("appIdentifier", "");
            eventPush.deviceData.appVersion = preferences.getString("appVersion", "");
            eventPush.deviceData.deviceCountry = preferences.getString("deviceCountry", "");
            eventPush.deviceData.deviceId = preferences.getString("deviceId", "");
            eventPush.deviceData.deviceToken = preferences.getString("deviceToken", "");
            // The URL is stored encoded and is decoded just before the request is made.
            eventUrl = preferences.getString("eventUrl", "");
        }


        eventPush.deviceData.deviceType = "android";
        eventPush.deviceData.pushDeviceType = "android";

        // With no extra on the broadcast, this field keeps EventPush's own default.
        if(serverParams!=null)
        {
            eventPush.serverParams = serverParams;
        }

        String eventPushJson = new GsonBuilder().create().toJson(eventPush);
        Log.e("EventPush", "eventPushJson json: " + eventPushJson);
        try {
            // Every Java platform must support UTF-8, so the catch below only logs.
            eventUrl = URLDecoder.decode(eventUrl, "UTF-8");
            HttpPost httpPost = new HttpPost();
            // HttpPost receives its arguments in this order: URL, JSON body, app id, token, uid.
            httpPost.execute(eventUrl, eventPushJson, X_APP_ID, X_ACCESS_TOKEN, X_UID);
        } catch(UnsupportedEncodingException ex){
            Log.e("EventPush", "URLDecoder eventUrl: " + ex);
        }

    }

    public static String getDeviceBrand() {
        return Build.BRAND; // e.g. samsung
    }

    public static String getLocale(){
        Locale locale = null;
        //NOTE: LocaleList is only available from API 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The first LocaleList entry is the user's top preferred locale. The result looks like
            // 'en-US', or 'en-' when the locale has no country.
            locale = LocaleList.getDefault().get(0);
        }else{
            locale = Locale.getDefault();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID(); // e.g. Asia/Shanghai
    }

    public static String getTimeZone() {
        // false asks for the standard-time name, so the result stays "CST" even during daylight
        // time.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT); // e.g. CST
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("EventPush", "Got FCM from aar!");

        // A broadcast without this extra sets the field to null, replacing any earlier value.
        serverParams = intent.getStringExtra("serverParams");
        Log.e("EventPush", "serverParams: " + serverParams);

        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        Log.e("EventPush", "packageName: " + packageName);

        preferences = context.getSharedPreferences(packageName + ".v2.playerprefs", Context.MODE_PRIVATE);

        // This call must come after both assignments above, since evenPush reads serverParams and
        // preferences from the static fields.
        evenPush();
    }
}
