/*
 * Pins down NavigationPolicy's URL grammar with plain unit calls and no Android runtime. permits
 * takes a URL and a payroll-only flag. Without the flag, any https path on portal.example at the
 * default port passes; with it, only the employee-payroll path with an accepted query passes.
 * entry(true) gives the payroll entry URL and entry(false) the origin root.
 */
package com.fenratix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The URL grammar under the navigation jobs. */
public class NavigationPolicyTest {
    /**
     * Shared prefix with the query separator already appended; tests add query parameters after
     * it.
     */
    private static final String PAYROLL = "https://portal.example/employee-payroll?";

    @Test public void entryUrls() {
        assertEquals(PAYROLL + "app=android", NavigationPolicy.entry(true));
        assertEquals("https://portal.example/", NavigationPolicy.entry(false));
    }

    @Test public void onlyHttpsOnTheOriginHostAndDefaultPort() {
        assertTrue(NavigationPolicy.permits(PAYROLL + "app=android", true));
        // Scheme and host compare without regard to case, and an explicit 443 counts as the
        // default port. Plain http, a lookalike host with an extra label, userinfo and port 8443
        // are all refused.
        assertTrue(NavigationPolicy.permits("HTTPS://Portal.Example:443/employee-payroll?app=android", true));
        assertFalse(NavigationPolicy.permits("http://portal.example/employee-payroll?app=android", true));
        assertFalse(NavigationPolicy.permits("https://portal.example.evil/employee-payroll?app=android", true));
        assertFalse(NavigationPolicy.permits("https://user@portal.example/employee-payroll?app=android", true));
        assertFalse(NavigationPolicy.permits("https://portal.example:8443/employee-payroll?app=android", true));
    }

    @Test public void anyPathOnTheOriginUnlessPayrollOnly() {
        assertTrue(NavigationPolicy.permits("https://portal.example/anything/else", false));
        assertFalse(NavigationPolicy.permits("https://portal.example/anything/else", true));
        // A trailing slash after employee-payroll breaks the path match.
        assertFalse(NavigationPolicy.permits("https://portal.example/employee-payroll/?app=android", true));
    }

    /**
     * Two query shapes pass: app=android alone, or portal=1 with a desk value, where the latter
     * also tolerates v=2 and app=android in any order. Refused cases are an empty query, a
     * trailing ampersand, a duplicate key, an unknown key, v=2 beside app=android alone, portal
     * without desk, and a desk value in lower case or one character short.
     */
    @Test public void payrollQueryGrammar() {
        assertTrue(NavigationPolicy.permits(PAYROLL + "portal=1&desk=0123456789AB", true));
        assertTrue(NavigationPolicy.permits(PAYROLL + "v=2&desk=0123456789AB&portal=1&app=android", true));
        assertFalse(NavigationPolicy.permits("https://portal.example/employee-payroll", true));
        assertFalse(NavigationPolicy.permits(PAYROLL, true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "app=android&", true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "app=android&app=android", true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "app=android&lang=en", true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "app=android&v=2", true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "portal=1", true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "portal=1&desk=0123456789ab", true));
        assertFalse(NavigationPolicy.permits(PAYROLL + "portal=1&desk=0123456789A", true));
    }

    @Test public void nullAndMalformedUrlsAreRefused() {
        assertFalse(NavigationPolicy.permits(null, true));
        // A space in the path makes the URL malformed, so it is refused even without the
        // payroll-only flag.
        assertFalse(NavigationPolicy.permits("https://portal.example/employee payroll", false));
    }
}
