// A stand-in for Google Mobile Ads' MobileAds, written for this project.
package com.google.android.gms.ads;

import android.content.Context;

/** Ads SDK setup; the stand-in needs none. */
public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
