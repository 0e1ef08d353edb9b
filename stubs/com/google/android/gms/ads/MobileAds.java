// Stand-in for the Google Mobile Ads SDK's entry point (the ad service is not rebuilt here):
// there is no ad server to set up, so initialize has nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
