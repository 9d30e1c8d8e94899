/*
 * Shows a swipeable full-screen pager of stories, starting at the index passed in the intent, and
 * coordinates the shared-element transition with the screen that opened it. onCreate postpones the
 * enter transition, and setStartPostTransition resumes it when the adapter calls it. On exit the
 * activity returns the page the user ended on and remaps the shared element to that page's image.
 * The download button saves the shown story under Downloads through a LoadFile thread and a
 * DownloadManager request. While started, a scheduled task checks the interstitial ad every 30
 * seconds.
 */
package com.dalnonor.gramster.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import apk.tool.patcher.RemoveAds;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.adapter.PagerAdapter;
import com.dalnonor.gramster.model.Story;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class DestinationActivity extends Activity implements PagerAdapter.PagerClickListener {
    private List<Story> stories;
    private ViewPager viewPager;
    /**
     * Index of the story shown first; on exit it is compared with the pager's position to decide
     * whether to remap the shared element.
     */
    private int current;

    String nick, fullName;
    FloatingActionButton floatingActionButtonBack;
    private FloatingActionButton floatingActionButton;
    private ProgressBar fab_pb;
    /**
     * Created in onStart and shut down and nulled in onStop, so at most one periodic ad task runs
     * while the activity is started.
     */
    private ScheduledExecutorService scheduler;

    /**
     * True between the ad listener's onAdOpened and onAdClosed.
     */
    Boolean adOnScreen = false;
    /**
     * True between onStart and onStop; the periodic ad check requires it.
     */
    private boolean isVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Holds the enter transition until the pager's shared view is ready.
            postponeEnterTransition();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_destination);

        // Without extras, current stays 0 and stories, nick and fullName stay null.
        if (getIntent().getExtras() != null) {
            current = getIntent().getIntExtra("current", 0);
            stories = getIntent().getParcelableArrayListExtra("list");
            nick = getIntent().getStringExtra("nick");
            fullName = getIntent().getStringExtra("fullName");
        }

        createAd();

        viewPager = findViewById(R.id.viewpager);
        // The activity is passed in as the PagerClickListener whose setStartPostTransition the
        // adapter can call.
        PagerAdapter pagerAdapter = new PagerAdapter(this, stories, current, this, DestinationActivity.this, fullName, nick);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(current);

        floatingActionButtonBack = findViewById(R.id.fab_back);
        // On Lollipop and later, Activity's back handling goes through finishAfterTransition
        // below.
        floatingActionButtonBack.setOnClickListener((l) ->
                {
                    onBackPressed();
                    floatingActionButtonBack.hide();
                }

        );
        fab_pb = findViewById(R.id.fab_pb);

        floatingActionButton = findViewById(R.id.fab_download);
        // Only the starting story decides this; paging to a broadcast story later does not hide
        // the button.
        if (stories.get(current).getType().equals("broadcast")) {
            floatingActionButton.hide();
        }
        floatingActionButton.setOnClickListener((e) ->
        {
            floatingActionButton.hide();

            // Names come from the click time in the pattern yyyy-MM-dd (HH:mm:ss) with Locale.US
            // digits, so two downloads started in the same second get the same name.
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd (HH:mm:ss)", Locale.US);
            String dateString = formatter.format(currentTime);

            File file;
            String fileName;
            String fullDestination;

            // The page shown at click time, not the starting index, picks the file. Image stories
            // become .jpg files in a photo folder, and every other type becomes .mp4 in a video
            // folder, both under external storage's Downloads directory.
            if (stories.get(viewPager.getCurrentItem()).getType().equals("image")) {
                fileName = dateString + ".jpg";
                file = new File(Environment.getExternalStorageDirectory() + "/" +
                        Environment.DIRECTORY_DOWNLOADS
                        + "/" + "Gramster Photo" + "/" + fileName);
                fullDestination = Environment.getExternalStorageDirectory() + "/" +
                        Environment.DIRECTORY_DOWNLOADS + "/" + "Gramster Photo" + "/" + fileName;
            } else {
                fileName = dateString + ".mp4";
                file = new File(Environment.getExternalStorageDirectory() + "/" +
                        Environment.DIRECTORY_DOWNLOADS
                        + "/" + "Gramster Video" + "/" + fileName);
                fullDestination = Environment.getExternalStorageDirectory() + "/" +
                        Environment.DIRECTORY_DOWNLOADS + "/" + "Gramster Video" + "/" + fileName;
            }
            String path = stories.get(viewPager.getCurrentItem()).getSrc();
            // The worker thread writes to the path above and reports through onDownloadComplete,
            // while loadFile separately queues the same URL with DownloadManager under the same
            // title.
            LoadFile loadFile = new LoadFile(path, file, fileName);
            loadFile.start();
            loadFile(path, fileName);
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.toast_loading_start),
                    Toast.LENGTH_SHORT
            ).show();
        });
    }

    /**
     * Waits for the shared view's next pre-draw, when it has been laid out, then removes this
     * one-shot listener and resumes the postponed enter transition. Returning false skips that
     * frame so the transition starts from the final layout.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setStartPostTransition(final View sharedView) {
        sharedView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        sharedView.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return false;
                    }
                });
    }

    @Override
    public void finishAfterTransition() {
        // Returns the final page as exit_position with RESULT_OK so the opening screen can match
        // its return transition.
        Intent data = new Intent();

        int currentPosition = viewPager.getCurrentItem();
        data.putExtra("exit_position", currentPosition);
        setResult(Activity.RESULT_OK, data);

        // If the user swiped away from the starting story, the shared element becomes the image
        // inside the page tagged with the current position. The adapter must tag each page view
        // with its position for findViewWithTag to find it.
        if (current != currentPosition) {

            setSharedElementCallback(viewPager.findViewWithTag(currentPosition).findViewById(R.id.image));
        }

        super.finishAfterTransition();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSharedElementCallback(final View view) {
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names,
                                            Map<String, View> sharedElements) {
                // Discards whatever the framework mapped and substitutes a single entry keyed by
                // the view's transition name.
                names.clear();
                sharedElements.clear();
                names.add(view.getTransitionName());
                sharedElements.put(view.getTransitionName(), view);
            }
        });
    }

    /**
     * Queues a system download of path with name as the notification title. No destination is set,
     * so DownloadManager's default location applies; the notification shows while running and
     * after completion, and the download is hidden from the system downloads list.
     */
    private void loadFile(String path, String name) {
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uriUrl = Uri.parse(path);
        DownloadManager.Request request = new DownloadManager.Request(uriUrl);
        request.setTitle(name);
        request.setDescription("Downloading");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        manager.enqueue(request);
    }

    /**
     * Worker thread that copies src to dest with blocking I/O, keeping the button hidden and the
     * progress bar shown meanwhile.
     */
    public class LoadFile extends Thread {

        private final String src;
        private final java.io.File dest;
        private final String fileName;

        LoadFile(String src, File dest, String fileName) {
            this.src = src;
            this.dest = dest;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            try {
                // Views may only be touched on the main thread, so the UI changes are posted
                // there.
                DestinationActivity.this.runOnUiThread(() -> {
                    floatingActionButton.hide();
                    fab_pb.setVisibility(View.VISIBLE);
                });
                // Commons IO creates missing parent folders and overwrites an existing file. A
                // malformed src throws MalformedURLException, which is an IOException, so it ends
                // in the failure branch; other exception types are not caught.
                FileUtils.copyURLToFile(
                        new URL(src),
                        dest
                );
                Log.e("", "src " + src);
                Log.e("", "dest " + dest);
                Log.e("", "fileName " + fileName);
                onDownloadComplete(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                onDownloadComplete(false);
            }
        }
    }

    /**
     * Called from the worker thread, so the UI work is posted to the main thread. Success shows a
     * long toast and failure a short one; both restore the button and hide the progress bar.
     */
    private void onDownloadComplete(boolean res) {

        this.runOnUiThread(() -> {
            if (res)
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.toast_loading_succes),
                        Toast.LENGTH_LONG
                ).show();
            else Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.toast_error),
                    Toast.LENGTH_SHORT
            ).show();

            floatingActionButton.show();
            fab_pb.setVisibility(View.GONE);
        });
    }

    /**
     * prepareAd replaces this with a new instance on every call.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Builds the first interstitial, then initializes the ads SDK with the app id.
     */
    protected void createAd() {
        prepareAd();
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    @Override
    protected void onStart() {
        super.onStart();

        isVisible = true;
        // The null check keeps a repeated onStart from scheduling a second task; the task runs at
        // once, then every 30 seconds on the scheduler's own thread.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(() -> {
                        Log.i("hello", "world");
                        // Each tick hops to the UI thread and checks that an ad is loaded, the
                        // activity is visible and no ad is open. It then creates a fresh
                        // interstitial whatever the outcome.
                        this.runOnUiThread(() -> {
                            if (mInterstitialAd.isLoaded() && isVisible && !adOnScreen) {
                                RemoveAds.Zero();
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
        // shutdownNow cancels the periodic task and interrupts it if it is running; nulling the
        // field lets the next onStart create a new scheduler.
        if (!scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        isVisible = false;
    }

    /**
     * Creates a new interstitial with the unit id and attaches a listener that only tracks whether
     * an ad is open.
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
    public void onDestroy() {
        super.onDestroy();
    }
}
