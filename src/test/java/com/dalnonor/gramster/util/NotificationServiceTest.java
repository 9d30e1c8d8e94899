/*
 * Tests the background service that polls followed accounts for new stories and posts
 * notifications. setUp starts the shared stub API, then launches a second server over a temporary
 * JSON file and points the gramster.api property at it, so each poll sees what storiesAre last
 * wrote. tearDown restores the property and deletes the file. Subscriptions are stored before the
 * service is created and started. poll rewrites the stories, advances the main looper by 30
 * minutes and waits for the service's task to finish. The first poll in setUp sets the baseline
 * and must post nothing.
 */
package com.dalnonor.gramster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.AccountActivity;
import com.dalnonor.gramster.model.User;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String api;
    private File data;
    private NotificationService service;
    private ShadowNotificationManager notifications;
    /**
     * JSON body of carol's story list, empty at first. A test fills it before a later poll to give
     * carol her first story.
     */
    private String carolStories = "";

    /** Serves alice (followed with push on) and bob (push off), each with one story. */
    @Before
    public void setUp() throws Exception {
        api = ApiServer.start();
        data = File.createTempFile("data", ".json");
        storiesAre("1");
        // The property is restored to the shared server's address in tearDown, so later tests are
        // not pointed at this file.
        System.setProperty("gramster.api", ApiServer.launch(data.getPath()));
        // alice has isFollow true and bob false, so only alice should ever be notified in the
        // tests that keep this subscription.
        subscribe(account("alice", true), account("bob", false));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Created first, then started with startId 1, which begins the 30-minute polling.
        service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        poll("1");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @After
    public void tearDown() {
        System.setProperty("gramster.api", api);
        data.delete();
    }

    /**
     * Builds one subscription entry; follow becomes isFollow, the push on/off flag the service
     * checks.
     */
    private static String account(String nick, boolean follow) {
        return "{\"nickname\":\"" + nick + "\",\"fullName\":\"" + nick + "\",\"profileImgUrl\":\"x\","
                + "\"byLine\":\"9 followers\",\"isUserVerified\":false,\"isFollow\":" + follow + "}";
    }

    private void subscribe(String... accounts) {
        app.getSharedPreferences("Subscribes", Context.MODE_PRIVATE).edit()
                .putString("SubscribesJSON", "[" + String.join(",", accounts) + "]").commit();
    }

    private void storiesAre(String last) throws Exception {
        // alice and bob each get two stories whose second photo is named after last. For example,
        // poll("2") after the "1" baseline changes both accounts' newest story.
        String stories = "\"stories\": [{\"photo\": \"0.png\"}, {\"photo\": \"" + last + ".png\"}]";
        Files.write(data.toPath(), ("{\"accounts\": [{\"username\": \"alice\", " + stories + "}, "
                + "{\"username\": \"bob\", " + stories + "}, "
                + "{\"username\": \"carol\", \"stories\": [" + carolStories + "]}]}").getBytes());
    }

    /** Lets the 30 minutes pass and waits until that poll has ended. */
    private void poll(String last) throws Exception {
        storiesAre(last);
        // Passing 30 minutes of main-looper time triggers the next scheduled poll. The poll's task
        // ends off the main looper, so its status is awaited separately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        ApiServer.idleUntil(() -> task().getStatus() == AsyncTask.Status.FINISHED);
    }

    private AsyncTask<?, ?, ?> task() {
        // Reads the service's pollAsync field. Each new poll stores a new task object, so
        // comparing references tells polls apart.
        return service.pollAsync;
    }

    @Test
    public void newStoryOfAFollowedAccountIsNotified() throws Exception {
        poll("2");
        List<Notification> posted = notifications.getAllNotifications();
        // Both accounts got a new story, but only alice, who has push on, is notified.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.notification_from) + " alice " + app.getString(R.string.notification_new_story),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens AccountActivity for the account that posted.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AccountActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("alice", open.<User>getParcelableExtra("User").getUsername());
    }

    @Test
    public void nothingIsShownWithShowOff() throws Exception {
        // With show set to false, a new story from a followed account still posts nothing.
        app.getSharedPreferences("Notifications", Context.MODE_PRIVATE).edit().putBoolean("show", false).commit();
        poll("2");
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void secondStartKeepsOnePollEveryThirtyMinutes() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // A second start 10 minutes after the last poll. No new task appears during the next 20
        // minutes, and one does within the 10 after that, so the repeated start adds no extra
        // poll.
        service.onStartCommand(null, 0, 2);
        AsyncTask<?, ?, ?> task = task();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertSame(task, task());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertNotSame(task, task());
    }

    @Test
    public void firstStoryOfAnAccountThatHadNoneIsNotified() throws Exception {
        // Only carol is followed. The first poll records that she has no stories, and giving her
        // one makes the next poll post exactly one notification, while the changed stories of
        // alice and bob post none.
        subscribe(account("alice", false), account("bob", false), account("carol", true));
        poll("2");
        carolStories = "{\"photo\": \"c.png\"}";
        poll("3");
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.notification_from) + " carol " + app.getString(R.string.notification_new_story),
                posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
