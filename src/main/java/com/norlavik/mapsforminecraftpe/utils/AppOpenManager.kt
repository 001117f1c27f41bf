package com.norlavik.mapsforminecraftpe.utils

import android.app.Activity
import android.content.res.Configuration
import android.util.Log
import com.norlavik.mapsforminecraftpe.MyApp
import com.norlavik.mapsforminecraftpe.ui.activities.MainActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback

class AppOpenManager(private val myApplication: MyApp) {
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAdLoadCallback? = null

    fun showAdIfAvailable(activity: Activity) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            Log.e("CHECK SHOWEN", "No");
            return
        }

        // If the app open ad is not available yet, load the ad.
        if (!isAdAvailable()) {
            Log.e("CHECK SHOWEN", "No");
            // Loads instead of showing; this call returns without displaying anything.
            fetchAd(activity)
            return
        }

        val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Set the reference to null so isAdAvailable() returns false.
                appOpenAd = null
                isShowingAd = false
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                isShowingAd = false
            }

            override fun onAdShowedFullScreenContent() {
                isShowingAd = true
            }
        }

        appOpenAd?.fullScreenContentCallback = fullScreenContentCallback

        appOpenAd?.show(activity)
        // Set right after show() rather than waiting for onAdShowedFullScreenContent, so a second
        // call in the meantime returns early. Dismissal, a show failure or destroyAds() clears it.
        isShowingAd = true
    }

    fun destroyAds(){
        appOpenAd = null
        isShowingAd = false
    }

    companion object {
        /**
         * Lives in the companion, so the flag is shared by every AppOpenManager instance; one
         * manager showing an ad blocks all others until the ad is dismissed or fails to show.
         */
        private var isShowingAd = false
    }

    private fun fetchAd(activity: Activity) {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return
        }
        loadCallback = object : AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                if (activity is MainActivity) {
                    if (!activity.isFinishing()) {
                        // Shows the ad as soon as it loads, but only into a MainActivity that is
                        // not finishing; any other activity just keeps the ad for a later call.
                        showAdIfAvailable(activity)
                    }
                }
                Log.e("CHECK SHOWEN", "Loaded");
                super.onAdLoaded(ad)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                // Clears any stored ad so isAdAvailable() stays false and the next show call
                // fetches again.
                appOpenAd = null
            }
        }

        val request: AdRequest = MyConfig.getAds(myApplication.applicationContext)
        val orientation = activity.resources.configuration.orientation
        // The ad is requested for the activity's orientation at fetch time; every non-portrait
        // value, including undefined, asks for landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppOpenAd.load(
                myApplication, "YOUR_AD_UNIT_ID", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback as AppOpenAdLoadCallback
            )
        } else {
            AppOpenAd.load(
                myApplication, "YOUR_AD_UNIT_ID", request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE, loadCallback as AppOpenAdLoadCallback
            )
        }
    }

    /** Check if ad exists and can be shown.  */
    private fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }
}
