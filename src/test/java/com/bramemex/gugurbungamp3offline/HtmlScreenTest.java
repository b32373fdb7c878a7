/*
 * Runs one set of WebView tests against each HTML screen activity listed in screens(), launching
 * it by reflection from its simple class name. open() builds a Host, launches the screen, replays
 * the start page's load callbacks and scrapes id/href pairs from that screen's index.html asset
 * into links, which the tests then tap by id. The helpers tap, back and fail drive the
 * WebViewClient hooks, loading pages and pushing history as a real WebView would. Each helper ends
 * with host.step, so service starts and main-looper work the app queued have run before a test
 * asserts on started intents, toasts, dialogs or the WebView's last URL.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For each HTML screen: the WebView's callbacks are driven as the platform's WebView calls
 * them (a tapped link asks shouldOverrideUrlLoading, and a page the app does not take is loaded
 * by the WebView itself); the links come from the screen's own start page in the assets.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreenTest {

    /**
     * Each entry must match both an activity class in this package and an assets folder of the
     * same name; {0} labels each run with that name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Html153729"}, {"Html153731"}});
    }

    private final String name;
    private Host host;
    private Activity activity;
    private WebView webView;
    private WebViewClient client;
    /**
     * Maps an anchor id in index.html to an absolute URL, filled once in open(); if an id repeats,
     * the later href wins.
     */
    private final Map<String, String> links = new HashMap<>();

    public HtmlScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // The Host is built before launching, so the screen starts with reset process statics and
        // with the Host's media provider and service binds already in place.
        host = new Host();
        // A null intent means the screen loads its default start page.
        activity = launch(null);
        webView = (WebView) activity.findViewById(R.id.webView1);
        ShadowWebView shadow = shadowOf(webView);
        // This one client instance receives every later tap, error and renderer callback.
        client = shadow.getWebViewClient();
        // The WebView loads the start page it was given and puts it into its history; from here on
        // it runs the page callbacks of every load itself.
        String start = shadow.getLastLoadedUrl();
        shadow.pushEntryToHistory(start);
        client.onPageStarted(webView, start, null);
        client.onPageFinished(webView, start);
        shadow.performSuccessfulPageLoadClientCallbacks();

        try (InputStream in = activity.getAssets().open(name + "/index.html")) {
            // The \A delimiter makes the first token the whole stream; an empty file would throw
            // NoSuchElementException here.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // Only anchors whose id comes right before href, separated by one space, are
            // collected; any other link is missing from links and looks up as null.
            Matcher m = Pattern.compile("id=\"(\\w+)\" href=\"([^\"]*)\"").matcher(html);
            while (m.find()) {
                // A link without a scheme is relative to the start page's folder.
                String href = m.group(2);
                links.put(m.group(1), Uri.parse(href).getScheme() != null ? href
                        : start.substring(0, start.lastIndexOf('/') + 1) + href);
            }
        }
    }

    @Test
    public void startPageWebLinksStayAndBackStepsThroughHistory() throws Exception {
        String start = "file:///android_asset/" + name + "/index.html";
        // The string resource named after the screen plus _webview_content is looked up by
        // reflection on R.string.
        assertEquals(start, activity.getString(
                R.string.class.getField(name + "_webview_content").getInt(null)));
        assertEquals(start, webView.getUrl());

        String page2 = links.get("page2");
        assertEquals("file:///android_asset/" + name + "/page2.html", page2);
        // Fails with an IOException if the page2 link points at an asset that does not exist.
        activity.getAssets().open(name + "/page2.html").close();
        // False means the app left the link to the WebView, so it stays in this screen.
        assertFalse(tap(page2));
        assertEquals(page2, webView.getUrl());
        assertFalse(tap(links.get("web")));
        assertEquals("http://localhost:8765/7.html", webView.getUrl());

        // The history now holds start, page2 and the web page, and each back pops one entry; the
        // third back has nothing left to pop, so the activity finishes.
        back();
        assertEquals(page2, webView.getUrl());
        back();
        assertEquals(start, webView.getUrl());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        assertFalse(tap(links.get("page2")));
        // Once the app reports the lost renderer as handled, back must close the screen even
        // though the history still holds start and page2.
        assertTrue(client.onRenderProcessGone(webView, null));
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handedOffLinksStartTheirIntentOrToastWhenNoAppTakesThem() {
        // With activity checking on, startActivity throws when nothing resolves the intent, which
        // is what sends the app down its toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Each row holds the link id in index.html, the action the app must start for it, and the
        // toast shown when no app takes it.
        Object[][] kinds = {
                {"tel", Intent.ACTION_DIAL, R.string.dialer_not_available},
                {"mailto", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
                {"geo", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
                {"market", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
                {"sms", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url},
                {"youtube", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url}};
        for (Object[] kind : kinds) {
            Uri link = Uri.parse(links.get(kind[0]));
            String action = (String) kind[1];

            assertTrue(tap(link.toString()));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString((Integer) kind[2]), ShadowToast.getTextOfLatestToast());

            // After an app for this action and scheme is installed, the same tap must start it and
            // show no new toast, which the saved count checks.
            install(action, link.getScheme());
            int toasts = ShadowToast.shownToastCount();
            assertTrue(tap(link.toString()));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(action, started.getAction());
            assertEquals(link.getScheme(), started.getData().getScheme());
            // Scheme and scheme-specific part are compared separately, so the app may rebuild the
            // Uri as long as both of these match.
            assertEquals(link.getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
            assertEquals(toasts, ShadowToast.shownToastCount());
            // The page is never left for a handed-off link.
            assertEquals("file:///android_asset/" + name + "/index.html", webView.getUrl());
        }
    }

    @Test
    public void appLinksOpenTheirScreenWithThePage() {
        assertTrue(tap(links.get("audio1")));
        assertEquals(Audio585833.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tap(links.get("audio2")));
        assertEquals(Audio585834.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A page named in the link is the page the opened screen shows.
        assertTrue(tap("andromo://" + name + "/page2.html"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Launches a second instance of the same screen with the captured intent, as the system
        // would.
        WebView opened = (WebView) launch(intent).findViewById(R.id.webView1);
        assertEquals("file:///android_asset/" + name + "/page2.html", shadowOf(opened).getLastLoadedUrl());

        // A screen name that matches no class starts nothing and shows failed_to_open_url filled
        // with the URL.
        assertTrue(tap("andromo://NoSuchScreen"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorOnThePageShowsBlankAndDialogAndRetryLoadsItAgain() {
        String page = links.get("page2");
        assertFalse(tap(page));
        // A failed image on the page changes nothing.
        fail("http://localhost:8765/missing.png");
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // The URL now equals the shown page, so fail marks the request as main-frame, unlike the
        // image above.
        fail(page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The failed page must not stay in history, so back cannot return to it.
        assertFalse(webView.canGoBack());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The step runs the reload that the Retry click queued.
        host.step();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnAppForItsTypeElseToTheBrowser() throws Exception {
        String url = links.get("download");
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only a generic http viewer is installed at first, so the download is opened as a plain
        // VIEW of the URL with no MIME type.
        install(Intent.ACTION_VIEW, "http");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Mozilla", "attachment", "audio/mpeg", 1000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertNull(started.getType());

        IntentFilter player = new IntentFilter(Intent.ACTION_VIEW);
        player.addCategory(Intent.CATEGORY_DEFAULT);
        player.addDataScheme("http");
        player.addDataType("audio/*");
        installFilter(player);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "Mozilla", "attachment", "audio/mpeg", 1000);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals("audio/mpeg", started.getType());
    }

    @Test
    public void geolocationPromptIsDenied() {
        // The callback fills origin, allow and retain only if the app calls it during the prompt;
        // otherwise they stay null and the assert fails.
        final Object[] answer = new Object[3];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8765",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals(Arrays.asList("http://localhost:8765", false, false), Arrays.asList(answer));
        // Denying must not lead to a runtime location permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    // ---- the platform's part ----

    private Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and visible, as a normal
            // launch does.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A tapped link: the app may take it; if not, the WebView loads it. True if the app took it. */
    private boolean tap(String url) {
        // The request is marked main-frame and user-gestured, like a tapped link.
        boolean taken = client.shouldOverrideUrlLoading(webView, request(url, true));
        if (!taken) {
            webView.loadUrl(url);
            // The shadow's loadUrl leaves history unchanged, so the entry is pushed here to keep
            // back navigation in step with a real WebView.
            shadowOf(webView).pushEntryToHistory(url);
        }
        host.step();
        return taken;
    }

    private void back() {
        // Both down and up are sent, as the platform does, so the screen's back handling runs
        // whichever of the two it reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.step();
    }

    private void fail(String url) {
        // Main-frame is true only when the failed URL is the page currently shown, which is how a
        // page failure is told apart from a failed resource.
        client.onReceivedError(webView, request(url, url.equals(webView.getUrl())), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        host.step();
    }

    /** Installs another app that takes this action for links of this scheme. */
    private void install(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        installFilter(filter);
    }

    private void installFilter(IntentFilter filter) {
        // Putting the filter's hash in the class name gives each install its own component, so the
        // filters don't all land on one activity.
        ComponentName app = new ComponentName("com.example.other", "com.example.other.App" + filter.hashCode());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Only the URL and main-frame flag vary: every request is a gestured GET with no redirect and
     * no headers.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
