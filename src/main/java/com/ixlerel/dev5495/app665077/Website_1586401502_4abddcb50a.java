/*
 * Shows a web page in a WebView inside a toolbar activity and hands links that should leave the
 * page to other apps. onCreate configures the WebView and attaches ChromeClient, which handles
 * storage quota and geolocation prompts, and PageViewClient, which handles load events, errors and
 * link routing. It then loads a bundled asset page named in the launching intent, a saved state,
 * or a configured URL. The clients share currentUrl, pageLoading, refreshItem and resumed with the
 * menu and lifecycle methods, so a progress view replaces the refresh item while a page loads. A
 * pending geolocation prompt waits in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers it under request code 1.
 */
package com.ixlerel.dev5495.app665077;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * This activity displays content from a web page.
 *
 */
public class Website_1586401502_4abddcb50a extends AndromoActivity
{

   /**
    * -1 means the theme is not resolved yet; onCreate resolves it once and keeps any value set
    * earlier.
    */
   int themeId = -1;
   private int pendingCode = -1;

   /**
    * When true, handleUrlScheme sends every link that UrlUtils.opensInWebView does not accept to
    * another app, and sms or smsto links reach that catch-all branch instead of their own.
    */
   private boolean externalSchemes = false;
   /**
    * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a load
    * can still show the progress view.
    */
   private boolean pageLoading = false;
   /**
    * Gates both the WebView geolocation setting and the prompt handling; while false, every page
    * request for location is denied at once.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
    * onCreate.
    */
   private boolean zoomEnabled = true;

   /**
    * URL of the last non-blank page that started loading; error handling, Retry and the refresh
    * item all reload it.
    */
   private String currentUrl;
   /**
    * Null until onCreateOptionsMenu runs, so every use checks for null first.
    */
   MenuItem refreshItem;
   /**
    * Becomes null after the render process dies, which is why the lifecycle, key and menu code
    * checks it before use.
    */
   WebView webView;
   /**
    * True only between onResume and onPause; handleLoadError shows its dialog only while this is
    * true.
    */
   private boolean resumed;

