/*
 * Drives the app end to end under Robolectric. It builds MainActivity, clicks each row of the
 * first ListView it finds and takes the intent that row started. It then builds that screen from
 * the same intent and, according to system properties, taps, long-presses, clicks views, follows a
 * link or picks an options-menu item, letting the host run after each step. Afterwards it reports
 * any started intent, the latest toast, a showing dialog, ringtone-type settings and the app's
 * files, and prints and saves the screen. The helpers find, print and save all walk or draw a
 * window's decor view, and show combines print and save for one activity.
 */
package com.bramemex.gugurbungamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as a user would, with this program doing the host's part (see Host): it opens
 * the launcher, then each screen (or only -Dscreen=Name), prints what each shows and saves a PNG
 * of it under target/. On an audio screen, -Dtap=N taps row N; -Drow=N -Dcontext=G long-presses row N
 * and picks the entry of group G of its context menu; -Dpress=ID[,ID...] clicks those views in
 * order; -Dmenu=ID picks that options-menu item; on an HTML screen, -Dlink=URL taps a link to URL;
 * -Dallow=true allows what the screen asks permission for; -Dwait=MS lets the app run that long after each step (1500 by default).
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio585833] [-Dtap=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Host host = new Host();
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // decor view has laid-out children to search and draw.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Depth first, the first ListView in the window; its count decides how many rows are
        // clicked.
        ListView list = (ListView) find(main.getWindow().getDecorView(), ListView.class);
        show(main);

        String only = System.getProperty("screen");
        // The position doubles as the row id, and getChildAt(i) is the i-th laid-out child, which
        // lines up with position i while the list is scrolled to its top.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // Robolectric only records the intent, so the launcher stays in place; taking it here
            // makes the next click's intent the next one returned.
            Intent intent = shadowOf(main).getNextStartedActivity();
            // For example, a short class name of .Audio585833 becomes Audio585833, which is the
            // form that -Dscreen is compared with.
            String name = intent.getComponent().getShortClassName().replace(".", "");
            // The intent has already been taken from the queue, so skipping a screen still keeps
            // the queue in step with the rows.
            if (only != null && !only.isEmpty() && !only.equals(name)) {
                continue;
            }
            // The screen is built from the very intent the launcher sent, so it sees the same
            // action and extras.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // A fixed 1500 ms, independent of -Dwait, before the rows are looked up on the new
            // screen.
            host.run(1500);
            // -Drow picks the row for the context menu and falls back to -Dtap, so -Dtap alone
            // names the row for both actions.
            String row = System.getProperty("row", System.getProperty("tap"));
            RecyclerView rows = (RecyclerView) find(screen.getWindow().getDecorView(), RecyclerView.class);
            // The value must be a plain adapter index, for example -Dtap=0 for the first row; on a
            // screen with no RecyclerView, rowView stays null and every row action is skipped.
            View rowView = row == null || row.isEmpty() || rows == null ? null
                    : rows.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView;
            long wait = Long.getLong("wait", 1500);
            // The tap depends on -Dtap itself: with only -Drow set, the row serves the context
            // menu alone.
            if (System.getProperty("tap") != null && rowView != null) {
                System.out.println("tapping row " + row);
                rowView.performClick();
                host.run(wait);
            }
            String group = System.getProperty("context");
            if (group != null && rowView != null) {
                // A long press: the row's context menu, then the entry of that group.
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                // The row's own listener fills the menu, as it would on a real long press.
                rowView.createContextMenu(menu);
                MenuItem chosen = null;
                // Every entry is printed; when several entries share group G, the last one wins.
                for (int k = 0; k < menu.size(); k++) {
                    System.out.println("   menu [" + menu.getItem(k).getGroupId() + "] " + menu.getItem(k).getTitle());
                    if (String.valueOf(menu.getItem(k).getGroupId()).equals(group)) {
                        chosen = menu.getItem(k);
                    }
                }
                System.out.println("choosing " + (chosen == null ? "nothing" : chosen.getTitle()));
                if (chosen != null) {
                    // The item goes straight to the screen, as the framework does when the user
                    // picks it.
                    screen.onContextItemSelected(chosen);
                    host.run(wait);
                    // A context action may ask for a permission; allow answers it only with
                    // -Dallow=true.
                    allow(screen, host, wait);
                }
            }
            String press = System.getProperty("press");
            // An absent or empty -Dpress gives no clicks; otherwise, for example, -Dpress=a,b
            // clicks R.id.a and then R.id.b, each name looked up in the screen's package.
            for (String id : press == null || press.isEmpty() ? new String[0] : press.split(",")) {
                System.out.println("pressing " + id);
                screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
                host.run(wait);
            }
            String link = System.getProperty("link");
            WebView web = (WebView) find(screen.getWindow().getDecorView(), WebView.class);
            if (link != null && web != null) {
                // A tapped link, resolved against the page shown: the screen may take it; if not,
                // the WebView loads it and runs the page callbacks.
                String page = shadowOf(web).getLastLoadedUrl();
                String url = Uri.parse(link).getScheme() != null ? link : page.substring(0, page.lastIndexOf('/') + 1) + link;
                System.out.println("tapping link " + url);
                // No other app is installed: an intent that none takes fails as on the phone.
                shadowOf(host.app).checkActivities(true);
                // The WebView loads the URL only when the screen's client declines it; the
                // callback call comes first because it arms the shadow so that loadUrl then runs
                // the page-load callbacks, and the history entry follows as a real navigation
                // would add it.
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
                    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                    web.loadUrl(url);
                    shadowOf(web).pushEntryToHistory(url);
                }
                host.run(wait);
            }
            String option = System.getProperty("menu");
            if (option != null) {
                System.out.println("options menu: " + option);
                // The item is chosen by its resource name, resolved in the screen's package.
                shadowOf(screen).clickMenuItem(screen.getResources().getIdentifier(option, "id", screen.getPackageName()));
                host.run(wait);
            }
            // Only the first activity the screen started is reported, with its EXTRA_TEXT when
            // there is one.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) {
                System.out.println("   started " + started.getAction() + " " + started.getComponent()
                        + (started.hasExtra(Intent.EXTRA_TEXT) ? " text: " + started.getStringExtra(Intent.EXTRA_TEXT) : ""));
            }
            // The latest toast of the whole run, so it may come from an earlier screen in this
            // loop.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   dialog:");
                print(dialog.getWindow().getDecorView(), "     ");
                save(dialog.getWindow().getDecorView(), "dialog-" + name);
            }
            // The user watches the screen for a second: the player's clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.step();
            // Only settings that have a value are printed.
            for (String setting : new String[] {Settings.System.RINGTONE,
                    Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
                if (Settings.System.getString(screen.getContentResolver(), setting) != null) {
                    System.out.println("   setting " + setting + " = "
                            + Settings.System.getString(screen.getContentResolver(), setting));
                }
            }
            // Shown last, so the printout and the PNG reflect the screen after every action.
            show(screen);
            // Both trees are walked recursively, so files in subfolders are listed too.
            list(screen.getFilesDir());
            list(Environment.getExternalStorageDirectory());
        }
    }

    /** With -Dallow, the user allows the permission the screen asked for. */
    private static void allow(Activity screen, Host host, long wait) {
        // The screen's most recent request; with none, or without -Dallow=true, nothing happens.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        if (Boolean.getBoolean("allow") && request != null) {
            System.out.println("allowing " + String.join(", ", request.requestedPermissions));
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PERMISSION_GRANTED, so every requested
            // permission is reported as granted.
            int[] results = new int[request.requestedPermissions.length];
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            host.run(wait);
        }
    }

    /** Prints the app's files, as a file manager would show them. */
    private static void list(File dir) {
        // listFiles gives null for a missing or unreadable folder, which is treated as empty.
        File[] files = dir == null ? null : dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                list(file);
            } else {
                System.out.println("   file " + file.getName() + " (" + file.length() + " bytes) in " + dir);
            }
        }
    }

    /** Prints the screen's title and every visible text, and saves the window as a PNG. */
    private static void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(decor, "   ");
        save(decor, "screen-" + name);
    }

    private static void save(View decor, String name) throws IOException {
        // The bitmap is the decor's laid-out size; with the class's NATIVE graphics mode, draw
        // paints real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under Maven.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved target/" + name + ".png");
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped; a WebView prints its last loaded URL instead of its
        // content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "[web] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Children are visited in order with the same indent, so the output stays flat.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * Depth first, it returns the first match in child order, or null when none exists; the
     * starting view itself is tested first.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
