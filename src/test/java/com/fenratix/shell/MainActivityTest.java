/*
 * Drives MainActivity under Robolectric, launched through the same MAIN/LAUNCHER intent the
 * manifest resolves, and checks each behaviour from the outside. The setup method builds a fresh
 * activity for every test and splits its view tree by child index. Every test therefore relies on
 * the root frame holding the WebView first and the error overlay second. Tests reach the
 * activity's WebViewClient, WebChromeClient and download listener through Robolectric shadows and
 * call their callbacks directly rather than loading real pages.
 */
package com.fenratix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of MainActivity, launched as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ENTRY is the URL the activity loads at launch. REFUSED sits on another host, so the
     * navigation rules treat it as outside the permitted origin.
     */
    private static final String ENTRY = "https://portal.example/employee-payroll?app=android";
    private static final String REFUSED = "https://elsewhere.example/";

    private Intent launcher;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    private WebView web;
    private LinearLayout error;

    @Before public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // The content view's first child is the root frame. Index 0 must be the WebView and index
        // 1 the error overlay, or these casts fail in every test.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        error = (LinearLayout) root.getChildAt(1);
    }

    /**
     * Builds a minimal request in which only the URL and the main-frame flag vary; every other
     * field is fixed, so tests change just those two inputs.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Takes the next started activity off the shadow's queue and expects a browsable VIEW intent
     * for ENTRY, so each expected browser launch needs its own call.
     */
    private void assertBrowserStarted() {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(ENTRY, view.getDataString());
    }

    /**
     * Besides the loaded URL, checks that the launcher intent resolves to this activity and that
     * file and content access are both off.
     */
    @Test public void launchLoadsEntryWithOverlayHidden() {
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertFalse(web.getSettings().getAllowFileAccess());
        assertFalse(web.getSettings().getAllowContentAccess());
    }

    /**
     * A refused URL is cancelled (true) only for the main frame. A subframe request for that same
     * URL, and ENTRY itself, return false and go through.
     */
    @Test public void mainFrameNavigationIsCancelledOnlyWhenRefused() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request(REFUSED, true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(ENTRY, true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(REFUSED, false)));
    }

    /**
     * A permitted start leaves the overlay hidden. A refused one makes the WebView INVISIBLE
     * rather than GONE and shows the overlay.
     */
    @Test public void refusedPageShowsOverlay() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, ENTRY, null);
        assertEquals(View.GONE, error.getVisibility());
        client.onPageStarted(web, REFUSED, null);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test public void mainFrameErrorShowsOverlayAndTryAgainReloadsEntry() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error on a subframe request is ignored, so the overlay stays GONE.
        client.onReceivedError(web, request(REFUSED, false), null);
        assertEquals(View.GONE, error.getVisibility());
        // Loads a permitted payroll URL other than ENTRY. The last loaded URL then differs from
        // ENTRY until Try again runs, so the final check proves that the button loads ENTRY.
        web.loadUrl("https://portal.example/employee-payroll?portal=1&desk=0123456789AB");
        client.onReceivedError(web, request(ENTRY, true), null);
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());

        // Child 1 of the overlay is the Try again button. Clicking it hides the overlay, shows the
        // WebView and loads ENTRY.
        error.getChildAt(1).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void openWebVersionStartsBrowserOrSaysNoneIsAvailable() {
        // Child 2 of the overlay opens the web version in a browser.
        Button browser = (Button) error.getChildAt(2);
        browser.performClick();
        assertBrowserStarted();

        // With activity checking on, starting an intent that no installed activity resolves fails.
        // The second click therefore reaches the no-browser toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        browser.performClick();
        assertEquals("No browser available | مفيش متصفح متاح", ShadowToast.getTextOfLatestToast());
    }

    @Test public void popupsAndDownloadsShowOneBrowserNotice() {
        // A popup without a user gesture is dropped silently: it returns false and no dialog
        // appears.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(web).getDownloadListener().onDownloadStart(ENTRY, "", "", "", 0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        // While the notice is showing, a gesture popup adds no second dialog, so the shown count
        // stays at 1.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a main-thread handler, so the looper is idled
        // before the browser intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertBrowserStarted();
        // Once the notice is gone, a new gesture popup shows a fresh notice, raising the count to
        // 2.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * History holds ENTRY, a and b. The first back press goes back one step, to a.
     */
    @Test public void backUnwindsHistoryButClosesBeforeEntry() {
        shadowOf(web).pushEntryToHistory(ENTRY);
        shadowOf(web).pushEntryToHistory("https://portal.example/a");
        shadowOf(web).pushEntryToHistory("https://portal.example/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // From a, going back would land on ENTRY. The activity finishes instead, and the goBack
        // count stays at 1.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * With no history, back falls through to the activity's own back handling, which finishes it.
     */
    @Test public void backWithoutHistoryRunsActivityBack() {
        activity.onBackPressed();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Destroying the activity must dismiss an open notice, remove the WebView from its parent and
     * call destroy on the WebView.
     */
    @Test public void destroyDismissesNoticeAndDetachesWebView() {
        activity.suggestBrowser();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop().destroy();
        assertFalse(notice.isShowing());
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /**
     * Each side's padding is the largest of the bar, cutout and keyboard insets, not their sum.
     * For example, bottom is max(20, 300) = 300 rather than 320, left takes the cutout's 30 and
     * top takes the bars' 40.
     */
    @Test public void insetsOfBarsCutoutAndKeyboardPadTheFrame() {
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .build());
        assertEquals(30, root.getPaddingLeft());
        assertEquals(40, root.getPaddingTop());
        assertEquals(0, root.getPaddingRight());
        assertEquals(300, root.getPaddingBottom());
    }
}
