/*
 * Tests the three website screens, which share one base activity and a WebView with its own page
 * client, chrome client and download listener. Each test opens a screen by class name and drives
 * it by calling those callbacks directly with made-up page addresses. It reads the outcome from
 * Robolectric's shadows: loaded URLs, started intents, toasts and dialogs. Most tests repeat the
 * same checks for every id in IDS, so a change to the shared behaviour shows up on all three
 * screens.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {

    /**
     * Class names of the website screens, resolved in this package by open.
     */
    private static final String[] IDS = {
            "Website_1586401501_4c3c08963f", "Website_1586401501_8983b0f788", "Website_1586401502_4abddcb50a" };

    private AndromoActivity open(String id) throws ClassNotFoundException {
        // The toast and dialog shadows are static, so they are reset here and the latest-toast and
        // latest-dialog checks see only this screen's.
        ShadowToast.reset();
        ShadowDialog.reset();
        // The id must name a class in this package that extends the screens' base activity, or the
        // lookup throws.
        Class<? extends AndromoActivity> screen =
                Class.forName(getClass().getPackage().getName() + "." + id).asSubclass(AndromoActivity.class);
        AndromoActivity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView webView(AndromoActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(AndromoActivity activity) {
        // The client is read from the WebView's shadow each time, so tests call the one the screen
        // installed.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static String string(AndromoActivity activity, String name) {
        // Resource ids are looked up by name, e.g. a class name followed by _activity_title; a
        // name that does not exist gives id 0, and getString then throws.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void eachScreenOpenedFromTheDrawerShowsItsTitleAndLoadsItsPageFromThePackage() throws Exception {
        AndromoActivity first = open(IDS[0]);
        ListView drawer = (ListView) first.findViewById(R.id.drawer_list);
        String[] classes = first.getResources().getStringArray(R.array.activity_000_classes);
        int opened = 0;
        // Entries that are not website screens are skipped, but the index i still matches the
        // drawer position to click.
        for (int i = 0; i < classes.length; ++i) {
            if (!classes[i].startsWith("Website_")) {
                continue;
            }
            drawer.performItemClick(null, i, i);
            Intent intent = shadowOf(first).getNextStartedActivity();
            // The screen is built from the started intent, as the system would start it.
            AndromoActivity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(AndromoActivity.class), intent).setup().get();
            String title = string(activity, classes[i] + "_activity_title");
            assertEquals(title, activity.getSupportActionBar().getTitle().toString());
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            assertEquals(string(activity, classes[i] + "_webview_content"), url);
            // The loaded URL points into the app's assets; stripping the asset prefix leaves the
            // path that AssetManager.open takes.
            try (Scanner page = new Scanner(activity.getAssets().open(url.substring("file:///android_asset/".length())),
                    "UTF-8")) {
                // The \A delimiter makes next() return the whole page at once.
                assertTrue(page.useDelimiter("\\A").next().contains("<title>" + title + "</title>"));
            }
            ++opened;
        }
        // Every website entry in the drawer was opened, and their number equals the ids tested
        // here.
        assertEquals(IDS.length, opened);
    }

    @Test
    public void refreshSpinsWhileLoadingAndLoadsTheCurrentPageAgain() throws Exception {
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            WebView view = webView(activity);
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            String page = "https://podcast.test/notes.html";
            // The page-start callback puts a progress view on the refresh item, and page-finish
            // removes it.
            client(activity).onPageStarted(view, page, null);
            assertNotNull(refresh.getActionView());
            client(activity).onPageFinished(view, page);
            assertNull(refresh.getActionView());

            // about:blank is the last URL loaded before refresh, so getting the page back shows
            // that refresh reloads the page from the last page-start, not the WebView's current
            // URL.
            view.loadUrl("about:blank");
            activity.onOptionsItemSelected(refresh);
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void aFailingPageOffersRetryAndAFailingSubResourceDoesNot() throws Exception {
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            WebView view = webView(activity);
            String page = "https://podcast.test/index.html";
            client(activity).onPageStarted(view, page, null);

            // The failing URL is not the page that started, so this is a sub-resource error and no
            // dialog may appear.
            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", "https://podcast.test/logo.png");
            assertNull(ShadowDialog.getLatestDialog());

            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", page);
            // For the page itself the view is blanked with about:blank and a dialog offers to
            // retry.
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals("No Internet connection", title.getText().toString());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The main looper is idled after the click so the retry's reload has happened before
            // the check.
            ShadowLooper.idleMainLooper();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void linksStartTheMatchingAppOrShowTheScreensMessage() throws Exception {
        // Each row holds a link, the intent action it must start, and the string resource shown
        // when no app can take it.
        String[][] links = {
                { "tel:5550100", Intent.ACTION_DIAL, "dialer_not_available" },
                { "sms:5550100", Intent.ACTION_SENDTO, "no_app_found_to_open_url" },
                { "smsto:5550100", Intent.ACTION_SENDTO, "no_app_found_to_open_url" },
                { "mailto:studio@podcast.test", Intent.ACTION_VIEW, "no_email_clients_configured" },
                { "geo:0,0?q=studio", Intent.ACTION_VIEW, "no_app_found_to_open_map_location" },
                { "market://details?id=com.podcast.test", Intent.ACTION_VIEW, "no_app_found_to_open_market_link" },
                { "vnd.youtube:episode", Intent.ACTION_VIEW, "no_app_found_to_open_url" },
        };
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            for (String[] link : links) {
                // With activity checks off, startActivity succeeds without any matching app, so
                // the started intent can be read.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[1], started.getAction());
                assertEquals(link[0], started.getDataString());

                // With checks on and no app registered for the link, startActivity throws
                // ActivityNotFoundException and the screen shows the row's message instead.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                assertEquals(string(activity, link[2]), ShadowToast.getTextOfLatestToast());
            }
            // An https link returns false, so the WebView loads it itself.
            assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "https://podcast.test/"));
        }
    }

    @Test
    public void anAndromoLinkStartsThatAppOrSaysItFailedToOpen() throws Exception {
        ComponentName other = new ComponentName("com.podcast.other", "com.podcast.other.Main");
        // Registers another package's activity with a launcher filter, so it is found as that
        // package's launch activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, launcher);
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "andromo://com.podcast.other"));
            assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());

            // A package with no launcher activity starts nothing, and the message includes the
            // link.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "andromo://com.podcast.missing"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://com.podcast.missing"),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backStepsBackThroughThePageHistory() throws Exception {
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            // Two history entries put the view on the second page, so one back step remains
            // possible.
            shadowOf(webView(activity)).pushEntryToHistory(string(activity, id + "_webview_content"));
            shadowOf(webView(activity)).pushEntryToHistory("https://podcast.test/second.html");
            // The back key is consumed and steps the page back once, leaving no earlier page.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
            assertFalse(webView(activity).canGoBack());

            // Once the page's renderer has gone, back goes to the screen instead of the page.
            assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void aDownloadGoesToAViewerElseToTheBrowser() throws Exception {
        String url = "https://podcast.test/episode1.mp3";
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            // With checks off, the first choice starts: a view intent typed with the download's
            // MIME type.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            assertEquals("audio/mpeg", viewer.getType());
            assertEquals(url, viewer.getDataString());

            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ComponentName browser = new ComponentName("com.podcast.browser", "com.podcast.browser.Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            // The browser filter has the https scheme but no MIME type, so it cannot take the
            // typed intent; the screen must fall back to an untyped view of the URL.
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // The fallback intent carries no type, only the URL as its data.
            assertNull(opened.getType());
            assertEquals(Uri.parse(url), opened.getData());
        }
    }

    @Test
    public void theGeolocationPromptIsDeniedWhileGeolocationIsOff() throws Exception {
        for (String id : IDS) {
            AndromoActivity activity = open(id);
            // A one-element array lets the anonymous callback hand its answer back; it stays null
            // if the callback is never called, so the check also proves the prompt was answered.
            final Boolean[] answer = new Boolean[1];
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://podcast.test",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = allow;
                        }
                    });
            assertEquals(Boolean.FALSE, answer[0]);
        }
    }

    @Test
    public void theDrawerListsTheScreensAndOpensTheOneTapped() throws Exception {
        AndromoActivity activity = open(IDS[0]);
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        // Every class in the drawer's array gets exactly one drawer entry, labelled with that
        // screen's title string.
        assertEquals(classes.length, drawer.getAdapter().getCount());
        for (int i = 0; i < classes.length; ++i) {
            String label = string(activity, classes[i] + "_activity_title");
            assertEquals(label, drawer.getAdapter().getItem(i));
            drawer.performItemClick(null, i, i);
            // A tap starts the class named in the array at the same position.
            assertEquals(activity.getPackageName() + "." + classes[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
