/*
 * Holds the app ID that MainActivity passes to the ad SDK.
 */
package com.meltatra.blowtounlock;

public class AdvertiseID {
    public static String startAppId = "YOUR_STARTAPP_APP_ID";
}
