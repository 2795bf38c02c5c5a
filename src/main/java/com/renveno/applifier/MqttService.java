/*
 * Keeps a foreground Android service connected to an MQTT broker, turns incoming JSON commands
 * into start requests for AudioPlayerService, and lets bound components publish heartbeat and stop
 * messages. onCreate reads the stored applifierId, shows the ongoing notification, then calls
 * connectToMqtt, which connects on a background thread, sends a local broadcast, subscribes to the
 * broadcast topic tree and updates the notification text. A failed connect is retried after 5
 * seconds and a lost connection after 3, both through the main-thread handler. The destroyed flag
 * set by onDestroy is checked before and after each connect, so an attempt that finishes late
 * disconnects and closes its client.
 */
package com.renveno.applifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MqttService extends Service {

    private static final String TAG = "MqttService";

    // Foreground service stuff
    private static final int NOTIF_ID = 101;
    private static final String CHANNEL_ID = "mqtt_foreground_channel";

    // MQTT stuff
    private static final String BROKER_URL = System.getProperty("applifier.brokerUrl", "tcp://stream-host.example:1883");
    private MqttClient mqttClient;
    private String applifierId;
    /**
     * Volatile because onDestroy writes it on the main thread while the connection thread reads
     * it.
     */
    private volatile boolean destroyed;

    // Local broadcast action telling Activities the connection is up
    public static final String ACTION_MQTT_CONNECTED = "com.renveno.applifier.MQTT_CONNECTED";

    private final IBinder binder = new MqttBinder();

    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Bound to the main looper, so retries scheduled from the worker thread or the Paho
        // callback thread run connectToMqtt on the main thread, which then starts a fresh worker
        // thread.
        handler = new Handler(getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        SharedPreferences prefs = getSharedPreferences("ApplifierPrefs", MODE_PRIVATE);
        // Becomes the last segment of the publish topic; with no stored value the topic ends in
        // "default".
        applifierId = prefs.getString("applifierId", "default");

        // On Android O and later the channel must exist before the notification that uses it is
        // posted, and startForeground is called right away in onCreate.
        createNotificationChannel();
        startForegroundServiceNotification();
        connectToMqtt();
    }

    // --------------------------------------
    // START FOREGROUND SERVICE
    // --------------------------------------
    private void startForegroundServiceNotification() {

        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Applifier")
                        .setContentText("Connecting to server…")
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setOngoing(true)
                        .build();

        startForeground(NOTIF_ID, notification);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "MQTT Background Service",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    // --------------------------------------
    // MQTT CONNECTION
    // --------------------------------------
    private void connectToMqtt() {

        new Thread(() -> {
            try {
                // Close the client given up on; after destroy, make no new one
                if (mqttClient != null) mqttClient.close();
                if (destroyed) return;
                // The timestamp gives each attempt its own client ID, and with a clean session the
                // broker keeps no state between attempts.
                String clientId = "android_client_" + System.currentTimeMillis();
                mqttClient = new MqttClient(BROKER_URL, clientId, new MemoryPersistence());

                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                options.setConnectionTimeout(30);
                options.setKeepAliveInterval(60);
                // Automatic reconnect is off because connectionLost schedules its own retry;
                // connect waits at most 30 seconds and keep-alive pings go every 60 seconds.
                options.setAutomaticReconnect(false);

                // Broker credentials
                options.setUserName("MQTT_USERNAME");
                options.setPassword("MQTT_PASSWORD".toCharArray());

                // The callback is set before connect so messages and connection loss are handled
                // from the first moment.
                mqttClient.setCallback(new MqttCallbackHandler());
                mqttClient.connect(options);
                // onDestroy may run while connect is blocking, so the flag is checked again once
                // it returns.
                if (destroyed) {
                    mqttClient.disconnect();
                    mqttClient.close();
                    return;
                }

                Log.i(TAG, "MQTT Connected");

                // Notify app connected
                localBroadcastManager.sendBroadcast(
                        new Intent(ACTION_MQTT_CONNECTED)
                );

                // A clean session drops subscriptions, so they are made again after every
                // successful connect.
                subscribeToTopics();
                updateNotification("Connected to Applifier");

            } catch (Exception e) {
                Log.e(TAG, "MQTT connection failed: " + e);
                // Inside the lambda this still refers to the service, so the retry reruns the
                // whole connect routine on the main-thread handler.
                handler.postDelayed(this::connectToMqtt, 5000);
            }

        }).start();
    }

    private void subscribeToTopics() {
        try {
            // QoS 0 with the # wildcard matches every subtopic, including this device's own
            // applifier/broadcast/<applifierId> topic, so its own publishes also arrive here.
            mqttClient.subscribe("applifier/broadcast/#", 0);
            Log.i(TAG, "Subscribed to applifier/broadcast/#");
        } catch (Exception e) {
            Log.e(TAG, "Subscription failed: " + e);
        }
    }

    private void updateNotification(String text) {
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Applifier")
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setOngoing(true)
                        .build();

        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Reusing NOTIF_ID replaces the text of the existing foreground notification rather than
        // adding a second one.
        nm.notify(NOTIF_ID, notification);
    }

    private class MqttCallbackHandler implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            Log.e(TAG, "MQTT connection lost: " + cause);
            updateNotification("Reconnecting…");
            // Runs on the Paho thread; the retry is posted to the main handler and reaches
            // connectToMqtt after 3 seconds.
            handler.postDelayed(MqttService.this::connectToMqtt, 3000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
            String payload = new String(message.getPayload());
            Log.d(TAG, "MQTT Message: " + topic + "  → " + payload);
            handleMessage(payload);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {}
    }

    private void handleMessage(String payload) {
        try {
            JSONObject data = new JSONObject(payload);
            // optString yields an empty string when the key is missing, so unknown or missing
            // commands such as heartbeat match neither branch and do nothing.
            String command = data.optString("command");

            if ("play".equals(command)) {
                Intent intent = new Intent(this, AudioPlayerService.class);
                intent.setAction("PLAY_STREAM");
                intent.putExtra("stream_url", data.optString("stream_url"));
                intent.putExtra("user_name", data.optString("user_name"));
                // Each command goes to the same AudioPlayerService and is told apart only by the
                // intent action.
                startService(intent);
            } else if ("stop".equals(command)) {
                Intent intent = new Intent(this, AudioPlayerService.class);
                intent.setAction("STOP_STREAM");
                startService(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Message parsing error: " + e);
        }
    }

    public void publishBroadcastHeartbeat(String streamUrl, boolean isAmplifierOn) {
        try {
            // When not connected the heartbeat is dropped without queueing.
            if (mqttClient == null || !mqttClient.isConnected()) return;

            JSONObject payload = new JSONObject();
            payload.put("command", "heartbeat");
            payload.put("stream_url", streamUrl);
            payload.put("status", "live");
            payload.put("is_amplifier_on", isAmplifierOn);
            payload.put("user_name",
                    getSharedPreferences("ApplifierPrefs", MODE_PRIVATE)
                            .getString("name", "Unknown"));

            String topic = "applifier/broadcast/" + applifierId;
            // QoS 0 and not retained; for applifierId "abc" the topic is applifier/broadcast/abc.
            mqttClient.publish(topic, payload.toString().getBytes(), 0, false);
        } catch (Exception e) {
            Log.e(TAG, "Heartbeat publish error: " + e);
        }
    }

    public void publishBroadcastStop(String streamUrl) {
        try {
            if (!mqttClient.isConnected()) return;

            JSONObject payload = new JSONObject();
            payload.put("command", "stop");
            payload.put("stream_url", streamUrl);
            payload.put("status", "offline");

            String topic = "applifier/broadcast/" + applifierId;
            // Retained, so the broker keeps this offline message and hands it to later subscribers
            // of the topic.
            mqttClient.publish(topic, payload.toString().getBytes(), 0, true);

        } catch (Exception e) {
            Log.e(TAG, "Stop publish error: " + e);
        }
    }

    /**
     * Gives components bound in the same process a direct reference to the service for the publish
     * calls.
     */
    public class MqttBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Clears pending retries so no new connect is scheduled after destroy.
        handler.removeCallbacksAndMessages(null);
        try {
            if (mqttClient != null && mqttClient.isConnected())
                mqttClient.disconnect();
            if (mqttClient != null) mqttClient.close();
        } catch (Exception ignored) {}

        super.onDestroy();
    }
}
