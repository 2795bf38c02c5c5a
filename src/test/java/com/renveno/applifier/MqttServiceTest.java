/*
 * Runs MqttService against the MQTT broker named by the applifier.brokerUrl system property, with
 * extra Paho clients standing in for the server. The first test publishes to a user's broadcast
 * topic and follows the resulting PLAY_STREAM and STOP_STREAM intents into a real
 * AudioPlayerService, checking its MediaPlayer and notification. The second test reuses the
 * service's client id so that the broker drops the service, then checks the reconnect and checks
 * that destroy stops any further reconnects. Progress is read from the ShadowApplication queue of
 * started services and from counts of "MqttService" log lines.
 */
package com.renveno.applifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {
    /**
     * The services that MqttService starts are queued on this shadow of the test application.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private Intent nextStartedService() throws Exception {
        // peek leaves the intent in the queue while polling; get then removes it, so each call
        // returns a different intent.
        TestSupport.waitFor(() -> app.peekNextStartedService() != null);
        return app.getNextStartedService();
    }

    @Test
    public void brokerCommandsReachThePlayer() throws Exception {
        ServiceController<MqttService> mqtt = TestSupport.connectedMqttService();
        TestSupport.settle(300);
        // Clears any services started while connecting, so the next started service can only come
        // from the messages published below.
        app.clearStartedServices();
        MqttClient server = TestSupport.brokerClient(MqttClient.generateClientId());
        String url = "http://127.0.0.1:8000/ravi";
        String topic = "applifier/broadcast/ravi";

        // A payload that is not JSON is sent first; because the next started service must be the
        // play intent, it also proves that bad input starts nothing.
        server.publish(topic, "not json".getBytes(), 0, false);
        server.publish(topic, ("{\"command\":\"play\",\"stream_url\":\"" + url + "\",\"user_name\":\"Ravi Kumar\"}").getBytes(), 0, false);
        Intent play = nextStartedService();
        assertEquals("PLAY_STREAM", play.getAction());
        assertEquals("Ravi Kumar", play.getStringExtra("user_name"));

        // Without media info registered for this data source, ShadowMediaPlayer cannot prepare it.
        // MediaInfo(60000, 0) means a 60-second duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class, play)
                .create().startCommand(0, 1);
        TestSupport.settle(100);
        // The private field mediaPlayer is read by reflection, so renaming it in
        // AudioPlayerService breaks this test.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player.get(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer).getDataSource());
        NotificationManager notifications = player.get().getSystemService(NotificationManager.class);
        // 102 is the notification id that AudioPlayerService must use for its now-playing
        // notification.
        assertEquals("Now playing: Ravi Kumar", shadowOf(shadowOf(notifications).getNotification(102)).getContentText());

        server.publish(topic, "{\"command\":\"stop\"}".getBytes(), 0, false);
        Intent stop = nextStartedService();
        assertEquals("STOP_STREAM", stop.getAction());
        // The stop intent goes to the same service instance, with start id 2 following the 1 used
        // above.
        player.withIntent(stop).startCommand(0, 2);
        assertNull(ReflectionHelpers.getField(player.get(), "mediaPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        server.disconnect();
        mqtt.destroy();
    }

    @Test
    public void lostClientsAreClosedAndDestroyEndsReconnecting() throws Exception {
        ServiceController<MqttService> mqtt = TestSupport.connectedMqttService();
        MqttClient first = ReflectionHelpers.getField(mqtt.get(), "mqttClient");
        // Under MQTT, a broker that accepts a second connection with the same client id drops the
        // first one, which forces the service's connection loss.
        TestSupport.brokerClient(first.getClientId());
        TestSupport.waitFor(() -> TestSupport.logged("MQTT connection lost") == 1);
        // Advances the paused main looper by three seconds so that delayed tasks, such as a
        // scheduled reconnect, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitFor(() -> TestSupport.logged("MQTT Connected") == 2);
        // Paho throws on connect for a client that has been closed, so this shows that the service
        // closed the lost client instead of reusing it.
        assertThrows(MqttException.class, first::connect);

        // The reconnect stored a new client in the same field.
        MqttClient second = ReflectionHelpers.getField(mqtt.get(), "mqttClient");
        TestSupport.brokerClient(second.getClientId());
        TestSupport.waitFor(() -> TestSupport.logged("MQTT connection lost") == 2);
        mqtt.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.settle(2000);
        // Even after the looper is advanced and two more real seconds pass, the count stays at 2,
        // so destroy left no reconnect pending.
        assertEquals(2, TestSupport.logged("MQTT Connected"));
        assertThrows(MqttException.class, second::connect);
    }
}
