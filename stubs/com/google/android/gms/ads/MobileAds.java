/*
 * Stand-in for Google's Mobile Ads SDK (an ad service, not rebuilt here): initialisation keeps the
 * app id and nothing more.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
