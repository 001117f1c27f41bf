/*
 * Hosts the artists list fragment and two interstitial ads, and schedules prompts around them.
 * onCreate loads both ads, adds or recovers the fragment, schedules a rate-us dialog and asks for
 * storage permission. Each ad reloads itself after it closes. While the activity is started it is
 * registered on EventBus, so a ShowAdsNotify with message 1 shows whichever ad is loaded one
 * second later, trying the second ad first. The fragment handles a back press first, and the exit
 * dialog appears only when the fragment does not consume it.
 */
package com.norlavik.mapsforminecraftpe.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.norlavik.mapsforminecraftpe.R;
import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.ShowAdsNotify;
import com.norlavik.mapsforminecraftpe.fragments.ArtistsFragment;
import com.norlavik.mapsforminecraftpe.fragments.DialogRateUs;
import com.norlavik.mapsforminecraftpe.utils.RequestPermission;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {
    private ArtistsFragment mArtistFragment;
    private InterstitialAd mInterstitialAd;
    /**
     * onMessageEvent tries this ad first and falls back to mInterstitialAd when this one is not
     * loaded.
     */
    private InterstitialAd mInterstitialAd2;
    /**
     * The handler and runnable are kept in fields so that onDestroy can remove the pending rate-us
     * callback.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //change status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            // Passing 0 clears every system UI visibility flag on the decor view, so the status
            // bar takes its default appearance over the new color.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        //ad1
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Reloading on close starts a new request after each show, so isLoaded can become true
        // again before the next show.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // Load the next interstitial
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        //ad2
        mInterstitialAd2 = new InterstitialAd(this);
        mInterstitialAd2.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        mInterstitialAd2.loadAd(new AdRequest.Builder().build());
        mInterstitialAd2.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // Load the next interstitial
                mInterstitialAd2.loadAd(new AdRequest.Builder().build());
            }
        });

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.actionbar_name_artists);
        // A null bundle means a fresh start, so the fragment is added. After recreation, the
        // fragment manager has already restored it, so it is found by the same tag instead of
        // being added a second time.
        if (savedInstanceState == null) {
            mArtistFragment = new ArtistsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_activity, mArtistFragment, "mainFragment").commit();
        } else
            mArtistFragment = (ArtistsFragment) getSupportFragmentManager().findFragmentByTag("mainFragment");
        mHandler = new Handler();

        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable fires about 58.2 seconds after onCreate. The isFinishing check
                // stops it from adding a dialog to an activity that is closing.
                if (!isFinishing()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    // A missing key reads as 0, so the dialog shows on a new install. The positive
                    // button in onBackPressed stores 10, and because 10 is not below 3 the dialog
                    // never returns after that.
                    int count = prefs.getInt("count_launch", 0);
                    if (count < 3) {// не оценил приложение
                        if (getSupportFragmentManager().findFragmentByTag("rateus") == null) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            DialogRateUs rateUsDialog = new DialogRateUs();
                            transaction.add(rateUsDialog, "rateus");
                            // commitAllowingStateLoss lets the delayed callback commit even after
                            // the state has been saved, where a plain commit would throw.
                            transaction.commitAllowingStateLoss();
                        }//если фрагмента нет
                    }
                }
            }
        };
        mHandler.postDelayed(mRunnable, 58200);
        // Permission is requested only when it is not already granted, and the answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RequestPermission.setWriteExternalPermission(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the delayed rate-us runnable from running against a
        // destroyed activity.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first claim on the press, and a true return ends it here with no
        // dialog.
        if (mArtistFragment.backButtonWasPressed())
            return;//если не в главном фрагменте
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_save));
        builder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The market: scheme opens the store app directly. When no app handles it,
                    // startActivity throws ActivityNotFoundException and a centered toast is shown
                    // instead.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(MainActivity.this, "Couldn't launch the Google Play market", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // The value is written whether or not the store opened, so the rate-us dialog
                // stays suppressed either way.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putInt("count_launch", 10);
                editor.apply();
            }
        });
        // Of the three buttons, only this one finishes the activity. The other two leave it
        // running.
        builder.setNeutralButton(R.string.edit_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.setNegativeButton(R.string.edit_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and any other code is ignored. Success requires exactly
        // one result, and that result must be granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Fail", Toast.LENGTH_SHORT).show();
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This registration pairs with the unregister in onStop. EventBus throws if the same
        // subscriber is registered twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
        // The extra is removed after use, so a later onStart from the same intent, such as
        // returning from another activity, does not refresh again.
        if (getIntent().getStringExtra("refresh") != null) {
            if (mArtistFragment != null)
                mArtistFragment.onRefresh();
            getIntent().removeExtra("refresh");
        }
    }

    //show ad when open maps
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShowAdsNotify event) {
        // Only message 1 triggers an ad, and other values are ignored.
        if (event.message == 1) {
            // This handler is not the one cleared in onDestroy, so the isFinishing check inside is
            // what keeps the one-second delayed show off a closing activity.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing()){
                        if (mInterstitialAd2.isLoaded()) {
                            mInterstitialAd2.show();
                        } else {
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
