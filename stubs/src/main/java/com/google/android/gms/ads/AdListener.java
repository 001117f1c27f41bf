// A stand-in for Google Mobile Ads' AdListener, written for this project.
package com.google.android.gms.ads;

/** Ad events, called on the main thread; override the ones needed. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
