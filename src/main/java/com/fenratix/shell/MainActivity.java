/*
 * Hosts the portal in a single WebView inside an edge-to-edge frame, with a hidden error overlay
 * stacked above it. onCreate builds the views, locks down WebView settings and attaches clients
 * that ask NavigationPolicy before any main-frame page is shown; a refused or failed load swaps
 * the WebView for the overlay. New windows and downloads never open in-app and lead to a browser
 * prompt instead. A subclass whose secondAccount() returns true runs in its own WebView data
 * directory, starts at a different route and sends the user back to the primary activity on back.
 */
package com.fenratix.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A thin container: it restates no auth/role/permission rule; those stay
 * on the server. Navigation is limited by NavigationPolicy.
 */
public class MainActivity extends Activity {
    // Restricts navigation to the payroll entry URL.
    private static final boolean PAYROLL_ONLY = BuildConfig.PAYROLL_ONLY;
    /**
     * Static so it lasts for the whole process; WebView.setDataDirectorySuffix throws if it is
     * called a second time or after a WebView has been created, so the suffix is set only once.
     */
    private static boolean secondaryStorageConfigured;
    private WebView web;
    private LinearLayout error;
    private AlertDialog browserNotice;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (secondAccount()) {
            // The second account needs a separate WebView data directory,
            // which requires API 28; below that this Activity closes at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                finish();
                return;
            }
            // This must run before the first WebView is constructed below, which is why it comes
            // ahead of all view setup.
            if (!secondaryStorageConfigured) {
                // Separate WebView profile storage for the second account, so its
                // cookies and web storage are kept apart from the primary account.
                // The suffix can only be set once per process.
                WebView.setDataDirectorySuffix("erp-second-account");
                secondaryStorageConfigured = true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);

