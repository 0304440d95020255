/*
 * Shows one web page in a WebView screen with a toolbar, a refresh menu item and an ad banner at
 * the bottom. onCreate configures the WebView, then loads a bundled asset page named by an intent
 * extra, the saved WebView state, or a URL from a string resource. The nested WebViewClient
 * records the page being loaded in currentUrl and isLoading, which drive the refresh spinner, the
 * retry dialog and the refresh action, and it sends special URL schemes to other apps. The nested
 * WebChromeClient asks for location permission on demand, parking the WebView's callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. Lifecycle callbacks pass
 * pause and resume on to the WebView and to cookie syncing, and isResumed decides whether dialogs
 * may be shown.
 */
package com.ixlerel.dev5495.app665077;

import android.Manifest;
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
import java.lang.reflect.Method;

public class Website_1586401501_4c3c08963f extends AndromoActivity {
	
	// WEBVIEW
    WebView webView;
    /**
     * Last non-blank URL whose load started. The error dialog compares against it to ignore
     * unrelated failures, and both Retry and the refresh menu reload it.
     */
    private String currentUrl;

    // MENU
    MenuItem refreshItem;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu checks it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean isLoading;

    /**
     * -1 means not yet resolved; onCreate resolves it at most once per activity instance.
     */
    int themeId = -1;

    // life cycle handling
    private boolean isResumed;

    // permission request
    private static final int REQUEST_LOCATION = 1;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult counts the
     * request as granted only if every returned entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private int requestCode = -1;

    // flags
    private boolean intentSchemeHandling = false;
    /**
     * While false, the WebView geolocation setting is left off and every page prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, which onCreate
     * sets together.
     */
    private boolean zoomEnabled = true;

    // geolocation permission callback
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Pending geolocation request, held between the prompt and the permission result and cleared
     * once answered there.
     */
    private String geoOrigin = null;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
	public  String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website_1586401501_4c3c08963f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
		// look up by id.
		setContentView(R.layout.webview_main);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make sure the correct theme is used by reading it every time
        if (themeId == -1) {
            // Resolved before any views are set up, and only if no earlier pass has set it.
            themeId = AppThemeHelper.resolveTheme(this);
        }

        // setup the content
        setToolbarTitle(R.string.Website_1586401501_4c3c08963f_activity_title);

        // Attach the WebChromeClient
        CookieSyncManager.createInstance(this);
        // The CookieSyncManager instance created just above is what onPageFinished, onPause and
        // onResume later fetch with getInstance.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient( new AppChromeClient() );

        // Optionally enable geolocation
        if ( geolocationEnabled ) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Attach the webViewClient
        webView.setWebViewClient( new AppWebViewClient() );

        // general settings
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page script open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // database
        webView.getSettings().setDatabaseEnabled(true);
        // Resolves to the app's private databases folder, for example
        // /data/data/com.ixlerel.dev5495.app665077/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode and third-party cookie control exist only from Lollipop onward,
            // hence the version guard.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // plugins
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {		// API 8+
            // The check is strictly greater than ECLAIR_MR1, so the plugin state is set only on
            // API 8 and later.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoom
        webView.getSettings().setBuiltInZoomControls( zoomEnabled );
        // Pinch zoom works whenever zoomEnabled is true, but the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom( zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );

        // Downloads are not saved by the WebView; the URL and MIME type go to another app via
        // ACTION_VIEW, and if no activity accepts that, ExternalLauncher.openUrl gets the bare
        // URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    ExternalLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Navigation page is an html file located in the assets directory
        String navigationPage = "";
        Intent i = this.getIntent();
        if ( i != null ) {
        	// getStringExtra returns null when the extra is absent, which the null check below
        	// covers.
        	navigationPage = i.getStringExtra("com.ixlerel.dev5495.app665077.NAVIGATION_PAGE");
        }

        // Load an url or an html file
        if ( navigationPage != null && !navigationPage.equals("") ) {
            final String pageUrl = "file:///android_asset/Website_1586401501_4c3c08963f" + navigationPage;
            webView.loadUrl( pageUrl );
        } else {
            // Saved state is restored only when no navigation page was passed; with an extra,
            // recreation reloads the asset page instead.
            if ( savedInstanceState != null ) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl( getString( R.string.Website_1586401501_4c3c08963f_webview_content ) );
            }
        }
        
