package com.renveno.applifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class BroadcastActivityTest {
    /** One period of a 1 kHz tone at the 16 kHz the activity records at. */
    private static final short[] TONE = new short[16];

    static {
        for (int i = 0; i < TONE.length; i++) TONE[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * i / TONE.length));
    }

    private static boolean sent(List<MqttMessage> messages, String status, String streamUrl, boolean retained) {
        return messages.stream().anyMatch(m -> m.isRetained() == retained
                && new String(m.getPayload()).replace("\\/", "/").contains("\"stream_url\":\"" + streamUrl + "\"")
                && new String(m.getPayload()).contains("\"status\":\"" + status + "\""));
    }

    @Test
    public void goLiveStreamsTheToneWithHeartbeatsAndStopLeavesARetainedStop() throws Exception {
        String applifierId = "live" + System.nanoTime();
        String streamUrl = System.getProperty("applifier.streamHost") + "/" + applifierId;
        TestSupport.storeUser("u1", "Asha Rao", applifierId);
        ServiceController<MqttService> mqtt = TestSupport.connectedMqttService();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqtt.get().onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) audioData[offset + i] = TONE[position++ % TONE.length];
                LockSupport.parkNanos(size * 62_500L);
                return size;
            }
        });
        List<MqttMessage> messages = new CopyOnWriteArrayList<>();
        MqttClient listener = TestSupport.brokerClient(MqttClient.generateClientId());
        String topic = "applifier/broadcast/" + applifierId;
        listener.subscribe(topic, (t, message) -> messages.add(message));

        BroadcastActivity activity = Robolectric.buildActivity(BroadcastActivity.class).setup().get();
        activity.findViewById(R.id.btnStartBroadcast).performClick();
        TextView status = activity.findViewById(R.id.tvStatus);
        assertEquals("Live", TestSupport.text(status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveIndicator).getVisibility());
        TestSupport.waitFor(() -> sent(messages, "live", streamUrl, false));

        HttpURLConnection stream = (HttpURLConnection) new URL(streamUrl).openConnection();
        for (int i = 0; i < 50 && stream.getResponseCode() != 200; i++) {
            Thread.sleep(100);
            stream = (HttpURLConnection) new URL(streamUrl).openConnection();
        }
        ByteBuffer tone = ByteBuffer.allocate(TONE.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : TONE) tone.putShort(sample);
        try (InputStream in = stream.getInputStream()) {
            String heard = new String(in.readNBytes(8192), StandardCharsets.ISO_8859_1);
            assertTrue(heard.contains(new String(tone.array(), StandardCharsets.ISO_8859_1)));
        }

        activity.findViewById(R.id.btnStopBroadcast).performClick();
        assertEquals("Not broadcasting", TestSupport.text(status));
        listener.subscribe(topic, (t, message) -> messages.add(message));
        TestSupport.waitFor(() -> sent(messages, "offline", streamUrl, true));

        listener.publish(topic, new byte[0], 0, true);
        listener.disconnect();
        mqtt.destroy();
    }

    @Test
    public void deniedMicrophoneStartsNothing() {
        TestSupport.storeUser("u1", "Asha Rao", "asha");
        BroadcastActivity activity = Robolectric.buildActivity(BroadcastActivity.class).setup().get();

        activity.findViewById(R.id.btnStartBroadcast).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Microphone permission is needed to go live", ShadowToast.getTextOfLatestToast());
        assertEquals("Not broadcasting", TestSupport.text((TextView) activity.findViewById(R.id.tvStatus)));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
