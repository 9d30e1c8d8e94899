/*
 * Polls a server every 30 minutes for the stories of each account saved in the Subscribes
 * preferences, and notifies when an account's newest story changes. onStartCommand posts a delayed
 * runnable that starts a PollAsync task and then calls onStartCommand again, so one start keeps
 * rescheduling itself until onDestroy clears the handler. The task runs sendRequest, which fetches
 * each account's JSON with getStories, parses it with parseStories and compares the last src with
 * lastSrcList. A change against an already recorded value leads to pushNotification.
 */
package com.dalnonor.gramster.util;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.AccountActivity;
import com.dalnonor.gramster.model.Story;
import com.dalnonor.gramster.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Служба уведомлений о новых сторис у подписок пользователя
* */
public class NotificationService extends Service {
    OkHttpClient client = new OkHttpClient();
    /**
     * Maps an account nickname to the src of the last story seen for it. It lives only in memory,
     * so a recreated service records fresh baselines first.
     */
    HashMap<String, String> lastSrcList = new HashMap<>();
    /**
     * Holds the task started by the latest poll, so the next poll can cancel it.
     */
    PollAsync pollAsync;
    // Runs the 30-minute polls; one start keeps one chain of them.
    Handler handler = new Handler();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("Test", "Service: onTaskRemoved");
    }

    /**
     * Runs on the PollAsync background thread. It reads SubscribesJSON, an array of objects
     * carrying nickname, fullName, profileImgUrl, isUserVerified, byLine and isFollow, and checks
     * the accounts in order. Nothing happens when the preference is missing or empty.
     */
    private void sendRequest() {
        Log.i("Service info", "sendRequest()");

        SharedPreferences subscribes = getSharedPreferences("Subscribes", MODE_PRIVATE);
        String sSubscribes = subscribes.getString("SubscribesJSON", "");

        if(!sSubscribes.equals("")){
            try {
                // A JSONException, such as a bad array or a missing field, leaves the whole loop,
                // so later accounts wait for the next poll.
                JSONArray ids = new JSONArray(sSubscribes);
                Log.i("Service info", "ids != null");

                for (int i = 0; i < ids.length(); i++) {
                    final String id = ids.getJSONObject(i).getString("nickname");
                    Log.i("Service info", "ID = " + id);
                    try {
                        // An IOException skips only this account, and its stored value stays
                        // unchanged.
                        String stories = getStories(id);

                        List<Story> storyList = parseStories(stories);
                        int count = storyList.size();
                        Log.i("Service info", "Количество историй у " + id + ": " + String.valueOf(count));

                        String lastSrc;
                        if (count != 0){
                            // Only the src of the list's last entry is compared between polls.
                            lastSrc = storyList.get(count - 1).getSrc();
                        }
                        else{
                            lastSrc = "";
                        }
                        Log.i("Service info", "lastSrc = " + lastSrc);

                        // An account's first poll only records its baseline (empty when it has no
                        // stories), so stories already present at start do not alert.
                        if (!Objects.equals(lastSrcList.get(id), lastSrc) && (count != 0 || !lastSrcList.containsKey(id))){
                            // This is true only after the account's first poll. Worked case: polls
                            // giving src a, then b, then no stories store a silently, notify for b
                            // and store it, then skip the empty result, which leaves b as the
                            // baseline.
                            if (lastSrcList.containsKey(id)) {
                                final JSONObject stJson = ids.getJSONObject(i);
                                User user = new User();
                                user.setFullName(stJson.getString("fullName"));
                                user.setUsername(stJson.getString("nickname"));
                                user.setProfilePicUrl(stJson.getString("profileImgUrl"));
                                user.setVerified(stJson.getBoolean("isUserVerified"));
                                user.setByLine(stJson.getString("byLine"));
                                user.setFollow(stJson.getBoolean("isFollow"));

                                // With isFollow off the alert is muted, yet the baseline still
                                // advances below.
                                if(user.getFollow()) {
                                    pushNotification(id, user);
                                }
                                else{
                                    Log.i("Service info", "У пользователя " + user.getUsername() + " запрет на отправку уведомлений!");
                                }
                            }
                            lastSrcList.put(id, lastSrc);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            Log.i("Service info", "ids = null");
        }
    }

    /**
     * Returns an empty list for text that is not a JSON object or lacks a stories key, including
     * the none placeholder from getStories. An error partway through keeps the stories read before
     * it; for example, a missing src in the third item returns two stories.
     */
    private List<Story> parseStories(String str) {
        List<Story> storyList = new ArrayList<>();

        try {
            JSONObject stories = new JSONObject(str);
            if (stories.has("stories")) {

                JSONArray arr = stories.getJSONArray("stories");
                for (int i = 0; i < arr.length(); i++) {

                    JSONObject stj = arr.getJSONObject(i);

                    Story story = new Story();
                    story.setType(stj.getString("type"));
                    story.setSrc(stj.getString("src"));

                    storyList.add(story);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return storyList;
    }

    private String getStories(String id) throws IOException {
        // The base address comes from the gramster.api system property when it is set, and
        // otherwise from the default.
        String url = System.getProperty("gramster.api", "http://203.0.113.10") + "/api/stories/?user=" + id;
        Request request = new Request.Builder()
                .url(url)
                .build();

        // execute() blocks, so this must run off the main thread, as it does in PollAsync.
        Response response = client.newCall(request).execute();
        // A missing body yields the text none, which parseStories turns into an empty list.
        if(response.body() != null) {
            return response.body().string();
        }
        else {
            return "none";
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class PollAsync extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... notifications) {
            sendRequest();
            return null;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        System.out.println("onStartCommand");

        // These flags are only logged here. pushNotification reads them again at send time, so a
        // changed setting applies without a restart.
        SharedPreferences notifications = getSharedPreferences("Notifications", MODE_PRIVATE);
        Boolean sound = notifications.getBoolean("sound", true);
        Boolean show = notifications.getBoolean("show", true);

        Log.i("sound", String.valueOf(sound));
        Log.i("show", String.valueOf(show));

        // Каждые 30 минут опрашиваем сервер
        handler.removeCallbacksAndMessages(null);
        // 1000 * 60 * 30 ms is 30 minutes, so the first poll runs only that long after a start,
        // and each new start pushes it back.
        handler.postDelayed( () -> {
            if (pollAsync != null) {
                // Asks a poll still running from the previous cycle to stop, with interruption,
                // before the new one starts.
                pollAsync.cancel(true);
            }
            pollAsync = new PollAsync();
            pollAsync.execute();

            // Calling onStartCommand directly posts the next delayed poll, which continues the
            // cycle.
            onStartCommand(intent, flags, startId);
        }, 1000 * 60 * 30);

        // START_STICKY asks the system to restart the service after killing it, which begins a new
        // cycle with an empty lastSrcList.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the cycle by dropping the pending poll; a task that is already running is not
        // cancelled here.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void pushNotification(String id, User user) {
        createNotificationChannel();

        Intent resultIntent = new Intent(this, AccountActivity.class);
        resultIntent.putExtra("User", user);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a tap
        // delivers only the newest User.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "Stories notification");
        mBuilder.setContentIntent(resultPendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.notification_from)+ " " + id + " " + getResources().getString(R.string.notification_new_story))
                .setContentText(getResources().getString(R.string.notification_click_go_to_app))
                .setTicker("Gramster")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        SharedPreferences defNotifications = getSharedPreferences("Notifications", MODE_PRIVATE);
        Boolean sound = defNotifications.getBoolean("sound", true);
        Boolean show = defNotifications.getBoolean("show", true);

        if(!sound){
            Log.i("sound", "!sound");
            // Clearing the DEFAULT_ALL set above also drops the default vibration and lights, not
            // just the sound.
            mBuilder.setDefaults(0);
            mBuilder.setSound(null);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if(show){
            // The fixed id 1 makes each alert replace the previous one. With show off nothing is
            // posted, though the baseline still advances.
            notificationManager.notify(1, mBuilder.build());
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Stories notification";
            String description = "Stories notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the one given to NotificationCompat.Builder, and creating
            // it again on every alert is allowed.
            NotificationChannel channel = new NotificationChannel("Stories notification", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            } else {
                Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
