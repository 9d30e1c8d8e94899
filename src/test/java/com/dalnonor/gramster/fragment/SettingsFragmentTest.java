/*
 * Tests the settings tab's language spinner, notification switches and PIN removal, each of which
 * is stored in its own preferences file. openSettings builds MainActivity with the given intent
 * and switches to the settings tab. It then runs queued main-looper work so the fragment is
 * attached, and clears recorded starts so each test sees only what its own action starts.
 * preferences opens a named private preferences file of the test application.
 */
package com.dalnonor.gramster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
    }

    private static MainActivity openSettings(Intent intent) {
        // A null intent carries no extras into the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.findViewById(R.id.navigation_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static SharedPreferences preferences(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void languageChoiceIsStoredAndRestartsTheAppInIt() {
        MainActivity activity = openSettings(null);
        ((Spinner) activity.findViewById(R.id.txt_change_language)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fr", preferences("language").getString("language", ""));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Rebuilding from the restart intent shows the stored language, so the first navigation
        // title reads "Accueil".
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        BottomNavigationView navigation = restarted.findViewById(R.id.navigation);
        assertEquals("Accueil", navigation.getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void notificationSwitchesAreStored() {
        MainActivity activity = openSettings(null);
        Switch show = activity.findViewById(R.id.switch_show_notifications);
        Switch sound = activity.findViewById(R.id.switch_notification_sound);
        // Both switches start checked when nothing is stored yet.
        assertTrue(show.isChecked() && sound.isChecked());
        show.performClick();
        sound.performClick();
        assertFalse(preferences("Notifications").getBoolean("show", true));
        assertFalse(preferences("Notifications").getBoolean("sound", true));
        // A freshly opened settings screen reads the stored false back into the sound switch.
        assertFalse(((Switch) openSettings(null).findViewById(R.id.switch_notification_sound)).isChecked());
    }

    @Test
    public void removeClearsTheSavedPin() {
        preferences("PIN").edit().putString("PIN", "1234").commit();
        MainActivity activity = openSettings(new Intent().putExtra("isLogin", true));
        // While a PIN is saved, the option to set one is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_set_password).getVisibility());
        activity.findViewById(R.id.txt_remove_password).performClick();
        assertFalse(preferences("PIN").contains("PIN"));
        assertEquals(activity.getString(R.string.toast_pin_deleted), ShadowToast.getTextOfLatestToast());
        // The option visibilities are checked only after 500 ms of main-looper time has passed.
        // Immediately after removal, only the stored PIN and the toast are asserted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_set_password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_change_password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_remove_password).getVisibility());
    }
}
