/*
 * Drives LoginActivity under Robolectric against the HTTP app server, which is started before each
 * test and answers the activity's requests. Each test fills the three text fields and clicks one
 * button through submit, then checks the result: a sign-up that leads to MainActivity's greeting,
 * a login that stores the user's ids in "ApplifierPrefs", a refused password that stores nothing,
 * and a blank name that is turned away before any request is sent. Server replies arrive
 * asynchronously, so the tests wait with TestSupport.waitFor, which idles the main looper between
 * polls.
 */
package com.renveno.applifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void open() throws Exception {
        // The server must be listening before the activity exists; if it is already running on
        // that port, the running one is reused, along with any users it registered earlier.
        TestSupport.startAppServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * All three fields are set each time, so login tests pass an empty name; the click is made
     * only after the fields hold their values.
     */
    private void submit(int button, String name, String phoneNumber, String password) {
        ((EditText) activity.findViewById(R.id.etName)).setText(name);
        ((EditText) activity.findViewById(R.id.etPhoneNumber)).setText(phoneNumber);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(button).performClick();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("ApplifierPrefs", Context.MODE_PRIVATE);
    }

    private static String newPhoneNumber() {
        // A fresh number for each sign-up keeps the server from refusing it as already registered.
        // For example, nanoTime 123456789012345 leaves 789012345, which gives "8789012345"; the
        // remainder can have fewer digits, so the length varies.
        return "8" + System.nanoTime() % 1_000_000_000L;
    }

    @Test
    public void signUpOpensHomeScreenWithTheNewName() throws Exception {
        // tvToggleMode is clicked before btnRegister is used; the login tests never click it.
        activity.findViewById(R.id.tvToggleMode).performClick();
        submit(R.id.btnRegister, "Nila Das", newPhoneNumber(), "nila123");

        // The activity finishing marks success, and MainActivity is then built from the intent it
        // started, so it reads the prefs that sign-up stored.
        TestSupport.waitFor(activity::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Welcome, Nila Das!", TestSupport.text((TextView) main.findViewById(R.id.tvWelcome)));
    }

    @Test
    public void logInStoresTheSeededUser() throws Exception {
        // 9000000002 with password ravi123 is a seeded user, and the expected ids u2 and ravi come
        // from that seed.
        submit(R.id.btnLogin, "", "9000000002", "ravi123");

        TestSupport.waitFor(activity::isFinishing);
        assertEquals("u2", prefs().getString("userId", null));
        assertEquals("ravi", prefs().getString("applifierId", null));
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNothing() throws Exception {
        submit(R.id.btnLogin, "", "9000000002", "wrong");

        // The toast is the only visible sign of the refusal, and it appears only after the server
        // replies, so this waits for that text before checking that nothing changed.
        TestSupport.waitFor(() -> "Wrong phone number or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void emptyNameSendsNoRequest() throws Exception {
        activity.findViewById(R.id.tvToggleMode).performClick();
        // A name of one space must count as not filled in.
        submit(R.id.btnRegister, " ", newPhoneNumber(), "nila123");

        // settle is used instead of waitFor because nothing further is expected. A count of one
        // toast shows that no server reply added a second toast within 500 ms.
        TestSupport.settle(500);
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }
}
