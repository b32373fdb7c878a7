/*
 * Shows a WebView page chosen at start-up: a bundled asset named by an intent extra, saved
 * history, or a URL from string resources, along with a toolbar refresh item and a content ad
 * slot. onCreate configures the WebView and installs two inner clients: HtmlChromeClient handles
 * storage quotas and geolocation prompts, and HtmlWebViewClient routes navigations, tracks loading
 * and recovers from load errors. They share the activity's fields: currentUrl and loading are
 * written by page callbacks and read by the refresh item, and resumed is set by onResume and
 * onPause to gate error dialogs. pendingCallback and pendingOrigin carry a geolocation prompt
 * across the runtime permission request to onRequestPermissionsResult.
 */
package com.bramemex.gugurbungamp3offline;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Supplies the base activity's analytics title and type, toolbar and parent-navigation answers,
 * and the webview_main layout.
 */
public class Html153729 extends AndromoActivity {
   /**
    * Both location permissions are requested together with request code 1, the code
    * onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
   /**
    * A single static checker shared by every instance and used by isParentReachable.
    */
   private static ParentChecker parentChecker = new ParentChecker();
   /**
    * True between onResume and onPause; handleLoadError shows its retry dialog only while this is
    * true.
    */
   private boolean resumed;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
    * can still show the loading state.
    */
   private boolean loading;
   /**
    * Written by onPageStarted and read by the refresh item and the error Retry button.
    */
   private String currentUrl;
   WebView webView;
   MenuItem refreshItem;
   /**
    * -1 means not yet resolved; onCreate fills it from AppUtils.
    */
   int themeId;
   private int savedPosition;
   /**
    * When true, handleUrl sends non-web links to a browser instead of the WebView, and sms links
    * take that path too.
    */
   private boolean externalOpen;
   /**
    * The constructor sets this to false, and while it is false every geolocation prompt is denied
    * and the WebView setting in onCreate is left off.
    */
   private boolean geolocationEnabled;
   /**
    * A single flag that drives built-in zoom, zoom support, overview mode and wide viewport
    * together.
    */
   private boolean zoomEnabled;
   /**
    * Holds a geolocation prompt while the runtime permission request is pending;
    * onRequestPermissionsResult answers it and clears it.
    */
   private GeolocationPermissions.Callback pendingCallback;
   private String pendingOrigin;

   public Html153729() {
      this.themeId = -1;
      this.savedPosition = -1;
      this.externalOpen = false;
      this.loading = false;
      this.geolocationEnabled = false;
      this.zoomEnabled = true;
      this.pendingCallback = null;
      this.pendingOrigin = null;
   }

