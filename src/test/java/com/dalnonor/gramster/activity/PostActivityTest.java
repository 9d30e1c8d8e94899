/*
 * Tests the post detail screen, using posts that the stub API serves for lena.sky's account. It
 * borrows navigation and assertion helpers from AccountActivityTest and DestinationActivityTest.
 * post taps a thumbnail in the account's post list, checks that the intent carries a Post extra,
 * and builds PostActivity from it. pager returns the ViewPager holding the post's media. Several
 * tests change the pager page and re-read the indicator, the share text or the download, to
 * confirm each follows the item currently shown.
 */
package com.dalnonor.gramster.activity;

import static com.dalnonor.gramster.activity.AccountActivityTest.openLena;
import static com.dalnonor.gramster.activity.AccountActivityTest.tap;
import static com.dalnonor.gramster.activity.AccountActivityTest.tapItem;
import static com.dalnonor.gramster.activity.AccountActivityTest.text;
import static com.dalnonor.gramster.activity.DestinationActivityTest.download;
import static com.dalnonor.gramster.activity.DestinationActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
    /**
     * Base URL returned by ApiServer.start(), used to build the expected media URLs in share
     * texts.
     */
    String api;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start();
    }

    static PostActivity post(int position) throws Exception {
        // position indexes recycler_posts. As the tests below rely on, position 1 is a two-item
        // carousel and position 2 has no caption.
        Intent intent = tapItem(openLena(), R.id.recycler_posts, position, R.id.img_post);
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra("Post"));
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    static ViewPager pager(PostActivity activity) {
        return activity.findViewById(R.id.fragment_view_pager);
    }

    @Test
    public void showsCarouselPost() throws Exception {
        PostActivity activity = post(1);
        assertEquals(2, pager(activity).getAdapter().getCount());
        // The indicator shows one character per page, filled for the current one. With 2 pages it
        // reads ●○ on page 0 and ○● after moving to page 1.
        assertEquals("\u25cf\u25cb", text(activity.findViewById(R.id.tv_current)));
        // The like label is followed by one space and the count.
        assertEquals(string(R.string.like) + " 830", text(activity.findViewById(R.id.txt_post_likes)));
        assertEquals("Two from the trip", text(activity.findViewById(R.id.txt_description)));
        assertEquals("lena.sky", text(activity.findViewById(R.id.txt_post_nickname)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_nick_for_desc).getVisibility());
        pager(activity).setCurrentItem(1);
        assertEquals("\u25cb\u25cf", text(activity.findViewById(R.id.tv_current)));
    }

    @Test
    public void hidesNameOfMissingCaption() throws Exception {
        PostActivity activity = post(2);
        // With no caption, the nickname shown before the description is hidden and the description
        // is empty.
        assertEquals(View.GONE, activity.findViewById(R.id.txt_nick_for_desc).getVisibility());
        assertEquals("", text(activity.findViewById(R.id.txt_description)));
    }

    @Test
    public void sharesPictureAndVideo() throws Exception {
        PostActivity activity = post(1);
        Intent share = tap(activity.findViewById(R.id.btn_share));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is a label chosen by media type, a space, then the media URL on the stub
        // server. Page 0 is a picture and page 1 a video, so both label and URL change with the
        // page.
        assertEquals(string(R.string.share_nice_picture) + " " + api + "/media/post2.png", share.getStringExtra(Intent.EXTRA_TEXT));
        pager(activity).setCurrentItem(1);
        share = tap(activity.findViewById(R.id.btn_share));
        assertEquals(string(R.string.share_nice_video) + " " + api + "/media/clip.mp4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsShownItem() throws Exception {
        PostActivity activity = post(1);
        View button = activity.findViewById(R.id.btn_download);
        // Each saved file is compared by length with the stub media it came from, so the download
        // must match the shown item's source.
        File[] photos = download(button, "Gramster Photo");
        assertEquals(new File("stubs/api/media/post2.png").length(), photos[0].length());
        pager(activity).setCurrentItem(1);
        File[] videos = download(button, "Gramster Video");
        assertEquals(new File("stubs/api/media/clip.mp4").length(), videos[0].length());
        // After both downloads, the button is visible again and the progress bar hidden.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_download).getVisibility());
    }
}
