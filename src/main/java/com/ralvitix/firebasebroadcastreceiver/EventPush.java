/*
 * Gson turns these plain public fields into the push event's JSON. They hold the event type and
 * time, a serverParams string that starts as an empty JSON object, and a nested device record.
 * That record is created up front so callers can fill its fields directly.
 */
package com.ralvitix.firebasebroadcastreceiver;

/**
 * The JSON body of a push event, written with Gson.
 */
public class EventPush {

    public String eventType;
    public String appEventTime;
    /**
     * serverParams holds JSON as text, so Gson writes it as an escaped string value, not a nested
     * object.
     */
    public String serverParams = "{}";
    public DeviceData deviceData = new DeviceData();

    public static class DeviceData {
        public String brand;
        public String language;
        public String locale;
        public String model;
        public String timezone;
        public String uid;
        public String androidId;
        public String appCountry;
        public String appIdentifier;
        public String appVersion;
        public String deviceCountry;
        public String deviceId;
        public String deviceToken;
        public String deviceType;
        public String pushDeviceType;
    }
}