   /**
    * Both permissions are requested together under request code 1, and onRequestPermissionsResult
    * grants location only if all of them come back granted.
    */
   private static String[] locationPermissions = new String[]{
         Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION
   };

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Website";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Website_1586401502_4abddcb50a_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.webview_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      if (themeId == -1) {
         themeId = AppThemeHelper.resolveTheme(this);
      }

      setToolbarTitle(R.string.Website_1586401502_4abddcb50a_activity_title);



      // Creates the cookie sync singleton that onPause, onResume and onPageFinished later get
      // through getInstance.
      CookieSyncManager.createInstance(this);
      webView = (WebView) findViewById(R.id.webView1);
      webView.setWebChromeClient(new ChromeClient());
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new PageViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Builds the database directory from the package name under the app's data folder.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // Mixed content mode and third-party cookie control exist only from Lollipop on, so older
      // devices keep their defaults.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Keeps pinch zoom when zoomEnabled is true but hides the on-screen zoom buttons.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      webView.setDownloadListener(new DownloadListener()
      {
         @Override
         public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
         {
            // Downloads are handed to another app with the URL and MIME type; if no activity
            // accepts that pair, ExternalLauncher.openUrl gets the bare URL instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try
            {
               startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException anfe)
            {
               ExternalLauncher.openUrl(webView.getContext(), url);
            }
         }
      });


      // Picks the content in this order: an asset page named by the intent extra, then the saved
      // WebView state, then the configured URL string.
      String pageName = "";
      Intent intent = getIntent();
      if (intent != null)
      {
         pageName = intent.getStringExtra("com.ixlerel.dev5495.app665077.NAVIGATION_PAGE");
      }
      // getStringExtra returns null when the extra is absent, so both null and empty mean no page
      // was named.
      if (pageName != null && !pageName.equals(""))
      {
         // The name is appended as is, so it must carry its own separator; for example
         // "/about.html" yields the asset folder path followed by "/about.html".
         String url = "file:///android_asset/Website_1586401502_4abddcb50a".concat(pageName);
         webView.loadUrl(url);
      }
      else if (savedInstanceState != null)
      {
         webView.restoreState(savedInstanceState);
      }
      else
      {
         webView.loadUrl(getString(R.string.Website_1586401502_4abddcb50a_webview_content));
      }

      // Loads the banner into the content ad layout under the details placement.
      AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DETAILS);

   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // After a renderer crash the WebView is gone, so no state is saved.
      if (webView != null) {
         // Save the state of the WebView
         webView.saveState(outState);
      }
   }

   /**
    * Answers WebView requests for more storage quota and for geolocation access.
    */
   final class ChromeClient extends WebChromeClient
   {

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the size the page estimated; for example an estimate of 5 MB sets a quota
         // of 10 MB.
         long newQuota = estimatedSize * 2;
         quotaUpdater.updateQuota(newQuota);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
      {
         // The third argument of every invoke call is false, so no answer is kept for the origin
         // and later requests prompt again.
         if (geolocationEnabled)
         {
            // Location is granted to the page only when both fine and coarse permissions are
            // already held.
            boolean geoPermitted =
                  ContextCompat.checkSelfPermission(Website_1586401502_4abddcb50a.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website_1586401502_4abddcb50a.this,
                              Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (geoPermitted)
            {
               callback.invoke(origin, true, false);
            }
            else
            {
               // The callback is kept so the permission result can answer it later; a second
               // prompt before that result replaces the stored one.
               geoCallback = callback;
               geoOrigin = origin;

               boolean permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale
                     (Website_1586401502_4abddcb50a.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                     ActivityCompat.shouldShowRequestPermissionRationale
                     (Website_1586401502_4abddcb50a.this, Manifest.permission.ACCESS_COARSE_LOCATION);

               // When the system advises a rationale, a dialog explains the request first;
               // otherwise the permissions are requested directly.
               if (permissionRationale)
               {
                  String text = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // OK starts the permission request, whose result arrives in
                        // onRequestPermissionsResult; Cancel denies the page at once.
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Website_1586401502_4abddcb50a.this, locationPermissions, 1);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              geoCallback.invoke(geoOrigin, false, false);
                              break;
                        }
                     }
                  };
                  // Dismissing the dialog by back or outside touch also denies, so the page's
                  // request is always answered.
                  DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        geoCallback.invoke(geoOrigin, false, false);
                     }
                  };
                  new android.support.v7.app.AlertDialog.Builder(Website_1586401502_4abddcb50a.this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .setOnCancelListener(cancelHandler)
                        .create().show();
               }
               else
               {
                  ActivityCompat.requestPermissions(Website_1586401502_4abddcb50a.this, locationPermissions, 1);
               }
            }

         }
         else
         {
            callback.invoke(origin, false, false);
         }
      }
   }

   /**
    * Pending geolocation prompt, held from the prompt until the permission result arrives.
    */
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
            // With no pending prompt, a code 1 result is passed on to the superclass unchanged.
            if (geoCallback == null || geoOrigin == null)
            {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
               return;
            }
            // Granted only when every requested permission was granted
            boolean geoPermitted = grantResults.length > 0;
            // An empty result array, as when the request is interrupted, denies; results of
            // GRANTED and DENIED also deny because one entry failed.
            for (int result : grantResults)
            {
               if (result != PackageManager.PERMISSION_GRANTED) geoPermitted = false;
            }
            geoCallback.invoke(geoOrigin, geoPermitted, false);
            // Clearing the pending prompt makes later code 1 results fall through to the
            // superclass.
            geoCallback = null;
            geoOrigin = null;
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   final class PageViewClient extends WebViewClient
   {

      /**
       * Last URL that handleUrlScheme routed; when an about:blank navigation arrives, that URL is
       * replayed.
       */
      String lastUrl = "";

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
         // The dead WebView is destroyed and dropped; returning true tells the system the app has
         // handled the crash and keeps running.
         if (webView != null)
         {
            webView.destroy();
            webView = null;
         }
         return true; // The app continues executing.
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         // Request-based variant; it reduces the request to its URL and shares the handling with
         // the older callback.
         String url = request.getUrl().toString();
         handleLoadError(view, url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String url)
      {
         handleLoadError(view, url);
      }

      private void handleLoadError(final WebView view, String url)
      {
         // Only an error for the URL matching currentUrl is treated as a failed page; errors for
         // other URLs, such as sub-resources, are ignored.
         if (currentUrl != null && currentUrl.equals(url))
         {
            // Stop the loading of error page and show No Internet.
            view.loadUrl("about:blank");
            // The dialog is shown only while the activity is in the foreground and not closing.
            if (resumed && !isFinishing())
            {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1586401502_4abddcb50a.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
               {
                  public void onClick(final DialogInterface dialog, final int which)
                  {
                     // Retry reloads currentUrl, which the about:blank load did not overwrite
                     // because onPageStarted skips blank pages.
                     if (currentUrl != null)
                     {
                        view.loadUrl(currentUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                  public void onClick(final DialogInterface dialog, final int which)
                  {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // Skipping about:blank keeps currentUrl on the failed page, so Retry and refresh request
         // it again.
         if (!url.equals("about:blank"))
         {
            currentUrl = url;
         }
         pageLoading = true;
         showRefreshProgress();
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
         pageLoading = false;
         if (refreshItem != null)
         {
            // Removing the action view restores the normal refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
         }
         // Flushes cookies to storage after each finished page.
         CookieSyncManager.getInstance().sync();

         // Clearing history after the blank error page means onKeyDown finds nothing to go back to
         // and leaves the activity instead of returning to the failed page.
         if (url.equals("about:blank"))
         {
            view.clearHistory();
         }
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         // Same routing as the string variant, using the request's Uri directly.
         return handleUrlScheme(view, request.getUrl());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // A null or empty URL is swallowed: it is recorded in lastUrl and the WebView loads
         // nothing.
         if (url == null || url.equals(""))
         {
            lastUrl = url;
            return true;
         }

         Uri uri = Uri.parse(url);
         return handleUrlScheme(view, uri);
      }

      @Override
      public void onLoadResource(WebView view, String url)
      {
         // Note: intentionally left empty.
      }

      /**
       * Returns true when the link was handled here and the WebView must not load it, false to let
       * the WebView load it. Checks run in order: external-app URIs, tel, sms and smsto, mailto,
       * geo, market, vnd.youtube, the externalSchemes catch-all, then in-WebView loading.
       */
      private boolean handleUrlScheme(final WebView view, final Uri uri)
      {
         String scheme = uri.getScheme();
         String longUrl = uri.toString();

         if (UrlUtils.isExternalAppUri(uri))
         {
            // Opening the link in an external app.
            if (!ExternalLauncher.launch(Website_1586401502_4abddcb50a.this, uri))
            {
               // The toast names the link that could not be opened.
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         }

         else if ("tel".equals(scheme))
         {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            launchExternalIntent(Intent.ACTION_DIAL, IntentUtils.tag(UrlUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
         {
            launchSchemeIntent(IntentUtils.tag(uri, 5432), scheme);
            return true;
         }

         else if ("mailto".equals(scheme))
         {
            // The Uri is passed through IntentUtils.tag before it is sent to a viewing app.
            Uri updatedUrl = IntentUtils.tag(uri, 5418);
            launchExternalIntent(Intent.ACTION_VIEW, updatedUrl, R.string.no_email_clients_configured);
            return true;
         }

         else if ("geo".equals(scheme))
         {
            Uri updatedUrl = IntentUtils.tag(uri, 5418);
            launchExternalIntent(Intent.ACTION_VIEW, updatedUrl, R.string.no_app_found_to_open_map_location);
            return true;
         }

         else if ("market".equals(scheme))
         {
            Uri updatedUrl = IntentUtils.tag(uri, 5432);
            launchExternalIntent(Intent.ACTION_VIEW, updatedUrl, R.string.no_app_found_to_open_market_link);
            return true;
         }

         else if ("vnd.youtube".equals(scheme))
         {
            Uri updatedUrl = IntentUtils.tag(uri, 5383);
            launchExternalIntent(Intent.ACTION_VIEW, updatedUrl, R.string.no_app_found_to_open_url);
            return true;
         }

         else if (externalSchemes)
         {
            // We want any link to be handled outside of the webview
            String updatedUrlString = null;
            Uri updatedUrl = null;
            try
            {
               // Links UrlUtils accepts for the WebView still load in place, even in catch-all
               // mode.
               if (UrlUtils.opensInWebView(uri))
               {
                  lastUrl = longUrl;
                  return false;
               }

               // Other links are converted to an intent URI and opened elsewhere; a missing
               // handler only shows a toast, and the link still counts as handled.
               updatedUrl = IntentUtils.toIntentUri(uri);
               updatedUrlString = updatedUrl.toString();
               try
               {
                  ExternalLauncher.openUrl(view.getContext(), updatedUrlString);
               }
               catch (android.content.ActivityNotFoundException ex)
               {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = updatedUrlString;
               return true;
            }
            catch (Exception ex)
            {
            }

            // Any other exception lands here; the toast names the original link if it belongs in
            // the WebView, the converted link if conversion succeeded, or else the original link.
            if (UrlUtils.opensInWebView(uri))
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.trimForDisplay(UrlUtils.describe(uri))), Toast.LENGTH_SHORT).show();
               lastUrl = longUrl;
            }
            else if (updatedUrl != null)
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(updatedUrl)), Toast.LENGTH_SHORT).show();
               lastUrl = updatedUrlString;
            }
            else
            {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.describe(uri)), Toast.LENGTH_SHORT).show();
               lastUrl = longUrl;
            }
            return true;
         }

         else
         {
            // The asset webkit page always loads normally in the WebView.
            if ("file:///android_asset/webkit/".equals(longUrl))
            {
               return false;
            }
            // An about:blank navigation replays lastUrl: for example a last link with the mailto
            // scheme is routed through this method again and reopens the mail app, while any other
            // scheme is loaded back into the WebView.
            if ("about:blank".equalsIgnoreCase(longUrl))
            {
               Uri lastUri = Uri.parse(lastUrl);
               if (lastUri != null)
               {
                  String lastScheme = lastUri.getScheme();
                  boolean handleScheme = "andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme);
                  if (handleScheme)
                  {
                     handleUrlScheme(view, lastUri);
                  }
                  else
                  {
                     view.loadUrl(lastUrl);
                  }
               }
               else
               {
                  view.loadUrl(lastUrl);
               }
               return true;
            }
            // Recording the link before returning false lets a later about:blank navigation return
            // to it.
            lastUrl = longUrl;
         }
         return false; // Open the link in WebView now.
      }

      /**
       * Records the link, then starts an activity for the action and Uri; any failure shows
       * errorResId as a toast unless it is 0 and returns false.
       */
      private boolean launchExternalIntent(String action, Uri uri, int errorResId)
      {
         lastUrl = uri.toString();
         try
         {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         }
         catch (Exception e)
         {
            if (errorResId != 0)
            {
               Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      /**
       * Like launchExternalIntent, but ExternalLauncher.createIntent builds the intent from the
       * Uri and scheme, and any failure shows a generic toast.
       */
      private boolean launchSchemeIntent(Uri uri, String scheme)
      {
         lastUrl = uri.toString();

         try
         {
            Intent intent = ExternalLauncher.createIntent(uri, scheme);
            startActivity(intent);
            return true;
         }
         catch (Exception e)
         {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

   }

   /**
    * Swaps the refresh item's icon for the progress layout; does nothing before the menu exists.
    */
   protected final void showRefreshProgress()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Check if the key event was the Back button and if there's history
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
         // Back steps through WebView history before it can close the activity.
         webView.goBack();
         return true;
      }
      // If it wasn't the Back key or there's no web page history, bubble up to the default 
      // system behavior (probably exit the activity)
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onStart()
   {
      super.onStart();

   }

   @Override
   public void onStop()
   {
      super.onStop();

   }

   @Override
   public boolean onCreateOptionsMenu(Menu m)
   {
      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.webview_options_menu, m);

      // The item is captured here for onPageStarted and onPageFinished; if a load is already
      // running, the progress view is shown at once.
      refreshItem = m.findItem(R.id.refresh);
      if (pageLoading)
      {
         showRefreshProgress();
      }

      return super.onCreateOptionsMenu(m);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.refresh)
      {
         if (webView != null)
         {
            // Loading currentUrl rather than reloading means that after an error, which left
            // about:blank showing, refresh requests the failed page again; reload is used only
            // when no page has started yet.
            if (currentUrl != null)
            {
               webView.loadUrl(currentUrl);
            }
            else
            {
               webView.reload();
            }
         }
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Pauses the WebView through reflection before cookie syncing stops.
      invokeWebViewMethod("onPause");

      // Cookie syncing runs only while the activity is resumed; onResume starts it again.
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // Resumes the WebView through reflection, matching the pause in onPause.
      invokeWebViewMethod("onResume");

      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Loads the banner again once a delayed ad load is signalled, into the same layout and
      // placement as onCreate.
      AdBannerLoader.loadBanner(Website_1586401502_4abddcb50a.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.DETAILS);
   }

   /**
    * Looks up a public no-argument WebView method by name and calls it on the current WebView. A
    * null WebView, a missing method or a failed call all return silently without throwing.
    */
   private void invokeWebViewMethod(String methodName)
   {
      if (webView == null)
      {
         return;
      }

      Method m;
      try
      {
         m = WebView.class.getMethod(methodName);
      }
      catch (NoSuchMethodException ignored)
      {
         return;
      }
      try
      {
         m.invoke(webView);
      }
      catch (IllegalAccessException ignored)
      {
      }
      catch (InvocationTargetException ignored)
      {
      }
   }
}
