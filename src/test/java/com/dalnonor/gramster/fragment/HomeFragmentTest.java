/*
 * Tests the home tab's list of subscribed accounts, which is read from the "Subscribes"
 * preferences under the key SubscribesJSON. setUp writes two accounts as a JSON array before
 * building MainActivity, then waits until both rows are laid out. The tests click a row or its
 * push icon, then check the started intent or read the stored JSON back to see exactly what
 * changed.
 */
package com.dalnonor.gramster.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.AccountActivity;
import com.dalnonor.gramster.activity.MainActivity;
import com.dalnonor.gramster.model.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private SharedPreferences subscribes;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        subscribes = RuntimeEnvironment.getApplication().getSharedPreferences("Subscribes", Context.MODE_PRIVATE);
        // Written with commit() before the activity is built, so the fragment finds both entries
        // when it loads. Entry 0 is verified and entry 1 is not; both start with isFollow true.
        subscribes.edit().putString("SubscribesJSON", "["
                + "{\"nickname\":\"lena.sky\",\"fullName\":\"Lena Sky\",\"profileImgUrl\":\"x\",\"byLine\":\"1.2m followers\",\"isUserVerified\":true,\"isFollow\":true},"
                + "{\"nickname\":\"max.rivers\",\"fullName\":\"Max Rivers\",\"profileImgUrl\":\"x\",\"byLine\":\"5,310 followers\",\"isUserVerified\":false,\"isFollow\":true}]")
                .commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities started during setup, so the test sees only the one a row click
        // launches.
        shadowOf(activity).clearNextStartedActivities();
        list = activity.findViewById(R.id.rv_subscribes);
        // Both entries must be bound as child views before any test reads a row.
        ApiServer.idleUntil(() -> list.getChildCount() == 2);
    }

    @Test
    public void listsSubscriptionsAndOpensOne() {
        // Once the list has loaded, the loading view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.load_subs).getVisibility());
        View row = list.getChildAt(0);
        assertEquals("Lena Sky", ((TextView) row.findViewById(R.id.txt_sub_name)).getText().toString());
        assertEquals("lena.sky", ((TextView) row.findViewById(R.id.txt_sub_name3)).getText().toString());
        row.findViewById(R.id.item_sub).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // The clicked account travels as the User parcelable extra, keeping byLine and the
        // verified flag from the stored JSON.
        User user = next.getParcelableExtra("User");
        assertEquals("1.2m followers", user.getByLine());
        assertTrue(user.getVerified());
    }

    @Test
    public void pushToggleFlipsOnlyThatAccount() throws Exception {
        ImageView push = list.getChildAt(1).findViewById(R.id.btn_push);
        assertEquals(R.drawable.ic_push, shadowOf(push.getDrawable()).getCreatedFromResId());
        // Clicking the second row's icon rewrites the stored array: only entry 1's isFollow turns
        // false and its icon becomes ic_push_off. A second click restores both the flag and the
        // icon.
        push.performClick();
        // Parsed again after each click because every click writes a new string.
        JSONArray stored = new JSONArray(subscribes.getString("SubscribesJSON", ""));
        assertTrue(stored.getJSONObject(0).getBoolean("isFollow"));
        assertFalse(stored.getJSONObject(1).getBoolean("isFollow"));
        assertEquals(R.drawable.ic_push_off, shadowOf(push.getDrawable()).getCreatedFromResId());
        push.performClick();
        stored = new JSONArray(subscribes.getString("SubscribesJSON", ""));
        assertTrue(stored.getJSONObject(1).getBoolean("isFollow"));
        assertEquals(R.drawable.ic_push, shadowOf(push.getDrawable()).getCreatedFromResId());
    }
}
