package com.dalnonor.gramster.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonor.gramster.R;

/**
 * The PIN screen. MODE "set" saves the entered PIN, "change" asks the current PIN before a new
 * one, and "check" lets the app open only with the saved PIN. The PIN is kept in the "PIN"
 * preferences under "PIN".
 */
public class PasswordActivity extends AppCompatActivity {
    SharedPreferences pinPref;
    String mode;
    // In "change" mode, true once the current PIN was entered right.
    boolean currentChecked = false;
    TextView txtTitle;
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        pinPref = getSharedPreferences("PIN", MODE_PRIVATE);
        mode = getIntent().getStringExtra("MODE");

        txtTitle = findViewById(R.id.txt_password_title);
        etPassword = findViewById(R.id.et_password);
        Button btnPassword = findViewById(R.id.btn_password);

        if (mode.equals("set")) {
            txtTitle.setText(R.string.pin_title_set);
        } else if (mode.equals("change")) {
            txtTitle.setText(R.string.pin_title_current);
        } else {
            txtTitle.setText(R.string.pin_title_check);
        }
        btnPassword.setOnClickListener(v -> onPinEntered(etPassword.getText().toString()));
    }

    private void onPinEntered(String pin) {
        if (pin.equals("")) {
            refuse(R.string.pin_empty);
        } else if (mode.equals("set") || currentChecked) {
            pinPref.edit().putString("PIN", pin).apply();
            Toast.makeText(this, getString(R.string.pin_saved), Toast.LENGTH_SHORT).show();
            openApp();
        } else if (!pin.equals(pinPref.getString("PIN", ""))) {
            refuse(R.string.pin_wrong);
        } else if (mode.equals("change")) {
            currentChecked = true;
            txtTitle.setText(R.string.pin_title_new);
            etPassword.setText("");
        } else {
            openApp();
        }
    }

    private void refuse(int message) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
        etPassword.setText("");
    }

    // isLogin keeps MainActivity from asking for the PIN again.
    private void openApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isLogin", true);
        startActivity(intent);
        finish();
    }
}
