/*
 * Gives MainActivity a place to attach extra behaviour to its WebView, currently doing nothing.
 */
package com.fenratix.shell;

import android.webkit.WebView;

/**
 * Extension point called from MainActivity once the WebView is set up;
 * it does nothing in this build.
 */
final class SecondAccountHook {
    static void install(MainActivity host, WebView web) {}
}
