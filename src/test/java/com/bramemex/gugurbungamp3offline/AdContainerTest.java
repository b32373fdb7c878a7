package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: with the ad stand-in, an audio and an HTML screen open with the ad container empty and hidden. */
@RunWith(RobolectricTestRunner.class)
public class AdContainerTest {

    @Test
    public void adContainerStaysEmptyAndGone() {
        Host host = new Host();
        for (Class<? extends Activity> screen : java.util.Arrays.asList(Audio585833.class, Html153729.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            host.step();
            ViewGroup ads = (ViewGroup) activity.findViewById(R.id.contentAdLayout);
            assertEquals(screen.getSimpleName(), 0, ads.getChildCount());
            assertEquals(screen.getSimpleName(), View.GONE, ads.getVisibility());
        }
    }
}
