/*
 * Shared helpers for the Robolectric tests. They start the HTTP app server on the port of
 * Global.BASE_URL, seed a logged-in user into "ApplifierPrefs", and pump the paused main looper
 * while real time passes, either until a condition holds or for a fixed span. They also build an
 * MqttService that has subscribed, count its log lines, open Paho clients on the test broker, and
 * read TextView text.
 */
package com.renveno.applifier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.BindException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

final class TestSupport {
    private TestSupport() {}

    static void startAppServer() throws Exception {
        try {
            // The port comes from Global.BASE_URL, and the data path is relative, so the tests
            // must run with the project root as the working directory.
            AppServer.start(URI.create(Global.BASE_URL).getPort(), "stubs/server/data.json");
        } catch (BindException alreadyServing) {
            // stubs/services.sh or an earlier test class started it.
        }
    }

    static void storeUser(String userId, String name, String applifierId) {
        // commit writes synchronously, so the user is in place before the caller builds an
        // activity. These are the same three keys that the login tests read.
        RuntimeEnvironment.getApplication().getSharedPreferences("ApplifierPrefs", Context.MODE_PRIVATE).edit()
                .putString("userId", userId).putString("name", name).putString("applifierId", applifierId).commit();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Idling before each check runs callbacks that background threads have posted to the
            // main looper. The 20-second bound counts only the sleeps, so the time spent idling
            // adds to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // fail throws an AssertionError, which ends the test.
        fail("timed out");
    }

    static void settle(long millis) throws InterruptedException {
        // Unlike waitFor, this never fails; it is for checking that something did not happen
        // within the given time. A zero or negative value returns without idling.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static ServiceController<MqttService> connectedMqttService() throws InterruptedException {
        // Only create is run, with no start command; readiness is judged from the first log line
        // that starts with "Subscribed".
        ServiceController<MqttService> service = Robolectric.buildService(MqttService.class).create();
        waitFor(() -> logged("Subscribed") > 0);
        return service;
    }

    /** How many of MqttService's log messages start with the given text. */
    static long logged(String message) {
        // ShadowLog keeps every line logged during the current test, so counts only grow within a
        // test. Because matching is by prefix, longer messages count too.
        return ShadowLog.getLogsForTag("MqttService").stream().filter(log -> log.msg.startsWith(message)).count();
    }

    /** A client of the broker: the app server, a listener, or one taking an id in use. */
    static MqttClient brokerClient(String clientId) throws MqttException {
        // The applifier.brokerUrl system property must name the broker. MemoryPersistence keeps
        // Paho from writing its state to files.
        MqttClient client = new MqttClient(System.getProperty("applifier.brokerUrl"), clientId, new MemoryPersistence());
        // connect blocks until the broker accepts the client, so a broker-side effect, such as
        // dropping another client with the same id, has already happened when this returns.
        client.connect();
        return client;
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
