/*
 * Robolectric tests of the main screen's start-up and its bottom navigation. Each test starts the
 * stub API server and builds a MainActivity through setup(). It then inspects what the activity
 * started, which permission it requested, or which fragment sits in the container. The PIN test
 * writes its preference before the activity is built, because the activity reads it while
 * starting.
 */
package com.dalnonor.gramster.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.fragment.HomeFragment;
import com.dalnonor.gramster.fragment.SearchFragment;
import com.dalnonor.gramster.fragment.SettingsFragment;
import com.dalnonor.gramster.util.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
    }

    /**
     * Runs queued main-looper work before reading R.id.fragment_container. Without idle(), a
     * fragment transaction posted by a navigation click could still be pending, and the previous
     * fragment would be returned.
     */
    private static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void opensWithNavigationHomeServiceAndPermission() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Three menu items, one for each of the home, search and settings fragments checked below.
        assertEquals(3, navigation.getMenu().size());
        assertTrue(shown(activity) instanceof HomeFragment);
        // Reads the service intent that the activity's setup started through the application.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void savedPinOpensThePinCheckInstead() {
        // commit() writes synchronously, so the PIN is stored before buildActivity runs and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PIN", Context.MODE_PRIVATE)
                .edit().putString("PIN", "1234").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("check", next.getStringExtra("MODE"));
        // Besides launching the check screen in "check" mode, the activity finishes itself, so it
        // does not stay underneath the PIN screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationSwitchesTheFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The items are clicked in turn, ending back on home, so each switch, including the return
        // to the first tab, must replace the contained fragment.
        activity.findViewById(R.id.navigation_search).performClick();
        assertTrue(shown(activity) instanceof SearchFragment);
        activity.findViewById(R.id.navigation_settings).performClick();
        assertTrue(shown(activity) instanceof SettingsFragment);
        activity.findViewById(R.id.navigation_home).performClick();
        assertTrue(shown(activity) instanceof HomeFragment);
    }
}
