/*
 * Robolectric tests for the story viewer DestinationActivity and the BroadcastActivity player it
 * opens. Most tests reach the viewer the way a user does: they open an account with
 * AccountActivityTest's helpers, tap a story thumbnail and build the viewer from the Intent that
 * tap started, which carries the stories in "list" and the start page in "current". Other tests
 * build the viewer directly from Story objects. Pages are found by their position tag in the
 * ViewPager, and the download tests click the download button and read the files written under
 * external storage.
 */
package com.dalnonor.gramster.activity;

import static com.dalnonor.gramster.activity.AccountActivityTest.idle;
import static com.dalnonor.gramster.activity.AccountActivityTest.open;
import static com.dalnonor.gramster.activity.AccountActivityTest.openLena;
import static com.dalnonor.gramster.activity.AccountActivityTest.tap;
import static com.dalnonor.gramster.activity.AccountActivityTest.tapItem;
import static com.dalnonor.gramster.activity.AccountActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.model.Story;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DestinationActivityTest {
    /**
     * Base URL of the test server, used to build the expected media URLs.
     */
    String api;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start();
    }

    /**
     * setup() runs the full start-up, so the pager has bound its pages and their loads have begun.
     */
    static DestinationActivity destination(Intent intent) {
        return Robolectric.buildActivity(DestinationActivity.class, intent).setup().get();
    }

    /**
     * The varargs are copied into an ArrayList because putParcelableArrayListExtra takes only an
     * ArrayList.
     */
    static DestinationActivity destination(Story... stories) {
        return destination(new Intent(RuntimeEnvironment.getApplication(), DestinationActivity.class)
                .putParcelableArrayListExtra("list", new ArrayList<>(Arrays.asList(stories))));
    }

    static Story story(String type, String src) {
        Story story = new Story();
        story.setType(type);
        story.setSrc(src);
        return story;
    }

    static View page(DestinationActivity activity, int position) {
        // Relies on each page view being tagged with its position; findViewWithTag compares with
        // equals, so the boxed int matches an Integer tag.
        return activity.findViewById(R.id.viewpager).findViewWithTag(position);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void storyTapPagesFromTappedStory() throws Exception {
        // Position 1 in Lena's stories is the video, so the Intent carries both stories and
        // current 1.
        Intent intent = tapItem(openLena(), R.id.picker, 1, R.id.img_story_small);
        assertEquals(1, intent.getIntExtra("current", -1));
        assertEquals(2, intent.getParcelableArrayListExtra("list").size());
        DestinationActivity activity = destination(intent);
        // The pager opens at the tapped story, not at page 0.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        View image = page(activity, 0);
        // Page 0 is an image, and its spinner goes GONE once the image is in place.
        ApiServer.idleUntil(() -> image.findViewById(R.id.pb_player).getVisibility() == View.GONE);
        assertNotNull(((ImageView) image.findViewById(R.id.image)).getDrawable());
        idle(1000);
        // Page 1 is the page being shown, so its video view is visible and points at the clip.
        View video = page(activity, 1).findViewById(R.id.fScrVideoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(api + "/media/clip.mp4", shadowOf((VideoView) video).getVideoURIString());
    }

    @Test
    public void broadcastPageOpensPlayerOnTap() throws Exception {
        // Lena's second broadcast is a saved broadcast with separate video and audio URLs.
        DestinationActivity activity = destination(tapItem(openLena(), R.id.picker2, 1, R.id.img_story_small));
        Intent intent = tap(page(activity, 1).findViewById(R.id.image));
        Story story = intent.getParcelableExtra("Story");
        assertEquals("broadcast", story.getType());
        assertEquals(api + "/media/clip.mp4", story.getSrc());
        assertEquals(api + "/media/sound.m4a", story.getSrcAudio());
        ActivityController<BroadcastActivity> controller = Robolectric.buildActivity(BroadcastActivity.class, intent).create();
        BroadcastActivity player = controller.get();
        // Runs one main-looper task at a time and stops as soon as either player is ready, so the
        // next check sees the moment when only one track may be ready.
        while (!player.videoIsReady && !player.audioIsReady) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Until both tracks are ready, neither player is set to play.
        assertFalse(player.simpleExoPlayer.getPlayWhenReady() || player.simpleExoPlayerAudio.getPlayWhenReady());
        idle(100);
        assertTrue(player.videoIsReady && player.audioIsReady);
        // Once both report ready, both are set to play.
        assertTrue(player.simpleExoPlayer.getPlayWhenReady() && player.simpleExoPlayerAudio.getPlayWhenReady());
        controller.start().resume().pause();
        // Pausing the activity clears play-when-ready on both players.
        assertFalse(player.simpleExoPlayer.getPlayWhenReady() || player.simpleExoPlayerAudio.getPlayWhenReady());
    }

    @Test
    public void onAirPageOpensPlayerByItself() throws Exception {
        AccountActivity account = open(user("max.rivers", "Max Rivers", "5,310", false), "42");
        // Max's first broadcast is live.
        DestinationActivity activity = destination(tapItem(account, R.id.picker2, 0, R.id.img_story_small));
        // Nothing starts at once; the live page opens the player only after the looper has run for
        // a while.
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("onAir", ((Story) intent.getParcelableExtra("Story")).getType());
        BroadcastActivity player = Robolectric.buildActivity(BroadcastActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.qqq).getVisibility());
        assertTrue(player.simpleExoPlayer.getPlayWhenReady());
        // A live story has no separate audio, so the audio player is not created.
        assertNull(player.simpleExoPlayerAudio);
    }

    @Test
    public void onAirPageOpensNothingUnlessShownOnOpenScreen() throws Exception {
        Story live = story("onAir", api + "/media/live.mpd");
        // The live story is on page 1 while the viewer opens on page 0, so it is not shown and no
        // player may start.
        destination(story("image", api + "/media/story.png"), live);
        idle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The viewer is finished right after setup, before the delay runs out, so the live page
        // must not start a player either.
        destination(live).finish();
        idle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void leavesStoryAndAccountScreens() throws Exception {
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("User", user("lena.sky", "Lena Sky", "1.2m", true))).setup();
        // Waits for the stories list and then idles, so the thumbnails are bound before the tap.
        ApiServer.idleUntil(() -> account.get().findViewById(R.id.picker).getVisibility() == View.VISIBLE);
        idle(2000);
        ActivityController<DestinationActivity> stories = Robolectric.buildActivity(DestinationActivity.class,
                tapItem(account.get(), R.id.picker, 1, R.id.img_story_small)).setup();
        ApiServer.idleUntil(() -> page(stories.get(), 0).findViewById(R.id.pb_player).getVisibility() == View.GONE);
        // Passes if tearing down both screens, with image loads possibly still pending, throws
        // nothing.
        stories.pause().stop().destroy();
        account.pause().stop().destroy();
    }

    static File[] download(View button, String folder) throws Exception {
        // The folder under external storage's Download directory where the app writes the file.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download/" + folder);
        int count = ShadowToast.shownToastCount();
        button.performClick();
        assertEquals(string(R.string.toast_loading_start), ShadowToast.getTextOfLatestToast());
        // The start toast raises the count by one; waiting for more than that catches the result
        // toast.
        ApiServer.idleUntil(() -> ShadowToast.shownToastCount() > count + 1);
        idle(1000);
        assertEquals(string(R.string.toast_loading_succes), ShadowToast.getTextOfLatestToast());
        return dir.listFiles();
    }

    @Test
    public void downloadsShownStory() throws Exception {
        // The viewer opens on the video page, so the first download lands in Gramster Video.
        DestinationActivity activity = destination(tapItem(openLena(), R.id.picker, 1, R.id.img_story_small));
        View fab = activity.findViewById(R.id.fab_download);
        File[] videos = download(fab, "Gramster Video");
        assertEquals(1, videos.length);
        // The downloaded file must have the same length as the server's source file.
        assertEquals(new File("stubs/api/media/clip.mp4").length(), videos[0].length());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        File[] photos = download(fab, "Gramster Photo");
        assertEquals(new File("stubs/api/media/story.png").length(), photos[0].length());
        Thread.sleep(1000);
        // The second photo download, one real second later, must add a file rather than replace
        // the first.
        assertEquals(2, download(fab, "Gramster Photo").length);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // After the downloads, the button is back and the progress spinner is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fab_pb).getVisibility());
    }

    @Test
    public void failedDownloadGivesButtonBack() throws Exception {
        // The server has no file at missing.png, so the download ends with the error toast.
        DestinationActivity activity = destination(story("image", api + "/media/missing.png"));
        activity.findViewById(R.id.fab_download).performClick();
        ApiServer.idleUntil(() -> string(R.string.toast_error).equals(ShadowToast.getTextOfLatestToast()));
        idle(1000);
        // A failure must also bring the button back and hide the spinner.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_download).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_pb).getVisibility());
    }
}
