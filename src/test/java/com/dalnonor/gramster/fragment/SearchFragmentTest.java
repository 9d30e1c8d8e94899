/*
 * Tests the search tab against the stub API. setUp opens the tab from MainActivity, waits for the
 * search field to exist, and clears recorded activity starts. search types a query and waits until
 * the results list is visible with an adapter and either no items or at least one bound row. It
 * then returns the first row, which is null when nothing matched. Tests check a row's text,
 * colours and icon, the empty and no-match states, and what clicking public and private accounts
 * does.
 */
package com.dalnonor.gramster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.AccountActivity;
import com.dalnonor.gramster.activity.MainActivity;
import com.dalnonor.gramster.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private MainActivity activity;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_search).performClick();
        ApiServer.idleUntil(() -> activity.findViewById(R.id.et_search) != null);
        results = activity.findViewById(R.id.rv_search);
        shadowOf(activity).clearNextStartedActivities();
    }

    private View search(String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_search)).setText(text);
        // The condition covers both outcomes: an empty result has no rows to wait for, while a
        // non-empty one must be bound before getChildAt(0) is read.
        ApiServer.idleUntil(() -> results.getVisibility() == View.VISIBLE && results.getAdapter() != null
                && (results.getAdapter().getItemCount() == 0 || results.getChildCount() > 0));
        return results.getChildAt(0);
    }

    @Test
    public void listsMatchingUsers() throws Exception {
        // The upper-case query still yields exactly one result, lena.sky.
        View row = search("LENA");
        assertEquals(1, results.getAdapter().getItemCount());
        TextView nickname = row.findViewById(R.id.tv_nickname);
        assertEquals("lena.sky", nickname.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorButton), nickname.getCurrentTextColor());
        // The description joins full name and byLine with a bullet between spaces.
        assertEquals("Lena Sky \u2022 1.2m followers",
                ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_ic_verified).getVisibility());
        // The avatar loads asynchronously, so the test waits until a drawable has been set.
        ApiServer.idleUntil(() -> ((ImageView) row.findViewById(R.id.iv_profile_pic)).getDrawable() != null);
    }

    @Test
    public void noMatchShowsTheErrorAndEmptyTextTheHint() throws Exception {
        search("nobody-has-this-name");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error).getVisibility());
        ((EditText) activity.findViewById(R.id.et_search)).setText("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helper_search).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_clear).getVisibility());
    }

    @Test
    public void publicAccountOpensAndPrivateOneIsRefused() throws Exception {
        View row = search("nora");
        // This account's nickname is drawn grey (0xFF9E9E9E), whereas lena.sky's uses colorButton.
        assertEquals(0xFF9E9E9E, ((TextView) row.findViewById(R.id.tv_nickname)).getCurrentTextColor());
        // Clicking a private row starts no activity. Instead it shows a toast, animates the row
        // and vibrates for 500 ms.
        row.findViewById(R.id.item_search_parent).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.toast_private_account), ShadowToast.getTextOfLatestToast());
        assertNotNull(row.findViewById(R.id.item_search_parent).getAnimation());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // A new search in the same fragment for a public account opens AccountActivity with that
        // User.
        search("lena").findViewById(R.id.item_search_parent).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lena.sky", next.<User>getParcelableExtra("User").getUsername());
    }
}
