/*
 * Hosts one web page in a WebView screen with a toolbar, a refresh menu item and a banner ad.
 * onCreate configures the WebView and attaches two inner clients: ChromeClient handles storage
 * quota and geolocation prompts, and the WebViewClient subclass tracks loading, shows connection
 * errors and routes links. The start page comes from an intent extra, then saved state, then a
 * string resource. The activity and the clients share state: currentUrl, pageLoading, refreshItem
 * and resumed drive refresh and error handling. The pending geolocation callback and origin are
 * stored by the prompt handler and consumed by onRequestPermissionsResult under request code 1.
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
import java.lang.reflect.Method;

public class Website_1586401501_8983b0f788 extends AndromoActivity {

    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it only while the value is still
     * -1.
     */
    int themeId = -1;
    WebView webView;
    MenuItem refreshItem;
    private int unusedCode = -1;
    /**
     * True between onResume and onPause; showConnectionError reads it so no dialog is shown while
     * the activity is out of the foreground.
     */
    private boolean resumed;

    /**
     * When true, sms links skip their direct branch and every non-web link goes through the
     * intent-conversion branch of handleUrlLoading; with the initial false that branch is never
     * taken.
     */
    private boolean externalIntentsOnly = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still show the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Last started URL other than about:blank; refresh, the error dialog's Retry and the
     * failing-URL match in showConnectionError all rely on it.
     */
    private String currentUrl;
    /**
     * With false, the WebView's geolocation setting stays off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all built-in zoom, zoom support, overview mode and wide viewport settings
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a runtime permission request is outstanding;
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse location are always requested together, and the grant is only reported when
     * both come back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1586401501_8983b0f788_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = AppThemeHelper.resolveTheme(this);
        }

        this.setToolbarTitle(R.string.Website_1586401501_8983b0f788_activity_title);

        // Creates the cookie sync singleton before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebBrowser_1586401501_8983b0f788());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content compatibility and third-party cookies are set only from API 21, where
        // these methods exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL and MIME type go to an app that can view
        // them, and if none exists the URL is opened through ExternalLauncher instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    ExternalLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.ixlerel.dev5495.app665077.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Website_1586401501_8983b0f788" + pageName;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restore the state
            webView.restoreState(savedInstanceState);
        } else {
            String webContent = getString(R.string.Website_1586401501_8983b0f788_webview_content);
            webView.loadUrl(webContent);
        }

        // Load ad
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // The banner is loaded into the content layout right after the page; onDelayedAdLoad
        // repeats the same call later.
        AdBannerLoader.loadBanner(this, adLayout, AdSettings.AdPlacement.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's history so the restoreState branch in onCreate can bring it
            // back.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a stored prompt is handled here; everything else goes to the
        // base class. Access is granted only if every result is granted, so an empty result array,
        // as from a cancelled request, counts as a denial. The final false asks the WebView not to
        // retain the decision.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean isGranted = false;
            if (grantResults.length > 0) {
                isGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Replaces the refresh item with a progress layout; this does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history and only falls through to the activity when
        // there is no earlier page or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the WebViewClient can swap it to and from the progress view as pages
        // start and finish.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            this.startRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh loads currentUrl when known rather than calling reload(). After an
                    // error has replaced the page with about:blank, currentUrl still names the
                    // failed page, so refresh retries it.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause is called by name through reflection; together with stopSync it pauses
        // the page and cookie syncing while the activity is not visible.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity as
        // resumed for the error dialog check.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout, AdSettings.AdPlacement.BANNER);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is swallowed, and nothing happens once webView has been nulled after a renderer
     * crash.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Method method = null;
            try {
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }

        }
    }

    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, regardless of the current or total quota; for
            // example, a 5 MB estimate gets a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1586401501_8983b0f788.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website_1586401501_8983b0f788.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed at once without
                    // storing anything.
                    callback.invoke(origin, true, false);
                } else {
                    // Keep the request until the permission result arrives
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1586401501_8983b0f788.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website_1586401501_8983b0f788.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK sends the permission request, whose answer arrives in
                                // onRequestPermissionsResult; Cancel denies the stored origin
                                // straight away.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1586401501_8983b0f788.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button counts as a denial.
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website_1586401501_8983b0f788.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClick)
                                .setNegativeButton(android.R.string.cancel, onClick)
                                .setOnCancelListener(onCancel)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website_1586401501_8983b0f788.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // With geolocation off, every origin is refused without checking permissions.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class WebBrowser_1586401501_8983b0f788 extends WebViewClient {

        /**
         * Last URL the client handled or let load; starts as "" and is replayed by the about:blank
         * branch of handleUrlLoading.
         */
        private String pendingUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies, the shared WebView is destroyed and set to null, so the
            // activity's null checks skip it. Returning true keeps the app process alive.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        private void showConnectionError(final WebView view, String url) {
            // Only a failure of the main page, matched against currentUrl, shows the dialog, so
            // failing sub-resources are ignored. The error page is replaced by about:blank, and
            // the dialog is skipped while the activity is paused or finishing.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (!resumed || isFinishing()) {
                    return;
                }

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1586401501_8983b0f788.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            // Retry loads currentUrl, which still names the failed page because
                            // onPageStarted does not record about:blank.
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;

            // Every page start switches the refresh item to its progress view; onPageFinished
            // switches it back.
            startRefresh();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history once the blank page has loaded means back no longer returns
                // through it; the key then falls through to the activity.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older callback and the request-based overload below both go through
            // showConnectionError, whose URL match filters out non-page failures.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, so the WebView does not try to
            // load it.
            if (url == null || url.equals("")) {
                pendingUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; it routes to the same handleUrlLoading as the string version.
            return handleUrlLoading(view, request.getUrl());
        }


        /**
         * Stores the URI in pendingUrl before launching so a following about:blank can replay it.
         * Any launch failure shows the message when msgResId is non-zero and returns false; the
         * callers still return true, so the WebView never loads the link.
         */
        private boolean startExternalIntent(String scheme, Uri uri, int msgResId) {
            pendingUrl = uri.toString();

            try {
                // Launch external app to handle the url
                final Intent intent = new Intent(scheme, uri);

                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (msgResId != 0) {
                    Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                            msgResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Attempts to start external app to handle the url
         */
        private boolean openWithSystemHandler(Uri uri, String scheme) {
            // Same pattern as startExternalIntent, but ExternalLauncher builds the intent and the
            // failure message is fixed.
            pendingUrl = uri.toString();

            try {
                Intent intent = ExternalLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link was handled outside the WebView, or deliberately dropped, and
         * false to let the WebView load it. The checks run in order: external-app URIs first, then
         * each non-web scheme, then the externalIntentsOnly branch, then the asset and about:blank
         * cases. Anything left is loaded normally.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Opens external links outside the app
            if (UrlUtils.isExternalAppUri(uri)) {
                // Use proper launcher to start a relevant intent
                boolean isLaunched = ExternalLauncher.launch(Website_1586401501_8983b0f788.this, uri);
                // A failed launch is reported with the URI's description, but the link is still
                // consumed.
                if (!isLaunched) {
                    Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                pendingUrl = uri.toString();
                return true;
            }

            // Handle phone number links
            if ("tel".equals(scheme)) {
                // tel links open the dialer with the number prefilled; the URI is rewritten and
                // tagged through IntentUtils before launch.
                startExternalIntent(Intent.ACTION_DIAL,
                        IntentUtils.tag(UrlUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // Handle sms (and smsto) links
            if (!externalIntentsOnly) {
                // sms and smsto are handled here only when externalIntentsOnly is false; otherwise
                // they reach the conversion branch below.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    openWithSystemHandler(IntentUtils.tag(uri, 5432), scheme);
                    return true;
                }
            }

            // Handle e-mail addresses
            if ("mailto".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW,
                        IntentUtils.tag(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // Handle geo locations
            if ("geo".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW,
                        IntentUtils.tag(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market:// links
            if ("market".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW,
                        IntentUtils.tag(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle vnd.youtube:// links
            if ("vnd.youtube".equals(scheme)) {
                startExternalIntent(Intent.ACTION_VIEW,
                        IntentUtils.tag(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Every link that gets this far is either left to the WebView, when UrlUtils says it
            // opens there, or converted to an intent URI and opened externally. A missing app only
            // shows a toast; both outcomes return true.
            if (externalIntentsOnly) {
                String intentUrl = null;
                Uri intentUri = null;
                try {
                    if (UrlUtils.opensInWebView(uri)) {
                        pendingUrl = url;
                        return false;
                    }
                    intentUri = IntentUtils.toIntentUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        ExternalLauncher.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    pendingUrl = intentUrl;
                    return true;
                } catch (Exception ex) {
                    // Do nothing
                }

                // This is reached only when the check, the conversion or the launch threw
                // something other than ActivityNotFoundException. A non-null intentUri means the
                // conversion worked and the launch did not.
                if (UrlUtils.opensInWebView(uri)) {
                    // The message depends on how far the attempt got: a web link gets a shortened
                    // description, a converted URI its own description, and anything else the
                    // original URI.
                    Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.trimForDisplay(UrlUtils.describe(uri))),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = url;
                } else if (intentUri != null) {
                    Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.describe(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = intentUrl;
                } else {
                    Toast.makeText(Website_1586401501_8983b0f788.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlUtils.describe(uri)),
                            Toast.LENGTH_SHORT).show();
                    pendingUrl = url;
                }
                return true;
            }

            // The internal webkit asset URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)){
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Process only for URI of conventional app (no HTTP(S) at the current point)
                Uri lastUri = Uri.parse(pendingUrl);

                final boolean isLaunch;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    isLaunch = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                } else {
                    isLaunch = false;
                }

                // WebView may still hold a previously launched app URI
                // following a redirect via about:blank;
                // handle it again or reload the main WebView content
                if (isLaunch) {
                    handleUrlLoading(view, lastUri);
                } else {
                    // Load back a content of main WebView
                    view.loadUrl(pendingUrl);
                }
                return true;
            }

            // Ordinary web URLs are recorded as pendingUrl and loaded by the WebView itself.
            pendingUrl = url;
            return false;
        }
    }
}
