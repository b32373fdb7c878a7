/*
 * Shows a web page in a WebView, loaded from a bundled asset named by an intent extra, from saved
 * state, or from a URL string resource. The inner WebViewClient sends each navigation through
 * handleUrlLoading. That method hands tel, sms, mailto, geo, market, vnd.youtube and app URIs to
 * other apps via intents, and lets ordinary URLs load in place. Page start and finish toggle
 * pageLoading and expand or collapse the refresh menu item. The inner chrome client gates page
 * geolocation requests on runtime location permissions, parking the callback and origin in fields
 * until onRequestPermissionsResult answers request code 1. A load error on the current page
 * replaces it with about:blank and offers a retry dialog.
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
 * An activity that displays a HTML webpage
 */
public class Html153731 extends AndromoActivity {

	// Fields
	int themeId = -1;
	/**
	 * URL of the most recent page load other than about:blank, set in onPageStarted; refresh
	 * reloads it, and connection errors are shown only when the failing URL equals it.
	 */
	private String currentUrl;
	private int pendingErrorCode = -1;
	/**
	 * When false, ordinary links load inside the WebView and sms/smsto links go to another app;
	 * when true, non-web URIs are sent to the browser and web URIs still load in place.
	 */
	private boolean externalLinksInApp = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can start in the
	 * loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handler; while false, every page
	 * request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives the five zoom and viewport settings set in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set together with geolocationOrigin while a runtime permission request is outstanding, and
	 * cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a null webView, a
	 * missing or inaccessible method, or an exception thrown by the method all end with nothing
	 * done.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException ite) {
			}
		}
	}

	/**
	 * Both entries must be granted before a page gets location, and both are requested together
	 * under request code 1.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	public void onBackPressed() {
		// on back pressed
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		// activity created
		super.onCreate(savedInstanceState);

		// theming
		if (themeId == -1) {
			// The theme is looked up once, only while the field still holds the -1 sentinel.
			themeId = AppUtils.getThemeId(this);
		}

		// Set action bar title
		setToolbarTitle(R.string.Html153731_activity_title);

		// Initializing browser cookies
		CookieSyncManager.createInstance(this);

		// Show home page
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, so it sits under this app's own
		// data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Allow mixed secure and non-secure content and accept cookies from 3rd party domains
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugin state is only touched on API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not fetched by the WebView; the URL and MIME type go to an ACTION_VIEW
		// intent, and the browser helper is used when no activity accepts it.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Open URL in browser
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openInBrowser(webView.getContext(), url);
				}
			}

		});

		Intent webIntent = getIntent();
		String webPage = "";
		if (webIntent != null) {
			webPage = webIntent.getStringExtra("com.bramemex.gugurbungamp3offline.NAVIGATION_PAGE");
		}

		if (webPage != null && !webPage.equals("")) {
			String htmlPrefix = "file:///android_asset/Html153731";
			webView.loadUrl(htmlPrefix + webPage);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(this.getString(R.string.Html153731_webview_content));
		}

		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd, AdConfig.AdPosition.DEFAULT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// options menu created
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so showLoadingState and onPageFinished can expand or collapse it; a load already
		// under way when the menu is built is shown at once.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (this.pageLoading) {
			showLoadingState();
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd, AdConfig.AdPosition.DEFAULT);
	}

	public void onDestroy() {
		// activity destroyed
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only leaves the activity when there is nothing
		// to go back to or the WebView was destroyed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// option menu item selected
		if (item.getItemId() == R.id.refresh) {
			// Reload page
			if (this.webView != null) {
				// After an error the WebView shows about:blank, which onPageStarted never stores
				// in currentUrl, so loading currentUrl retries the failed page where reload()
				// would only reload the blank page.
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		// activity paused
		super.onPause();

		// Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request code 1 matches every requestPermissions call in the chrome client.
			case 1: {
				if (geolocationCallback != null && geolocationOrigin != null) {
					boolean allow = false;
					// An empty result array, as when the request is interrupted, denies; otherwise
					// every entry must be granted.
					if (grantResults.length > 0) {
						allow = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					// The grant is passed with retain set to false, so the WebView asks again on
					// the next request; the fields are then cleared so a later result is not sent
					// to a used callback.
					geolocationCallback.invoke(geolocationOrigin, allow, false);
					geolocationCallback = null;
					geolocationOrigin = null;
					break;
				}
				// No pending geolocation request, falls through to the default handling
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onResume() {
		// activity resumed
		super.onResume();

		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.webView != null) {
			// The saved history is what onCreate restores when no page extra is present.
			this.webView.saveState(savedInstanceState);
		}
	}

	public void onStart() {
		// activity started
		super.onStart();
	}

	public void onStop() {
		// activity stopped
		super.onStop();
	}

	final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is raised to twice the estimated size, e.g. an estimate of 5 MB yields 10
			// MB; the current quota and total used are ignored.
			long updatedQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(updatedQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html153731.this.geolocationEnabled) {
				// With both permissions already granted the page is answered at once and nothing
				// is stored.
				if (ContextCompat.checkSelfPermission(Html153731.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html153731.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking, so the dialog handlers and onRequestPermissionsResult
					// can answer the page later.
					Html153731.this.geolocationCallback = callback;
					Html153731.this.geolocationOrigin = origin;

					// If the system says a rationale should be shown for either permission, a
					// dialog explains first, and only its OK button starts the request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html153731.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html153731.this, locationPermissions[1])) {
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Prompt the user once explanation has been shown
										ActivityCompat.requestPermissions(Html153731.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel and dismissal both deny the page through the
										// stored callback.
										Html153731.this.geolocationCallback.invoke(Html153731.this.geolocationOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Html153731.this.geolocationCallback.invoke(Html153731.this.geolocationOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Html153731.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html153731.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled for this screen, so the page is refused without touching
				// permissions.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class HtmlWebViewClient extends WebViewClient {

		/**
		 * Last URL loaded or dispatched, read by the about:blank branch of handleUrlLoading to
		 * retry it.
		 */
		String lastLoadedUrl = "";

		/**
		 * Records the URI, builds the intent through IntentHelper with the scheme, and returns
		 * true if an activity started; any exception shows a toast and returns false.
		 */
		private boolean startUriIntent(Uri uri, String scheme) {
			this.lastLoadedUrl = uri.toString();
			try {
				Intent sendIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(sendIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Like startUriIntent but with an explicit action; an errorMessageResId of 0 suppresses
		 * the toast on failure.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorMessageResId) {
			this.lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Show error, if any
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Returns true when the URI was handled here and the WebView must not load it, false to
		 * let the WebView load it. The branches are tried in order, so app URIs and tel links go
		 * to other apps even when externalLinksInApp is true, while sms links only do so when it
		 * is false.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			// Derive various pieces of useful information
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.tryOpen(Html153731.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is pulled out of the tel URI before the dial intent is built; the
				// dialer is only opened, not asked to call.
				Uri phoneUri = UriUtils.getPhoneUri(uri);
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(phoneUri, 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinksInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksInApp) {
				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					if (!UriUtils.isWebUri(uri)) {
						fallbackUri = IntentFactory.normalizeUri(uri);

						fallbackUrl = fallbackUri.toString();
						try {
							IntentHelper.openInBrowser(view.getContext(), fallbackUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					} else {
						this.lastLoadedUrl = url;
						return false;
					}
					this.lastLoadedUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (fallbackUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
							this.lastLoadedUrl = fallbackUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					this.lastLoadedUrl = url;
					return true;
				}
			} else {
				// Let the WebView load its internal asset page itself
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// about:blank replaces the page that failed to load. If the last loaded URL has one of the
					// specially handled schemes, handle it again, otherwise load it again.
					Uri lastLoadedUri = Uri.parse(this.lastLoadedUrl);
					boolean specialScheme = false;
					if (lastLoadedUri != null) {
						String lastLoadedScheme = lastLoadedUri.getScheme();
						if (("andromo".equals(lastLoadedScheme) ||
								"tel".equals(lastLoadedScheme) ||
								"mailto".equals(lastLoadedScheme) ||
								"geo".equals(lastLoadedScheme) ||
								"market".equals(lastLoadedScheme) ||
								"vnd.youtube".equals(lastLoadedScheme) ||
								"sms".equals(lastLoadedScheme) ||
								"smsto".equals(lastLoadedScheme))) {
							specialScheme = true;
						}
					}
					if (specialScheme) {
						this.handleUrlLoading(view, lastLoadedUri);
					} else {
						view.loadUrl(this.lastLoadedUrl);
					}
					return true;
				} else {
					// Ordinary URLs are recorded and left to the WebView.
					this.lastLoadedUrl = url;
					return false;
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The page is loaded, clear the loading state and sync cookies
			Html153731.this.pageLoading = false;
			// Collapsing the refresh item ends the loading state shown by showLoadingState.
			if (Html153731.this.refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html153731.this.refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clear history after loading about:blank
			if (url.equals("about:blank")) {
				// Clearing history after the blank error page means Back does not return to it or
				// to the failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The page load has started, remember its URL
			if (!url.equals("about:blank")) {
				// about:blank is excluded so the Retry button and the refresh item still reload
				// the page that failed.
				Html153731.this.currentUrl = url;
			}
			Html153731.this.pageLoading = true;

			// Show loading state
			Html153731.this.showLoadingState();
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// If the error url does not match the current page url show no
			// connection error
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			// Cancel load
			view.loadUrl("about:blank");

			// Show error dialog if the activity is resumed and not finishing
			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Html153731.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				// Retry reloads currentUrl, which still names the failed page because the blank
				// page did not overwrite it.
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				AlertDialog aDialog = builder.create();
				aDialog.show();
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass only the failing URL to showConnectionError.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys the crashed WebView and drops the field, which the back key, refresh,
			// pause, resume and save-state code null-check; returning true reports that the crash
			// was handled.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads route through handleUrlLoading, so its true/false decides whether the
			// WebView loads the URL.
			return this.handleUrlLoading(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and consumed so the WebView does not try to load it.
			if (url != null && !url.equals("")) {
				return this.handleUrlLoading(view, Uri.parse(url));
			} else {
				lastLoadedUrl = url;
				return true;
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; before the menu exists it
	 * does nothing, and onCreateOptionsMenu catches up.
	 */
	protected final void showLoadingState() {
		// Show loading state
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	protected String getActivityTitleForAnalytics() {
		// Uses the same title string resource as the toolbar.
		return getString(R.string.Html153731_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker instance is shared by every instance of this activity.
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();

	protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared checker with the fixed key
		// "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected void setContentView() {
		// Inflates the layout whose webView1 and contentAdLayout views onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
