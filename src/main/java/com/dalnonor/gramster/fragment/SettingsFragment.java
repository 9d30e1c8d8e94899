/*
 * A settings screen backed by three SharedPreferences files: "language" holds the chosen UI
 * language code, "Notifications" holds the sound and show switches, and "PIN" holds the app PIN.
 * onCreateView restores each control from its file and installs listeners that write changes back
 * at once. Picking a new language finishes the hosting activity and starts MainActivity. The set
 * and change password actions finish it and start PasswordActivity with a MODE extra.
 */
package com.dalnonor.gramster.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.MainActivity;
import com.dalnonor.gramster.activity.PasswordActivity;

import java.util.Locale;
import java.util.Objects;

public class SettingsFragment extends Fragment {

    Spinner spinner;
    Switch switch_notification_sound;
    Switch switch_show_notifications;
    TextView txtSetPassword;
    TextView txtChangePassword;
    TextView txtRemovePassword;
    boolean firstLaunch = true;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        spinner = v.findViewById(R.id.txt_change_language);
        txtSetPassword = v.findViewById(R.id.txt_set_password);
        txtChangePassword = v.findViewById(R.id.txt_change_password);
        txtRemovePassword = v.findViewById(R.id.txt_remove_password);
        switch_notification_sound = v.findViewById(R.id.switch_notification_sound);
        switch_show_notifications = v.findViewById(R.id.switch_show_notifications);

        Log.i("locale", Objects.requireNonNull(
                getContext()).getResources().getConfiguration().locale.getDisplayName());

        final SharedPreferences languagePrefs = Objects.requireNonNull(getActivity()).
                getSharedPreferences("language", Context.MODE_PRIVATE);
        String langCurrent = languagePrefs.getString("language", "");

        // Spinner positions map 0 to "ru", 1 to "en", 2 to "fr" and 3 to "es", the same order the
        // selection listener uses. Any other stored code leaves the spinner's default selection.
        if (langCurrent.equals("ru")) {
            spinner.setSelection(0);
        } if (langCurrent.equals("en")) {
            spinner.setSelection(1);
        } if (langCurrent.equals("fr")) {
            spinner.setSelection(2);
        } if (langCurrent.equals("es")) {
            spinner.setSelection(3);
        } if (langCurrent.equals("")) {
            String displayName = Objects.requireNonNull(getContext()).
                    getResources().getConfiguration().locale.getDisplayName();
            // first two letters of the locale's display name
            String appLocale = displayName.
                    substring(0, Math.min(2, displayName.length())).toLowerCase();
            Log.i("code", appLocale);
            // Only a match with one of these four prefixes moves the selection; any other prefix
            // keeps the spinner's default.
            if (appLocale.equals("ру")) {
                spinner.setSelection(0);
            } if (appLocale.equals("en")) {
                spinner.setSelection(1);
            } if (appLocale.equals("fr")) {
                spinner.setSelection(2);
            } if (appLocale.equals("es")) {
                spinner.setSelection(3);
            }
        }
        // Remembered so the listener ignores a selection equal to the one shown at creation, such
        // as a first selection callback after layout, rather than restarting the activity with the
        // language already in use.
        final int initialPosition = spinner.getSelectedItemPosition();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = languagePrefs.edit();
                switch (position) {
                    case 0: {
                        if (initialPosition != 0) {
                            // updateResources finishes the activity and starts MainActivity before
                            // the editor is applied. The put still takes effect because finish
                            // does not stop this callback, and apply runs after the switch.
                            updateResources("ru");
                            editor.putString("language", "ru");
                        }
                    }
                    break;
                    case 1: {
                        if (initialPosition != 1) {
                            updateResources("en");
                            editor.putString("language", "en");
                        }
                    }
                    break;
                    case 2: {
                        if (initialPosition != 2) {
                            updateResources("fr");
                            editor.putString("language", "fr");
                        }
                    }
                    break;
                    case 3: {
                        if (initialPosition != 3) {
                            updateResources("es");
                            editor.putString("language", "es");
                        }
                    }
                    break;
                }
                // Runs for every selection, including ones that changed nothing, in which case it
                // commits an empty edit.
                editor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        SharedPreferences preferences = Objects.requireNonNull(getActivity())
                .getSharedPreferences("Notifications", Context.MODE_PRIVATE);
        // Both switches default to on when they have never been saved.
        Boolean isSound = preferences.getBoolean("sound", true);
        Boolean isShow = preferences.getBoolean("show", true);
        switch_notification_sound.setChecked(isSound);
        switch_show_notifications.setChecked(isShow);
        // Each toggle is saved immediately and independently of the other switch.
        switch_show_notifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("show", isChecked);
            editor.apply();
        });
        switch_notification_sound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sound", isChecked);
            editor.apply();
        });
        SharedPreferences preferencesPass = Objects.requireNonNull(getActivity())
                .getSharedPreferences("PIN", Context.MODE_PRIVATE);
        String pin = preferencesPass.getString("PIN", "");
        // An empty or absent PIN shows only the set action. A stored PIN shows only the change and
        // remove actions.
        if (pin.equals("")) {
            txtRemovePassword.setVisibility(View.GONE);
            txtChangePassword.setVisibility(View.GONE);
        } else {
            txtSetPassword.setVisibility(View.GONE);
        }
        // MODE tells PasswordActivity which flow to run. The current activity is finished so it is
        // not left beneath it on the back stack.
        txtSetPassword.setOnClickListener(v1 -> {
            Intent intent = new Intent(getActivity(), PasswordActivity.class);
            intent.putExtra("MODE", "set");
            startActivity(intent);
            Objects.requireNonNull(getActivity()).finish();
        });

        txtChangePassword.setOnClickListener(v1 -> {
            Intent intent = new Intent(getActivity(), PasswordActivity.class);
            intent.putExtra("MODE", "change");
            startActivity(intent);
            Objects.requireNonNull(getActivity()).finish();
        });
        txtRemovePassword.setOnClickListener(v1 -> {
            // Removing the key makes later reads fall back to the empty default, which this screen
            // treats as having no PIN.
            SharedPreferences.Editor editor = preferencesPass.edit();
            editor.remove("PIN");
            editor.apply();
            txtSetPassword.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.delete_txt);
            txtChangePassword.startAnimation(animation);
            txtRemovePassword.startAnimation(animation);
            // The views are hidden 500 ms later so the delete animation can play on them first;
            // hiding them at once would cut it off.
            new Handler().postDelayed(() -> {
                txtChangePassword.setVisibility(View.GONE);
                txtRemovePassword.setVisibility(View.GONE);
            }, 500);
            Toast.makeText(getContext(), getResources().getString(R.string.toast_pin_deleted),
                    Toast.LENGTH_SHORT).show();
        });
        return v;
    }
    private void updateResources(String code) {
        Context context = getContext();
        // Resources stay null when the fragment has no context. Then only the default locale
        // changes and no restart happens.
        Resources resources = null;
        if (context != null) {
            resources = context.getResources();
        }

        Configuration configuration = new Configuration(resources != null ? resources.getConfiguration() : null);
        Locale locale = new Locale(code);
        // Setting the default locale as well as the configuration makes later Locale-dependent
        // formatting follow the chosen language too.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        if (resources != null) {
            // Views that are already inflated keep their old strings after the configuration
            // update. So the activity is finished and MainActivity is started to rebuild them in
            // the new language.
            resources.updateConfiguration(
                    configuration, resources.getDisplayMetrics());
            Objects.requireNonNull(getActivity()).finish();
            getContext().startActivity(new Intent(context, MainActivity.class));
        }
    }
}
