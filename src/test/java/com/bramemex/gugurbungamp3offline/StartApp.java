package com.bramemex.gugurbungamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a user would, with this program doing the host's part (see Host): it opens
 * the launcher, then each screen (or only -Dscreen=Name), prints what each shows and saves a PNG
 * of it under target/. -Dtap=N also taps row N of an audio screen's list.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio585833] [-Dtap=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Host host = new Host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) find(main.getWindow().getDecorView(), ListView.class);
        show(main);

        String only = System.getProperty("screen");
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            String name = intent.getComponent().getShortClassName().replace(".", "");
            if (only != null && !only.isEmpty() && !only.equals(name)) {
                continue;
            }
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            host.run(1500);
            String tap = System.getProperty("tap");
            RecyclerView rows = (RecyclerView) find(screen.getWindow().getDecorView(), RecyclerView.class);
            if (tap != null && !tap.isEmpty() && rows != null) {
                System.out.println("tapping row " + tap);
                rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                host.run(1500);
            }
            show(screen);
        }
    }

    /** Prints the screen's title and every visible text, and saves the window as a PNG. */
    private static void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + activity.getTitle());
        print(decor, "   ");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved target/screen-" + name + ".png");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "[web] " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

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
