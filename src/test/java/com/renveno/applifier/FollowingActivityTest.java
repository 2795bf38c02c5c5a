package com.renveno.applifier;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowingActivityTest {

    @Test
    public void showsARowForEachFollowedUser() throws Exception {
        TestSupport.startAppServer();
        TestSupport.storeUser("u1", "Asha Rao", "asha");
        ListView list = Robolectric.buildActivity(FollowingActivity.class).setup().get().findViewById(R.id.lvFollowing);

        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Ravi Kumar (@ravi)", list.getAdapter().getItem(0));
        assertEquals("Meena Iyer (@meena)", list.getAdapter().getItem(1));
    }

    @Test
    public void refusedListLeavesTheRowsEmpty() throws Exception {
        TestSupport.startAppServer();
        TestSupport.storeUser("nobody", "Nobody", "nobody");
        ListView list = Robolectric.buildActivity(FollowingActivity.class).setup().get().findViewById(R.id.lvFollowing);

        TestSupport.settle(500);
        assertEquals(0, list.getAdapter().getCount());
    }
}
