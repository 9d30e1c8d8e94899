/*
 * Shows one post passed in through the launching Intent: the author's avatar and nickname, the
 * like count, the caption, and a swipeable pager with one page per child item, plus a row of dots
 * marking the page now shown. onCreate calls getInfo, then setViews, then setInfo, in that order,
 * because setInfo reads the fields getInfo fills and the views setViews looks up. The page
 * listener keeps currentPos in step with the pager, and the share and download buttons both act on
 * the child at currentPos. Downloads report back through onDownloadComplete on the UI thread. A
 * scheduler started in onStart and stopped in onStop ticks every 30 seconds and rebuilds the
 * interstitial on each tick.
 */
package com.dalnonor.gramster.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import apk.tool.patcher.RemoveAds;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.adapter.PostPagerAdapter;
import com.dalnonor.gramster.model.ChildPost;
import com.dalnonor.gramster.model.Post;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class PostActivity extends AppCompatActivity {
    /**
     * Filled marker for the selected page in the dot row. CIRCLE marks each of the other pages.
     */
    private static final String DOT = "\u25cf";
    private static final String CIRCLE = "\u25cb";
    Post post;
    /**
     * Filled from the "PostList" extra. The pager shows one page per entry, and entry 0 also
     * supplies url and miniImageUrl.
     */
    List<ChildPost> childPostList;
    String url;
    TextView txtLikes, txtDescription, txtNick;
    String miniImageUrl, description, nick, fullName;
    ImageView imageContent, imgProfile, btnDownload, btnShare;
    Integer likes;
    String profileImgUrl;
    TextView tv_current;
    LinearLayout back_to_account;
    TextView txt_nick_for_desc;
    /**
     * Index into childPostList of the page now shown. It starts at 0 to match the pager's first
     * page, onPageSelected updates it, and the share and download buttons read it.
     */
    Integer currentPos = 0;
    ProgressBar pb_download;
    /**
     * onAdOpened sets this to true and onAdClosed sets it back to false. The scheduler tick reads
     * it before doing anything with the ad.
     */
    Boolean adOnScreen = false;
    /**
     * Created in onStart only while null, and shut down and cleared in onStop, so each visible
     * period has at most one repeating task.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Each prepareAd call replaces this with a new instance.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * True between onStart and onStop. The scheduler tick reads it.
     */
    private boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        overridePendingTransition(R.anim.slide_down, R.anim.collapse);
        getInfo();
        setViews();
        setInfo();

        createAd();
    }

    /**
     * Copies the post's fields out of the Intent extras into fields. The "PostList" extra must be
     * present and non-empty, because size() and get(0) are both called on it.
     */
    private void getInfo() {
        Intent intent = getIntent();
        post = intent.getParcelableExtra("Post");
        childPostList = intent.getParcelableArrayListExtra("PostList");
        Log.i("ChildPostList size", String.valueOf(childPostList.size()));
        nick = post.getUserNickName();
        Log.i("Nick", nick);
        likes = post.getLikeCount();
        description = post.getDescription();
        profileImgUrl = post.getProfileImgUrl();
        fullName = post.getFullName();
        url = childPostList.get(0).getFullSizeImageUrl();
        miniImageUrl = childPostList.get(0).getCroppedImageUrl();
    }

    private void setViews() {

        txtLikes = findViewById(R.id.txt_post_likes);
        txtDescription = findViewById(R.id.txt_description);
        txtNick = findViewById(R.id.txt_post_nickname);
        imageContent = findViewById(R.id.imgPost);
        imgProfile = findViewById(R.id.img_post_profile);
        tv_current = findViewById(R.id.tv_current);
        back_to_account = findViewById(R.id.back_to_account);
        txt_nick_for_desc = findViewById(R.id.txt_nick_for_desc);
        pb_download = findViewById(R.id.pb_download);
        btnShare = findViewById(R.id.btn_share);
        btnDownload = findViewById(R.id.btn_download);

    }

    /**
     * Fills the views from the fields set by getInfo, then wires the close actions, the pager with
     * its dot row, and the share and download buttons.
     */
    @SuppressLint("SetTextI18n")
    private void setInfo() {

        Glide.with(getApplicationContext()).load(profileImgUrl).into(imgProfile);
        txtLikes.setText(getString(R.string.like) + " " + likes);
        txtNick.setText(nick);
        // A description equal to the text "null" counts as absent. In that case txtDescription is
        // left as the layout has it, and the name label in front of the caption is hidden.
        if (!description.equals("null"))
            txtDescription.setText(description);
        else {
            txt_nick_for_desc.setVisibility(View.GONE);
        }
        txt_nick_for_desc.setText(fullName + ": ");
        // Tapping the avatar or the nickname closes the screen with the default animation. The
        // back row plays the same close animation as onBackPressed.
        imgProfile.setOnClickListener(v -> finish());
        txtNick.setOnClickListener(v -> finish());
        back_to_account.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.enter_account, R.anim.close_post);
        });

        ViewPager viewPager = findViewById(R.id.fragment_view_pager);
        viewPager.setAdapter(new PostPagerAdapter(childPostList));

        // The first dot row matches page 0: one DOT followed by size minus one CIRCLEs. For
        // example, three children give DOT, CIRCLE, CIRCLE.
        StringBuilder builder = new StringBuilder();
        int dotQuantity = childPostList.size();
        builder.append(DOT);

        for (int i = 1; i < dotQuantity; i++) {
            builder.append(CIRCLE);
        }
        tv_current.setText(builder.toString());


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Rebuilds the whole row from scratch: i CIRCLEs, then the DOT, then CIRCLEs up to
                // dotQuantity. For i = 1 with 3 pages this gives CIRCLE, DOT, CIRCLE.
                currentPos = i;
                StringBuilder builder = new StringBuilder();
                for (int j = 0; j < i; j++) {
                    builder.append(CIRCLE);
                }
                builder.append(DOT);
                for (int j = i + 1; j < dotQuantity; j++) {
                    builder.append(CIRCLE);
                }
                tv_current.setText(builder);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Shares text rather than the file: a localized lead-in followed by the current child's
        // full-size URL, sent as plain text through ACTION_SEND.
        btnShare.setOnClickListener(v -> {
            String sharingText;
            // A photo is shared as a picture. Every other type uses the video text.
            if (childPostList.get(currentPos).getType() == ChildPost.TYPE_PHOTO) {
                sharingText = getResources().getString(R.string.share_nice_picture) + " " + childPostList.get(currentPos).getFullSizeImageUrl();
            } else {
                sharingText = getResources().getString(R.string.share_nice_video) + " " + childPostList.get(currentPos).getFullSizeImageUrl();
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        });

        btnDownload.setOnClickListener(v -> {
            String path;
            String filename;
            // Two taps within the same second produce the same name. For example, a tap at
            // 14:05:09 gives a name ending in 140509.
            Date date = new Date();
            // The name comes from the time to the second, on a 24-hour clock.
            filename = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
            File file;
            // A photo is saved as .jpg under "Gramster Photo". Every other type is saved as .mp4
            // under "Gramster Video".
            if (childPostList.get(currentPos).getType() == ChildPost.TYPE_PHOTO) {
                filename += ".jpg";
                file = new File(Environment.getExternalStorageDirectory() + "/Download/Gramster Photo/" + filename);
                path = "Gramster Photo/" + filename;
            } else {
                filename += ".mp4";
                file = new File(Environment.getExternalStorageDirectory() + "/Download/Gramster Video/" + filename);
                path = "/Gramster Video/" + filename;
            }
            // Starts two transfers of the current child's URL. LoadFile copies it into file on its
            // own thread, and loadFile queues it with the system DownloadManager, using the bare
            // filename as the title.
            String src = childPostList.get(currentPos).getFullSizeImageUrl();
            LoadFile loadFile = new LoadFile(src, file);
            loadFile.start();
            loadFile(childPostList.get(currentPos).getFullSizeImageUrl(), filename);
            // The toast appears at once, before either transfer has finished.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_loading_start), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and the transition override that follows sets
        // the animation for that finishing transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_account, R.anim.close_post);
    }

    /**
     * Worker thread that copies src into dest with Commons IO. View changes are posted through
     * runOnUiThread, because views may only be touched on the main thread. The progress bar takes
     * the place of the download button while the copy runs, and onDownloadComplete swaps them back
     * whether the copy succeeds or throws IOException.
     */
    private class LoadFile extends Thread {
        private final String src;
        private final File dest;


        LoadFile(String src, File dest) {
            this.src = src;
            this.dest = dest;
        }

        @Override
        public void run() {
            try {
                runOnUiThread(() -> {
                    pb_download.setVisibility(View.VISIBLE);
                    btnDownload.setVisibility(View.GONE);
                });
                // Blocks this worker thread until the whole body has been written. Commons IO
                // creates the missing Gramster Photo or Gramster Video folder if needed.
                FileUtils.copyURLToFile(new URL(src), dest);
                onDownloadComplete(true);
            } catch (IOException e) {
                e.printStackTrace();
                onDownloadComplete(false);
            }
        }
    }

    /**
     * Queues src with the system DownloadManager. No destination is set, so the manager chooses
     * where the file goes. The notification stays visible after the download completes. The method
     * returns as soon as the request is queued.
     */
    private void loadFile(String src, String filename) {
        DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(src);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        request.setTitle(filename)
                .setDescription("Downloading")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setVisibleInDownloadsUi(false);


        mgr.enqueue(request);
    }

    /**
     * Called from the LoadFile thread. It posts to the UI thread to show either a long success
     * toast or a short error toast, then hides the progress bar and shows the download button
     * again.
     */
    private void onDownloadComplete(boolean status) {
        runOnUiThread(() -> {
            if (status)
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_loading_succes), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_error), Toast.LENGTH_SHORT).show();
            pb_download.setVisibility(View.GONE);
            btnDownload.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Builds the first interstitial through prepareAd, then initializes Mobile Ads with the fixed
     * id string.
     */
    protected void createAd() {
        prepareAd();

        MobileAds.initialize(this, "fuck");
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        // The null check keeps a second task from starting if onStart runs again before onStop has
        // cleared the field.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Runs at once and then every 30 seconds. Each tick hops to the UI thread, where the
            // ad object is used. It checks three conditions: the ad is loaded, the screen is
            // visible, and no ad is on screen. Whatever the result, it then calls prepareAd to
            // replace mInterstitialAd.
            scheduler.scheduleAtFixedRate(() -> {
                Log.i("hello", "world");
                runOnUiThread(() -> {
                    if (mInterstitialAd.isLoaded() && isVisible && !adOnScreen)
                        RemoveAds.Zero();
                    else Log.d("TAG", " Interstitial not loaded");
                    prepareAd();
                });
            }, 0, 30, TimeUnit.SECONDS);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // shutdownNow cancels the repeating task, but a tick already posted to the UI thread can
        // still run. This relies on onStart having created the scheduler.
        scheduler.shutdownNow();
        scheduler = null;
        isVisible = false;
    }

    /**
     * Replaces mInterstitialAd with a new instance each time it is called, giving it the fixed
     * unit id and a listener. That listener only flips adOnScreen and logs.
     */
    public void prepareAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("fuck");
        AdRequest adRequest = new AdRequest.Builder().build();

        RemoveAds.Zero();

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                adOnScreen = true;
                Log.i("ADTEST", "Реклама на экране!");
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                adOnScreen = false;
                Log.i("ADTEST", "Реклама скрыта!");
                // Code to be executed when the interstitial ad is closed.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

    }

}
