/*
 * Tests the PIN screen in its set, check and change flows, reaching each one the way the app does.
 * fromSettings opens the settings tab of a MainActivity, clicks a PIN option, and builds a
 * PasswordActivity from the intent that click started. The check flow instead comes from starting
 * MainActivity with a PIN already saved. The pin field reads the same "PIN" preferences file the
 * screens write, so assertions see exactly what was stored. enter types text and presses the
 * confirm button; assertRefused and assertOpensTheApp check the two possible outcomes of a press.
 */
package com.dalnonor.gramster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
    private SharedPreferences pin;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        pin = RuntimeEnvironment.getApplication().getSharedPreferences("PIN", Context.MODE_PRIVATE);
    }

    /** Opens settings and taps the given PIN option, then opens the PIN screen it asks for. */
    private static PasswordActivity fromSettings(int option) {
        // The isLogin extra is set here. In startWithSavedPinLetsOnlyThatPinIn a plain start
        // without it goes straight to the check screen when a PIN is saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("isLogin", true)).setup().get();
        main.findViewById(R.id.navigation_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops activities recorded so far, so the start read below is the one the option click
        // caused.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(option).performClick();
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(PasswordActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void enter(PasswordActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(text);
        activity.findViewById(R.id.btn_password).performClick();
    }

    private static void assertOpensTheApp(PasswordActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // MainActivity built from the PIN screen's intent must not finish itself again, otherwise
        // a correct PIN would lead straight back into the check screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
    }

    private static void assertRefused(PasswordActivity activity, int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        // A refused entry empties the field and starts nothing, so the user stays on the same
        // screen to try again.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setSavesThePinAndEmptyIsRefused() {
        PasswordActivity activity = fromSettings(R.id.txt_set_password);
        enter(activity, "");
        assertRefused(activity, R.string.pin_empty);
        // The empty entry stored nothing, not even an empty value.
        assertFalse(pin.contains("PIN"));
        enter(activity, "1234");
        assertEquals("1234", pin.getString("PIN", ""));
        assertOpensTheApp(activity);
    }

    @Test
    public void startWithSavedPinLetsOnlyThatPinIn() {
        pin.edit().putString("PIN", "1234").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent check = shadowOf(main).getNextStartedActivity();
        // Removes the recorded start of the check screen, so it cannot be mistaken later for a
        // start made by the PIN screen.
        shadowOf(main).clearNextStartedActivities();
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, check).setup().get();
        // A wrong PIN is refused first, which shows that only the saved "1234" is let through.
        enter(activity, "4321");
        assertRefused(activity, R.string.pin_wrong);
        enter(activity, "1234");
        assertOpensTheApp(activity);
    }

    @Test
    public void changeAsksTheCurrentPinFirst() {
        pin.edit().putString("PIN", "1234").commit();
        PasswordActivity activity = fromSettings(R.id.txt_change_password);
        TextView title = activity.findViewById(R.id.txt_password_title);
        assertEquals(activity.getString(R.string.pin_title_current), title.getText().toString());
        enter(activity, "5678");
        assertRefused(activity, R.string.pin_wrong);
        // A wrong current PIN leaves the stored value untouched.
        assertEquals("1234", pin.getString("PIN", ""));
        enter(activity, "1234");
        // Once the current PIN matches, the same screen switches its title to ask for the new one.
        // Only this second entry replaces the stored value, here "1234" becoming "5678".
        assertEquals(activity.getString(R.string.pin_title_new), title.getText().toString());
        enter(activity, "5678");
        assertEquals("5678", pin.getString("PIN", ""));
        assertOpensTheApp(activity);
    }
}
