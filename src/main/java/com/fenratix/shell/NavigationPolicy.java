/*
 * Decides whether a URL may load by parsing it with java.net.URI and checking scheme, host, user
 * info and port against the single origin. When payrollOnly is set, it also requires the exact
 * payroll path and a query made only of known parameters. entry() builds the start URL that the
 * activity loads and that the browser fallback opens.
 */
package com.fenratix.shell;

import java.net.URI;

/** The single-host URL grammar that the WebView is allowed to render. */
final class NavigationPolicy {
    static final String ORIGIN = "https://portal.example";
    /**
     * The host is taken from ORIGIN once, so changing ORIGIN changes which host is accepted.
     */
    private static final String HOST = URI.create(ORIGIN).getHost();

    static String entry(boolean payrollOnly) {
        return ORIGIN + (payrollOnly ? "/employee-payroll?app=android" : "/");
    }

    static boolean permits(String url, boolean payrollOnly) {
        if (url == null) return false;
        try {
            URI target = URI.create(url);
            // HTTPS on the origin host only, no user info, and only the default
            // port, whether omitted (-1) or written as :443.
            if (!"https".equalsIgnoreCase(target.getScheme())
                    || !HOST.equalsIgnoreCase(target.getHost())
                    || target.getRawUserInfo() != null
                    || (target.getPort() != -1 && target.getPort() != 443)) {
                return false;
            }
            if (!payrollOnly) return true;
            if (!"/employee-payroll".equals(target.getRawPath())) return false;
            // Each known parameter may appear at most once; a repeated or
            // unknown parameter rejects the URL.
            String query = target.getRawQuery();
            // A bare "?" gives an empty query that splits to one empty part, and that empty part
            // is rejected in the loop.
            if (query == null) return false;
            boolean app = false, portal = false, desk = false, freshness = false;
            // The -1 limit keeps empty parts, so "app=android&" is rejected because of its
            // trailing empty part.
            for (String part : query.split("&", -1)) {
                if ("app=android".equals(part) && !app) app = true;
                else if ("portal=1".equals(part) && !portal) portal = true;
                else if (part.matches("desk=[0-9A-F]{12}") && !desk) desk = true;
                else if ("v=2".equals(part) && !freshness) freshness = true;
                else return false;
            }
            // Either portal and desk arrive together, or only the bare
            // app=android selector is present.
            return (portal && desk) || (app && !portal && !desk && !freshness);
        } catch (IllegalArgumentException malformed) {
            // URI.create reports syntax errors as IllegalArgumentException, so any URL that cannot
            // be parsed is refused.
            return false;
        }
    }
}
