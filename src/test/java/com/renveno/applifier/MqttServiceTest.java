package com.renveno.applifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private Intent nextStartedService() throws Exception {
        TestSupport.waitFor(() -> app.peekNextStartedService() != null);
        return app.getNextStartedService();
    }

    @Test
    public void brokerCommandsReachThePlayer() throws Exception {
        ServiceController<MqttService> mqtt = TestSupport.connectedMqttService();
        TestSupport.settle(300);
        app.clearStartedServices();
        MqttClient server = TestSupport.brokerClient();
        String url = "http://127.0.0.1:8000/ravi";
        String topic = "applifier/broadcast/ravi";

        server.publish(topic, "not json".getBytes(), 0, false);
        server.publish(topic, ("{\"command\":\"play\",\"stream_url\":\"" + url + "\",\"user_name\":\"Ravi Kumar\"}").getBytes(), 0, false);
        Intent play = nextStartedService();
        assertEquals("PLAY_STREAM", play.getAction());
        assertEquals("Ravi Kumar", play.getStringExtra("user_name"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class, play)
                .create().startCommand(0, 1);
        TestSupport.settle(100);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player.get(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer).getDataSource());
        NotificationManager notifications = player.get().getSystemService(NotificationManager.class);
        assertEquals("Now playing: Ravi Kumar", shadowOf(shadowOf(notifications).getNotification(102)).getContentText());

        server.publish(topic, "{\"command\":\"stop\"}".getBytes(), 0, false);
        Intent stop = nextStartedService();
        assertEquals("STOP_STREAM", stop.getAction());
        player.withIntent(stop).startCommand(0, 2);
        assertNull(ReflectionHelpers.getField(player.get(), "mediaPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        server.disconnect();
        mqtt.destroy();
    }
}
