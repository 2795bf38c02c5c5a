package com.renveno.applifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    @Before
    public void startServer() throws Exception {
        TestSupport.startAppServer();
    }

    @Test
    public void savedStateFilterIsPreviewedAndReopened() throws Exception {
        TestSupport.storeUser("u1", "Asha Rao", "asha");
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        activity.findViewById(R.id.rbState).performClick();
        Spinner states = activity.findViewById(R.id.spinnerState);
        TestSupport.waitFor(() -> states.getCount() == 3);
        TestSupport.settle(500);
        states.setSelection(1);
        assertEquals("Karnataka", states.getSelectedItem());

        activity.findViewById(R.id.btnSaveFilter).performClick();
        TestSupport.waitFor(activity::isFinishing);

        FilterActivity reopened = Robolectric.buildActivity(FilterActivity.class).setup().get();
        TestSupport.waitFor(() -> ((RadioButton) reopened.findViewById(R.id.rbState)).isChecked());
        reopened.findViewById(R.id.btnPreview).performClick();
        TextView count = reopened.findViewById(R.id.tvUserCount);
        // Of the other seeded users, Ravi and Meena are at schools in Karnataka.
        TestSupport.waitFor(() -> TestSupport.text(count).equals("This filter will reach 2 users"));
    }

    @Test
    public void refusedSaveKeepsTheScreenOpen() throws Exception {
        TestSupport.storeUser("nobody", "Nobody", "nobody");
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();

        activity.findViewById(R.id.btnSaveFilter).performClick();

        TestSupport.waitFor(() -> "Failed to save filter".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
