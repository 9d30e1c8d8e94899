/*
 * Hosts the three main tabs in one fragment container and switches between them from a bottom
 * navigation bar. On creation it initializes ads and requests storage write permission. It
 * redirects to PasswordActivity in check mode when a PIN is stored and the intent is not flagged
 * as coming from login, then starts NotificationService and shows the home tab. Between onStart
 * and onStop a single scheduler checks the interstitial ad every 30 seconds.
 */
package com.dalnonor.gramster.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import apk.tool.patcher.RemoveAds;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.fragment.HomeFragment;
import com.dalnonor.gramster.fragment.SearchFragment;
import com.dalnonor.gramster.fragment.SettingsFragment;
import com.dalnonor.gramster.util.NotificationService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 123;
    private InterstitialAd mInterstitialAd;
    FragmentManager fragmentManager = this.getSupportFragmentManager();
    /**
     * Each tab fragment is created once with the activity, so switching tabs puts the same
     * instance back into the container.
     */
    Fragment homeFragment = new HomeFragment();
    Fragment searchFragment = new SearchFragment();
    Fragment settingsFragment = new SettingsFragment();

    Boolean adOnScreen = false;
    private ScheduledExecutorService scheduler;
    private boolean isVisible;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = item -> {
        switch (item.getItemId()) {
            case R.id.navigation_home:
                changeFragment(homeFragment);
                return true;
            case R.id.navigation_search:
                changeFragment(searchFragment);
                return true;
            case R.id.navigation_settings:
                changeFragment(settingsFragment);
                return true;
        }
        return false;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        createAd();

        requestPerms();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


        // The empty default means no PIN is saved. With a PIN saved, only an intent carrying
        // isLogin=true skips the password screen.
        SharedPreferences pinPref = getSharedPreferences("PIN", MODE_PRIVATE);
        String pin = pinPref.getString("PIN", "");
        boolean isLogin = getIntent().getBooleanExtra("isLogin", false);
        if(!pin.equals("") && !isLogin){
            Intent password = new Intent(MainActivity.this, PasswordActivity.class);
            password.putExtra("MODE", "check");
            startActivity(password);
            // finish() does not end onCreate, so the service start and home fragment setup below
            // still run.
            finish();

        }


        Intent serviceIntent = new Intent(this, NotificationService.class);
        startService(serviceIntent);


        navigation.setSelectedItemId(0);
        changeFragment(homeFragment);
    }

    /**
     * replace removes whatever fragment is in the container. The transaction is not added to the
     * back stack, so Back does not step through tabs, and commit() applies it asynchronously.
     */
    private void changeFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
    }

    private void requestPerms() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Runtime requests exist only from API 23; below that nothing is asked at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }


    protected void createAd() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        prepareAd();
    }

    @Override
    protected void onStart() {
        super.onStart();

        isVisible = true;
        // At most one periodic task runs: first at once, then every 30 seconds, each time checking
        // the ad on the UI thread and creating a fresh interstitial afterwards.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(() -> {
                        Log.i("hello", "world");
                        this.runOnUiThread(() -> {
                            if (mInterstitialAd.isLoaded() && isVisible && !adOnScreen) {
                                RemoveAds.Zero();
                                Log.d("TAG", " Interstitial loaded");
                            } else {
                                Log.d("TAG", " Interstitial not loaded");
                            }
                            prepareAd();
                        });
                    },
                    0L, 30L, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check makes an onStop with no scheduler do nothing.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        isVisible = false;
    }

    /**
     * Replaces mInterstitialAd on each call; its listener keeps adOnScreen true only while an ad
     * is open.
     */
    public void prepareAd() {
        String adUnitId = "YOUR_AD_UNIT_ID";
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        RemoveAds.Zero();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
                adOnScreen = true;
                Log.i("ADTEST", "Реклама на экране!");
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                adOnScreen = false;
                Log.i("ADTEST", "Реклама скрыта!");
            }
        });
    }


    @Override
    public void onBackPressed() { super.onBackPressed(); }

}
