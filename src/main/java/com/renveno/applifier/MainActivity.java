/*
 * Entry screen that sends anyone without a stored userId to login. Otherwise it shows the user's
 * name and stream id and links to the broadcast, following and filter screens. Once the user is
 * logged in, it starts the MQTT and audio services. logout stops both services after clearing
 * ApplifierPrefs.
 */
package com.renveno.applifier;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private TextView tvWelcome, tvApplifierId;
    private Button btnBroadcast, btnFollowing, btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Checked before setContentView, so a logged-out user never sees this layout. The return
        // keeps initViews from running against views that were never inflated.
        if (!isLoggedIn()) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            return;
        }
        
        setContentView(R.layout.activity_main);
        
        initViews();
        setupListeners();
        startBackgroundServices();
    }
    
    /**
     * Login is decided by whether the key is present, not by its value, so an empty stored userId
     * still counts as logged in.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("ApplifierPrefs", MODE_PRIVATE);
        return prefs.contains("userId");
    }

    private void initViews() {
        tvWelcome = findViewById(R.id.tvWelcome);
        tvApplifierId = findViewById(R.id.tvApplifierId);
        btnBroadcast = findViewById(R.id.btnBroadcast);
        btnFollowing = findViewById(R.id.btnFollowing);
        btnLogout = findViewById(R.id.btnLogout);

        SharedPreferences prefs = getSharedPreferences("ApplifierPrefs", MODE_PRIVATE);
        // Missing keys fall back to defaults: "User" for the name and an empty id.
        String name = prefs.getString("name", "User");
        String applifierId = prefs.getString("applifierId", "");

        tvWelcome.setText("Welcome, " + name + "!");
        tvApplifierId.setText("Your Stream: app-server.example:8000/" + applifierId);
    }

    private void setupListeners() {
        btnBroadcast.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, BroadcastActivity.class));
        });

        btnFollowing.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, FollowingActivity.class));
        });

        // The filter button is looked up here instead of being kept in a field, because nothing
        // else in the class uses it.
        findViewById(R.id.btnFilter).setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, FilterActivity.class));
        });

        btnLogout.setOnClickListener(v -> logout());
    }

    private void startBackgroundServices() {
        Intent mqttIntent = new Intent(this, MqttService.class);
        Intent audioIntent = new Intent(this, AudioPlayerService.class);
        
        // From Android 8.0, services started this way must use startForegroundService, and each
        // service then has to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mqttIntent);
            startForegroundService(audioIntent);
        } else {
            startService(mqttIntent);
            startService(audioIntent);
        }
    }

    private void logout() {
        SharedPreferences prefs = getSharedPreferences("ApplifierPrefs", MODE_PRIVATE);
        // Clearing every key removes userId, so isLoggedIn returns false on the next launch.
        prefs.edit().clear().apply();

        stopService(new Intent(this, MqttService.class));
        stopService(new Intent(this, AudioPlayerService.class));

        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        finish();
    }
}
