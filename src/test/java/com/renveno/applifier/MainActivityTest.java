/*
 * Builds MainActivity under Robolectric, with or without a user stored in "ApplifierPrefs", and
 * checks the greeting, the services it starts and stops, the screen each button opens, and the
 * redirect to login. The ShadowApplication queues of started and stopped services and the shadow
 * activity's queue of started activities are read with get calls, which remove the oldest entry,
 * so the order of the assertions must match the order in which the activity starts things.
 */
package com.renveno.applifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This works only on explicit intents; an intent without a component would throw a
     * NullPointerException here.
     */
    private static String componentOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void homeScreenGreetsStoredUserStartsServicesAndOpensEachScreen() {
        // The user is stored before the activity is built because setup runs onCreate, where the
        // prefs are read.
        TestSupport.storeUser("u1", "Asha Rao", "asha");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Welcome, Asha Rao!", TestSupport.text((TextView) activity.findViewById(R.id.tvWelcome)));
        // Only the "/asha" suffix is checked, so any text before it may change.
        assertTrue(TestSupport.text((TextView) activity.findViewById(R.id.tvApplifierId)).endsWith("/asha"));
        ShadowApplication app = shadowOf(activity.getApplication());
        // MqttService is expected to start before AudioPlayerService; if that order is swapped,
        // both of these assertions fail.
        assertEquals(MqttService.class.getName(), componentOf(app.getNextStartedService()));
        assertEquals(AudioPlayerService.class.getName(), componentOf(app.getNextStartedService()));

        int[] buttons = {R.id.btnBroadcast, R.id.btnFollowing, R.id.btnFilter};
        Class<?>[] screens = {BroadcastActivity.class, FollowingActivity.class, FilterActivity.class};
        // Reading the next started activity right after each click pairs every button with the
        // screen at the same index, so the two arrays must have the same length and order.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), componentOf(shadowOf(activity).getNextStartedActivity()));
        }
    }

    @Test
    public void withoutStoredUserOpensLoginAndStartsNothing() {
        // No user is stored, and Robolectric gives each test a fresh application, so the prefs are
        // empty.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), componentOf(shadowOf(activity).getNextStartedActivity()));
        // A null view shows that the layout was never set.
        assertNull(activity.findViewById(R.id.tvWelcome));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void logoutClearsPrefsStopsServicesAndOpensLogin() {
        TestSupport.storeUser("u1", "Asha Rao", "asha");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnLogout).performClick();

        // The whole prefs file must be empty, not just userId.
        assertTrue(activity.getSharedPreferences("ApplifierPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        ShadowApplication app = shadowOf(activity.getApplication());
        assertEquals(MqttService.class.getName(), componentOf(app.getNextStoppedService()));
        assertEquals(AudioPlayerService.class.getName(), componentOf(app.getNextStoppedService()));
        assertEquals(LoginActivity.class.getName(), componentOf(shadowOf(activity).getNextStartedActivity()));
        assertTrue(activity.isFinishing());
    }
}
