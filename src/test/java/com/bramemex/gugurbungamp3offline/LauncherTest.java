/*
 * Drives MainActivity's list under Robolectric and checks each of the four screens in order. For
 * each it checks the row text, the Intent that a tap starts, the screen's title and its Up arrow.
 * It also checks that the Up item starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP while the
 * screen finishes. The titles and screens arrays are parallel: row i must open screens[i], so
 * reordering the launcher's rows means reordering both arrays.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher lists the four screens by title, opens the one tapped, and Up returns to it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheFourScreensOpensEachAndUpReturnsToIt() {
        // Created before any activity is built; the loop calls host.step() once each screen is set
        // up, before the screen's title is read.
        Host host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ListView is taken as the first child of the content view, so this relies on
        // MainActivity's content having the list as its first child.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {main.getString(R.string.Audio585833_activity_title),
                main.getString(R.string.Audio585834_activity_title),
                main.getString(R.string.Html153729_activity_title),
                main.getString(R.string.Html153731_activity_title)};
        Class<?>[] screens = {Audio585833.class, Audio585834.class, Html153729.class, Html153731.class};
        // Exactly four rows, no more, so a new launcher entry must be added to both arrays and
        // this count.
        assertEquals(4, list.getCount());

        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());

            // The screen is built from the very Intent the tap started, so any extras the launcher
            // put on it reach the screen.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            host.step();
            assertEquals(titles[i], screen.getTitle().toString());
            ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
            assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

            // Up arrives as the android.R.id.home menu item; clickMenuItem returns true only if
            // the screen handled it.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP brings back the existing launcher instead of stacking a new one, and the
            // screen must also finish itself.
            assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
            assertTrue(screen.isFinishing());
        }
    }
}