        // place a static banner at bottom of screen
        final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same banner setup runs again in onDelayedAdLoad.
        AdBannerLoader.loadBanner(this, bannerLayout, AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Decides which URLs load in this WebView and which are handed to other apps, and keeps
     * lastUrl so a later about:blank can be steered back to the previous target.
     */
    final class AppWebViewClient extends WebViewClient {

        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // After the renderer dies the WebView can't be used, so it is destroyed and the field
            // nulled; onSaveInstanceState, onKeyDown, refresh and invokeWebViewMethod all check
            // for null. Returning true tells the system the app handled the crash.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

    	/**
    	 * The dialog appears only when the failing URL equals currentUrl, so failed subresources
    	 * such as images or scripts reported by the newer overload don't raise it.
    	 */
    	private void showConnectionErrorDialog(final WebView view, final String failedUrl) {
            // make sure to show the dialog only when currently loading but not already loaded
            if ( currentUrl != null && currentUrl.equals(failedUrl) ) {
                // prevent loading further erroneous pages which could bring up multiple similar
                // alert dialogs
                view.loadUrl("about:blank");

                // make sure to not crash if the activity has already been finished or is not in
                // front by showing the dialog too late
                if ( isResumed && !isFinishing() ) {
                    // Built on the activity context. Retry reloads currentUrl, which still holds
                    // the failed page because onPageStarted skips about:blank.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1586401501_4c3c08963f.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if ( currentUrl != null ) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * about:blank is not recorded, so after the error handler blanks the view currentUrl still
         * names the real page.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if ( ! url.equals("about:blank")) {
                currentUrl = url;
            }
            isLoading = true;
            // Shows the spinner in place of the refresh icon, if the menu already exists.
            animateRefresh();
        }

        public void onPageFinished(final WebView view, String url) {
            isLoading = false;
            if ( refreshItem != null ) {
                // Clearing the action view restores the plain refresh icon.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            if ( url.equals("about:blank") ) {
                // about:blank is loaded only after a connection error, and clearing the whole
                // history then makes the back key leave the activity instead of returning to the
                // blank or failed page.
                view.clearHistory();
            }
        }

        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                // The older overload reports only main-frame failures; the newer one below reports
                // every resource, and the URL comparison in showConnectionErrorDialog filters
                // those.
                showConnectionErrorDialog(view, failingUrl);	// works on all API versions
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Adds no behavior, so every request gets the default WebView handling.
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if ( url == null || url.equals("") ) {
                lastUrl = url;
                return true; // prevent loading an empty url
            }
            // Both overloads end in handleUrl; true means the WebView loads nothing, false lets it
            // load the URL itself.
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * lastUrl is set before the attempt, so it names the target even when the launch fails.
         * Any exception shows the given toast unless the resource id is 0. The callers below
         * ignore the result and still return true.
         */
        private boolean launchIntentWithFallback(final String action, final Uri data, final int fallbackMsgResId) {
            lastUrl = data.toString();
            try {
                final Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;

            } catch (Exception e) {
                if ( fallbackMsgResId != 0 ) {
                    Toast.makeText(getApplicationContext(), fallbackMsgResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntentWithFallback, but the intent comes from
         * ExternalLauncher.createIntent using the scheme, and failure always shows the same toast.
         */
        private boolean launchIntentForUrl(final Uri data, final String scheme) {
            lastUrl = data.toString();
            try {
                final Intent intent = ExternalLauncher.createIntent(data, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: external-app URIs, then fixed schemes, then intent
         * handling, the asset base URL, about:blank, and finally ordinary URLs. For example
         * tel:123 opens the dialer and returns true, while an https URL with intentSchemeHandling
         * false reaches the end, becomes lastUrl and returns false so the WebView loads it.
         */
        private boolean handleUrl(final WebView view, final Uri data) {
            final String scheme = data.getScheme();
            final String url = data.toString();

            // handle url schemes and android intents

            // urls that are handed to an external app
            if ( UrlUtils.isExternalAppUri(data) ) {
                // A failed launch only shows a toast; the URL is still consumed and recorded.
                if ( ! ExternalLauncher.launch(Website_1586401501_4c3c08963f.this, data) ) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(data)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = data.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The number goes through UrlUtils.toDialUri and ACTION_DIAL, which opens the
                // dialer with it filled in rather than placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentUtils.tag(UrlUtils.toDialUri(data), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are handled here only while intentSchemeHandling is false; with it on
            // they fall into the intent-scheme branch below.
            if ( ! intentSchemeHandling ) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchIntentForUrl(IntentUtils.tag(data, 5432), scheme);
                    return true;
                }
            }

            // mailto, geo, market and vnd.youtube all open with ACTION_VIEW, and each has its own
            // not-found toast.
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentUtils.tag(data, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentUtils.tag(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // market: <a href="market://...">
            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentUtils.tag(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentUtils.tag(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // intent scheme handling
            if ( intentSchemeHandling ) {
                // Declared outside the try so the error toast after the catch can tell how far the
                // conversion got.
                Uri androidIntentUri = null;
                String androidIntent = null;
                try {
                    // URLs that UrlUtils says belong in the WebView load here, even inside the
                    // intent branch.
                    if ( UrlUtils.opensInWebView(data)) {
                        lastUrl = url;
                        return false; // Target in this frame
                    }
                    androidIntentUri = IntentUtils.toIntentUri(data);
                    androidIntent = androidIntentUri.toString();
                    try {
                        // A missing handler only shows a toast and the URL is still consumed; any
                        // other exception in this try jumps to the error toast below.
                        ExternalLauncher.openUrl(view.getContext(), androidIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = androidIntent;
                    return true;
                }
                catch (Exception e) {
                    // fall through to the error message below
                }

                // The toast uses the most specific text: the trimmed original if it is a WebView
                // URL, the converted intent URI if conversion succeeded, otherwise the raw URL.
                if (UrlUtils.opensInWebView(data)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.trimForDisplay(UrlUtils.describe(data))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if ( androidIntentUri != null ) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(androidIntentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = androidIntent;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(data)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            // The bundled webkit asset folder URL itself always loads in the WebView.
            final String baseUrl = "file:///android_asset/webkit/";
            if ( baseUrl.equals(url) ) {
                return false;
            }

            // handle about:blank by going back to the last url
            if ( "about:blank".equalsIgnoreCase(url) ) {
                // The scheme of lastUrl decides what happens. If it was one handed to another app,
                // handleUrl runs on it again so that app relaunches, for example tel:123 reopens
                // the dialer; otherwise lastUrl reloads in the WebView.
                final Uri oldUri = Uri.parse(lastUrl);
                boolean retry = false;
                if ( oldUri != null ) {
                    final String oldScheme = oldUri.getScheme();
                    retry =("andromo".equals(oldScheme) ||
                            "tel".equals(oldScheme) ||
                            "mailto".equals(oldScheme) ||
                            "geo".equals(oldScheme) ||
                            "market".equals(oldScheme) ||
                            "vnd.youtube".equals(oldScheme) ||
                            "sms".equals(oldScheme) || "smsto".equals(oldScheme));
                }
                if ( retry ) {
                    // trigger logic on last url
                    handleUrl(view, oldUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Ordinary URLs are recorded and left to load in this frame.
            lastUrl = url;
            return false; // Target in this frame
        }
    }

	/**
	 * Grows storage quotas on request and turns page geolocation prompts into Android runtime
	 * permission requests.
	 */
	final class AppChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // check if geolocation is enabled
            if ( geolocationEnabled ) {
                // if permission has already been granted allow geolocation (no dialog displayed)
                if ( ( ContextCompat.checkSelfPermission(Website_1586401501_4c3c08963f.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED )
                        && ( ContextCompat.checkSelfPermission(Website_1586401501_4c3c08963f.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) ) {
                    // The last argument, false, means the WebView doesn't keep the decision, so
                    // each new geolocation prompt comes back here.
                    callback.invoke(origin, true, false);
                } else {
                    // show dialog to request permission

                    // remember the callback and the origin to be used in onRequestPermissionResult
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When neither permission needs a rationale the system request goes out
                    // directly; otherwise an explanation dialog comes first, where OK makes the
                    // request and Cancel, or dismissing it, denies.
                    if ( ! ActivityCompat.shouldShowRequestPermissionRationale(Website_1586401501_4c3c08963f.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && ! ActivityCompat.shouldShowRequestPermissionRationale(Website_1586401501_4c3c08963f.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                        ActivityCompat.requestPermissions(Website_1586401501_4c3c08963f.this, locationPermissions, REQUEST_LOCATION);
                    }
                    else {
                        final String msg = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1586401501_4c3c08963f.this, locationPermissions, REQUEST_LOCATION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Uses the stored fields, which hold the callback and
                                        // origin saved just above.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website_1586401501_4c3c08963f.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // disallow geolocation
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the bundle; onCreate restores it only when no navigation
        // page was passed.
        if ( webView != null ) webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // Without a pending geolocation callback the result isn't ours to answer, so it
                // goes to the superclass.
                if ( geoCallback != null && geoOrigin != null ) {
                    // If request is cancelled, the result arrays are empty.
                    boolean granted = false;
                    // An empty result array means the request was interrupted, so granted stays
                    // false.
                    if ( grantResults.length > 0 ) {
                        boolean denied = false;
                        // One entry that isn't granted denies the whole request, e.g. {GRANTED,
                        // DENIED} yields false.
                        for ( int i : grantResults ) {
                            if ( i != PackageManager.PERMISSION_GRANTED ) {
                                denied = true;
                                break;
                            }
                        }
                        granted = !denied;
                    }
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Cleared after answering so the same callback can't be answered twice.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
    }

    /**
     * Swaps the refresh icon for the progress layout; it does nothing until onCreateOptionsMenu
     * has set refreshItem.
     */
    protected final void animateRefresh() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {     
        // Back walks the WebView history first and falls back to default handling only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can switch the spinner on and off later.
        refreshItem = menu.findItem(R.id.refresh);

        if ( isLoading ) {
            animateRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if ( webView != null ) {
                    // Loading currentUrl rather than calling reload means that after an error,
                    // while the view shows about:blank, refresh fetches the failed page again.
                    if ( currentUrl != null ) webView.loadUrl(currentUrl);
                    else webView.reload();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Called by name via invokeWebViewMethod; a missing method is ignored.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // While false, showConnectionErrorDialog blanks the page but shows no dialog.
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // place a static banner at bottom of screen
        final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, bannerLayout, AdSettings.AdPlacement.CONTENT);
    }

    // calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(final String methodName) {
        if ( webView != null ) {
            try {
                // getMethod finds only public no-argument methods; a missing method or failed call
                // is swallowed by the empty catch blocks.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