   // Calls a no-argument WebView method by name, ignoring any failure.
   private void invokeWebViewMethod(String methodName) {
      // The method is looked up at run time, so a WebView without it leaves the call a no-op, and
      // a null webView, as after onRenderProcessGone, is skipped.
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }
      }

   }

   /**
    * Expands the refresh item's action view to show loading, and onPageFinished collapses it
    * again. A null item means the menu is not built yet, and onCreateOptionsMenu catches up using
    * the loading flag.
    */
   protected final void updateRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Html153729_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.themeId == -1) {
         this.themeId = AppUtils.getThemeId(this);
      }

      this.setToolbarTitle(R.string.Html153729_activity_title);
      // Creates the sync manager singleton that onPause, onResume and onPageFinished fetch with
      // getInstance, which fails if no instance exists, so this must run before those.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new HtmlChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new HtmlWebViewClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Mixed-content mode and third-party cookie settings only exist from Lollipop on.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // The on-screen zoom buttons stay hidden even when zoomEnabled turns pinch zoom on.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is handed to any app that can view the URL with its MIME type; if no such app
      // exists, IntentHelper opens the URL in a browser.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Html153729.this.startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
               IntentHelper.openInBrowser(Html153729.this.webView.getContext(), url);
            }
         }
      });
      // getStringExtra returns null when the extra is absent, so page may be null or empty at the
      // check below.
      String page = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         page = intent.getStringExtra("com.bramemex.gugurbungamp3offline.NAVIGATION_PAGE");
      }

      if(page != null && !page.equals("")) {
         String pageUrl = "file:///android_asset/Html153729" + page;
         this.webView.loadUrl(pageUrl);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html153729_webview_content));
      }

      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      // The item is kept so page callbacks can expand and collapse it; if a page is already
      // loading when the menu is built, it is expanded right away.
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.loading) {
         this.updateRefreshItem();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the content ad into the same layout that onCreate uses.
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps back through WebView history before leaving the activity.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();

      // currentUrl is loaded instead of calling reload because after an error the view shows
      // about:blank while currentUrl still holds the failed page. reload is used only before any
      // page has started.
      if(itemId == R.id.refresh) {
         if(this.webView != null) {
            if(this.currentUrl != null) {
               this.webView.loadUrl(this.currentUrl);
            } else {
               this.webView.reload();
            }
         }

         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Pauses the WebView and stops cookie syncing; resumed turns false, so load errors while
      // paused show no dialog.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      boolean granted = true;
      // Only request code 1 with a stored prompt is handled here; any other code, or a result with
      // nothing pending, goes to the superclass.
      if(requestCode == 1 && this.pendingCallback != null && this.pendingOrigin != null) {
         // Granted only if every entry is PERMISSION_GRANTED (0): {0, 0} allows, {0, -1} denies.
         // An empty array, as when the request is interrupted, also denies.
         if(grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            while(true) {
               if(index >= count) {
                  granted = true;
                  break;
               }

               if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                  granted = false;
                  break;
               }

               ++index;
            }
         } else {
            granted = false;
         }

         // The prompt is answered once and the pending pair is cleared, so a later code-1 result
         // with nothing pending falls to the superclass.
         this.pendingCallback.invoke(this.pendingOrigin, granted, false);
         this.pendingCallback = null;
         this.pendingOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // Mirrors onPause: resumes the WebView and cookie syncing and marks the activity resumed.
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.webView != null) {
         // onCreate restores this history only when no navigation page extra is given.
         this.webView.saveState(outState);
      }

   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   final class HtmlChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size, so an estimate of 5,000,000 bytes sets the quota to
         // 10,000,000.
         quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if(Html153729.this.geolocationEnabled) {
            // Both permissions must be held. If either is missing, the callback and origin are
            // stored for onRequestPermissionsResult and both permissions are requested.
            if(ContextCompat.checkSelfPermission(Html153729.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html153729.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
               Html153729.this.pendingCallback = callback;
               Html153729.this.pendingOrigin = origin;
               // A rationale dialog comes first when the system says either permission warrants
               // one; otherwise the request goes out directly.
               if(ActivityCompat.shouldShowRequestPermissionRationale(Html153729.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html153729.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                  String message = Html153729.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // The negative button denies the origin; the positive one goes on to the
                        // system permission request.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           Html153729.this.pendingCallback.invoke(Html153729.this.pendingOrigin, false, false);
                           return;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Html153729.this, locationPermissions, 1);
                           return;
                        }
                     }
                  };
                  // Dismissing the dialog without pressing a button denies the origin, the same as
                  // the cancel button.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        Html153729.this.pendingCallback.invoke(Html153729.this.pendingOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Html153729.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               } else {
                  ActivityCompat.requestPermissions(Html153729.this, locationPermissions, 1);
               }
            } else {
               // The last argument false means the grant is not retained, so the page is asked
               // again the next time it requests location.
               callback.invoke(origin, true, false);
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }

   /**
    * Decides which navigations the WebView loads itself and which go to other apps, and keeps
    * loading, currentUrl and error handling in step with page events. lastUrl holds the last URL
    * handed off or allowed, so a later about:blank navigation can return to it.
    */
   final class HtmlWebViewClient extends WebViewClient {
      String lastUrl = "";

      // Replaces a failed page with a blank one and offers to retry.
      private void handleLoadError(final WebView view, String failingUrl) {
         // Only a failure of the page in currentUrl counts; errors reported for other URLs, such
         // as sub-resources, are ignored.
         if(Html153729.this.currentUrl != null && Html153729.this.currentUrl.equals(failingUrl)) {
            // The blank page replaces the error page, and since onPageStarted skips about:blank,
            // currentUrl still holds the failed page for Retry.
            view.loadUrl("about:blank");
            // While the activity is paused or finishing, the page still turns blank but no dialog
            // is shown.
            if(Html153729.this.resumed && !Html153729.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html153729.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     if(Html153729.this.currentUrl != null) {
                        view.loadUrl(Html153729.this.currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      private boolean launchExternalIntent(Uri uri, String scheme) {
         // Recorded before the attempt, so a later about:blank navigation can pass this URI back
         // to handleUrl.
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentHelper.createIntent(uri, scheme);
            Html153729.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(Html153729.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the WebView must not load the URL itself and false to let it load.
       * Checks run in order: app URIs, tel, sms and smsto while externalOpen is false, mailto,
       * geo, market and one more fixed scheme, then external routing, then the asset and
       * blank-page cases. Anything left over loads in the WebView.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         // An app URI is always consumed, whether or not it opens; a failure only shows a toast.
         if(UriUtils.isAppUri(uri)) {
            if(!IntentHelper.tryOpen(Html153729.this, uri)) {
               Toast.makeText(Html153729.this.getApplicationContext(), Html153729.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         }
         if("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            this.launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         if(!Html153729.this.externalOpen && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
            return true;
         }
         if("mailto".equals(scheme)) {
            this.launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         if("geo".equals(scheme)) {
            this.launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         if("market".equals(scheme)) {
            this.launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         if("vnd.youtube".equals(scheme)) {
            this.launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         // Reached only for schemes not matched above, including sms and smsto in this mode.
         if(Html153729.this.externalOpen) {
            String externalUrl = null;
            Uri externalUri = null;

            openExternally: {
               try {
                  // Web URIs still load in the WebView even in external mode.
                  if(UriUtils.isWebUri(uri)) {
                     this.lastUrl = url;
                     return false;
                  }

                  externalUri = IntentFactory.normalizeUri(uri);
                  externalUrl = externalUri.toString();
               } catch (Exception e) {
                  // If normalizing throws, externalUri stays null and the toast below falls back
                  // to the original URI.
                  break openExternally;
               }

               // A missing browser only shows a toast and still counts as handled; any other
               // exception leaves the block with externalUri already set.
               try {
                  try {
                     IntentHelper.openInBrowser(view.getContext(), externalUrl);
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(Html153729.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }

                  this.lastUrl = externalUrl;
                  return true;
               } catch (Exception e) {
                  // fall through to the failure message below
               }
            }

            // Reached only after an exception. For example, a non-web URI that normalized but
            // whose browser launch threw takes the second branch, shows the normalized address and
            // records it.
            if(UriUtils.isWebUri(uri)) {
               Toast.makeText(Html153729.this.getApplicationContext(), Html153729.this.getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            } else if(externalUri != null) {
               Toast.makeText(Html153729.this.getApplicationContext(), Html153729.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
               this.lastUrl = externalUrl;
               return true;
            } else {
               Toast.makeText(Html153729.this.getApplicationContext(), Html153729.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = url;
            return true;
         }
         // The asset webkit directory URL loads directly and is not recorded in lastUrl.
         if("file:///android_asset/webkit/".equals(url)) {
            return false;
         }
         if("about:blank".equalsIgnoreCase(url)) {
            // A blank page after an external link: reopen that link, otherwise reload the last page
            boolean reopenLast = false;
            Uri lastUri = Uri.parse(this.lastUrl);
            if(lastUri != null) {
               String lastScheme = lastUri.getScheme();
               if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                  reopenLast = true;
               }
            }

            if(reopenLast) {
               // Going through handleUrl again reuses that scheme's branch, which records the URI
               // again; any other lastUrl is simply loaded into the view.
               this.handleUrl(view, lastUri);
            } else {
               view.loadUrl(this.lastUrl);
            }

            // The blank URL itself is never loaded through this path.
            return true;
         }

         // Ordinary URLs are recorded and left for the WebView to load.
         this.lastUrl = url;
         return false;
      }

      /**
       * lastUrl is set before the attempt, as in launchExternalIntent; an errorMessageId of 0
       * suppresses the toast on failure.
       */
      private boolean launchIntent(String action, Uri uri, int errorMessageId) {
         this.lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            Html153729.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            if(errorMessageId != 0) {
               Toast.makeText(Html153729.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }

            return false;
         }
      }

      @Override
      public final void onLoadResource(WebView view, String url) {
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Ends the loading state begun in onPageStarted and requests a cookie sync so cookies
         // persist.
         Html153729.this.loading = false;
         if(Html153729.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Html153729.this.refreshItem);
         }

         CookieSyncManager.getInstance().sync();
         // Clearing history on the blank page leaves canGoBack false, so back then leaves the
         // activity instead of returning to the failed page.
         if(url.equals("about:blank")) {
            view.clearHistory();
         }

      }

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank is skipped so refresh and Retry reload the real page rather than the blank
         // one.
         if(!url.equals("about:blank")) {
            Html153729.this.currentUrl = url;
         }

         Html153729.this.loading = true;
         // Shows loading on the refresh item; a null item is skipped until the menu is built.
         Html153729.this.updateRefreshItem();
      }

      @Override
      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Both error callbacks funnel into handleLoadError, which filters by currentUrl.
         this.handleLoadError(view, failingUrl);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         this.handleLoadError(view, request.getUrl().toString());
      }

      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         if(Html153729.this.webView != null) {
            // The WebView of a dead renderer cannot be reused, so it is destroyed and dropped, and
            // later calls that null-check webView skip it. Returning true tells the system the
            // crash was handled, so the app process is not killed.
            Html153729.this.webView.destroy();
            Html153729.this.webView = null;
         }

         return true;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Newer callback; both overloads route through handleUrl.
         return this.handleUrl(view, request.getUrl());
      }

      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is recorded in lastUrl and blocked from loading.
         if(url != null && !url.equals("")) {
            return this.handleUrl(view, Uri.parse(url));
         }

         this.lastUrl = url;
         return true;
      }
   }
}
