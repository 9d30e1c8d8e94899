/*
 * Activity that finishes inside onCreate, so starting it closes at once without showing content.
 */
package com.dalnonor.gramster.activity;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