        // Draw edge-to-edge and pad the content by the system bar insets.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new ColorDrawable(Color.rgb(16, 40, 32)));
        // The listener returns the insets without consuming them, so child views still receive
        // them; below API 30 the frame falls back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((view, insets) -> {
            // Pad all four sides so content stays clear of the system bars,
            // the display cutout and the keyboard in any orientation.
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
        });
        else root.setFitsSystemWindows(true);
        setContentView(root);
        // This forces a first inset dispatch so the padding is correct before the user rotates or
        // opens the keyboard.
        root.requestApplyInsets();

        web = new WebView(this);
        if (secondAccount()) {
            LinearLayout second = new LinearLayout(this);
            second.setOrientation(LinearLayout.VERTICAL);
            Button primary = new Button(this);
            primary.setText("Return to first account | الرجوع للحساب الأول");
            primary.setOnClickListener(view -> returnToPrimary());
            second.addView(primary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A height of 0 with weight 1 makes the WebView take all the height left below the
            // return button.
            second.addView(web, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            root.addView(second, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It is added to the root after the WebView, so when visible it is drawn on top and covers
        // the page completely.
        error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(Color.WHITE);
        error.setPadding(24, 24, 24, 24);
        TextView msg = new TextView(this);
        msg.setGravity(Gravity.CENTER);
        msg.setText("Could not open the page. Check your connection and try again.\n"
                + "تعذّر فتح الصفحة. تحقّق من الاتصال وحاول مرة تانية.");
        msg.setTextColor(Color.BLACK);
        error.addView(msg);
        Button retry = new Button(this);
        retry.setText("Try again | حاول مرة تانية");
        // Retry reloads the entry URL rather than the page that failed.
        retry.setOnClickListener(view -> openEntry());
        error.addView(retry);
        Button browser = new Button(this);
        browser.setText("Open web version | افتح نسخة المتصفح");
        browser.setOnClickListener(view -> openBrowser());
        error.addView(browser);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Nothing local: no file or content access.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows are enabled so that onCreateWindow is called; it
        // refuses every new window and, on a user gesture, offers the browser.
        s.setSupportMultipleWindows(true);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView v, boolean dialog,
                                                    boolean userGesture, Message result) {
                // Returning false means no window is ever created; the prompt appears only for
                // user-initiated popups, so script-opened windows are dropped silently.
                if (userGesture) suggestBrowser();
                return false;
            }
        });
        // Downloads are not handled in-app; offer the browser instead.
        web.setDownloadListener((url, ua, disp, mime, length) -> suggestBrowser());
        s.setSafeBrowsingEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);      // DevTools closed
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Subframe navigations are not checked here and load normally.
                if (!req.isForMainFrame()) return false;
                // Returning true cancels the navigation, so only URLs that the policy refuses are
                // blocked.
                return !NavigationPolicy.permits(req.getUrl().toString(), PAYROLL_ONLY);
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // This also catches loads that never pass through shouldOverrideUrlLoading, such
                // as loadUrl, and stops them before the page is shown.
                if (!NavigationPolicy.permits(url, PAYROLL_ONLY)) {
                    v.stopLoading();
                    showFailure();
                }
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req,
                                                  WebResourceError err) {
                // Only main-frame failures replace the page with the error view.
                if (req.isForMainFrame()) showFailure();
            }
        });
        // This is called after both clients are attached and before the first load, so the hook
        // sees a fully configured WebView.
        SecondAccountHook.install(this, web);
        openEntry();
    }

    /**
     * The second-account subclass overrides this to return true, and every branch on account type
     * depends on it.
     */
    protected boolean secondAccount() { return false; }

    private String entryUrl() {
        // The second account starts at the account switch route.
        if (secondAccount()) return NavigationPolicy.ORIGIN + "/switch";
        return NavigationPolicy.entry(PAYROLL_ONLY);
    }

    /**
     * Both views are reset first, so a retry from the error overlay shows the WebView again before
     * loading.
     */
    private void openEntry() {
        error.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(entryUrl());
    }

    private void showFailure() {
        // INVISIBLE rather than GONE keeps the WebView's size and layout while the overlay covers
        // it.
        web.setVisibility(View.INVISIBLE);
        error.setVisibility(View.VISIBLE);
    }

    /** Offers to continue in the system browser, unless the activity is going
     *  away or such a notice is already showing. */
    final void suggestBrowser() {
        // The checks stop a dialog from being shown on a finishing activity and keep repeated
        // popups or downloads from stacking several notices.
        if (isFinishing() || isDestroyed()
                || (browserNotice != null && browserNotice.isShowing())) return;
        browserNotice = new AlertDialog.Builder(this)
                .setTitle("Open web version | افتح نسخة المتصفح")
                .setMessage("For this action, open the web version and sign in there if needed. This app will stay open.\n"
                        + "للإجراء ده، افتح نسخة المتصفح وسجّل دخول لو مطلوب. التطبيق هيفضل مفتوح.")
                .setNegativeButton("Cancel | إلغاء", null)
                .setPositiveButton("Open | افتح", (dialog, which) -> openBrowser())
                .show();
    }

    private void openBrowser() {
        // The browser always opens the entry URL rather than the page currently shown.
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse(NavigationPolicy.entry(PAYROLL_ONLY)));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(view);
        } catch (ActivityNotFoundException unavailable) {
            Toast.makeText(this, "No browser available | مفيش متصفح متاح",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Brings the primary account's activity back to the front. */
    private void returnToPrimary() {
        Intent primary = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT moves the task's existing MainActivity instance to the front instead of
        // creating a new one; the subclass instance stays alive behind it.
        primary.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(primary);
    }

    @Override public void onBackPressed() {
        if (secondAccount()) { returnToPrimary(); return; }
        // Back unwinds the history, but closes the app instead of going back
        // to the entry document.
        if (web != null && web.getVisibility() == View.VISIBLE && web.canGoBack()) {
            WebBackForwardList history = web.copyBackForwardList();
            // For example, with the history entry, A, B and current index 2, the previous item is
            // A, so goBack runs; from A the previous item is the entry, so the activity finishes.
            // The comparison is an exact string match with entry().
            String previous = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
            if (previous.equals(NavigationPolicy.entry(PAYROLL_ONLY))) finish();
            else web.goBack();
        } else super.onBackPressed();
    }

    @Override protected void onStop() {
        super.onStop();
        // Persist cookies whenever the app goes to the background.
        if (web != null) CookieManager.getInstance().flush();
    }

    @Override protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window.
        if (browserNotice != null) browserNotice.dismiss();
        if (web != null) {
            // The WebView is detached from its parent before destroy(), so it is no longer in the
            // view tree when it is torn down.
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            web.destroy();
        }
        super.onDestroy();
    }
}
