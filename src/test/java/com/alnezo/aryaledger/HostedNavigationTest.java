/*
 * Pins down HostedNavigation's static URL rules with plain JUnit: allowed hosts, https only on the
 * default port without user info, mapping company pages to their login URL, listed deep-link
 * paths, sign-in browser ticket URLs and schemes that may leave the app. Each test pairs accepted
 * inputs with near misses that differ in one detail.
 */
package com.alnezo.aryaledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostedNavigationTest {
    /**
     * TICKET plus CODE forms one valid ticket URL; the tests then change a single part of it.
     */
    private static final String TICKET = "https://acme.finapp.example/auth/sso/native/browser?ticket=";
    private static final String CODE = "A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6";

    @Test
    public void allowsTheApexAndOneLabelCompanyHosts() {
        assertTrue(HostedNavigation.isAllowedHost("finapp.example"));
        // Surrounding spaces, upper case and a trailing dot are normalised away. A second label, a
        // leading hyphen or a suffix without a dot boundary are rejected. isAryaHost is looser and
        // accepts the two-label subdomain.
        assertTrue(HostedNavigation.isAllowedHost(" ACME.finapp.example. "));
        assertFalse(HostedNavigation.isAllowedHost("a.b.finapp.example"));
        assertFalse(HostedNavigation.isAllowedHost("-acme.finapp.example"));
        assertFalse(HostedNavigation.isAllowedHost("evilfinapp.example"));
        assertFalse(HostedNavigation.isAllowedHost(null));
        assertTrue(HostedNavigation.isAryaHost("a.b.finapp.example"));
    }

    @Test
    public void allowsOnlyHttpsOnPort443WithoutUserInfo() {
        assertTrue(HostedNavigation.isAllowedHttpsUrl("https://finapp.example:443/login"));
        assertFalse(HostedNavigation.isAllowedHttpsUrl("https://finapp.example:8443/login"));
        assertFalse(HostedNavigation.isAllowedHttpsUrl("https://user@finapp.example/login"));
        assertFalse(HostedNavigation.isAllowedHttpsUrl("http://finapp.example/login"));
        assertFalse(HostedNavigation.isAllowedHttpsUrl("https://finapp.example/a b"));
        // An explicit port 443 and a different host case leave the origin the same, but a company
        // host and the apex are different origins.
        assertTrue(HostedNavigation.isSameAllowedOrigin("https://acme.finapp.example:443/a", "https://ACME.finapp.example/b"));
        assertFalse(HostedNavigation.isSameAllowedOrigin("https://acme.finapp.example/a", "https://finapp.example/a"));
    }

    @Test
    public void mapsCompanyPagesToTheirLoginAndTellsTheApex() {
        // Query and fragment are dropped and the path becomes /login; the apex itself and hosts
        // outside the domain give null.
        assertEquals("https://acme.finapp.example/login", HostedNavigation.companyLoginUrl("https://acme.finapp.example/reports?y=1#top"));
        assertNull(HostedNavigation.companyLoginUrl("https://finapp.example/reports"));
        assertNull(HostedNavigation.companyLoginUrl("https://acme.other.example/reports"));
        assertTrue(HostedNavigation.isApexHttpsUrl("https://finapp.example:443/"));
        assertFalse(HostedNavigation.isApexHttpsUrl("https://acme.finapp.example/"));
    }

    @Test
    public void acceptsOnlyTheListedDeepLinkPaths() {
        assertEquals("https://acme.finapp.example/verify-email?token=a%20b",
                HostedNavigation.acceptedDeepLink("https://acme.finapp.example/verify-email?token=a%20b"));
        assertEquals("https://finapp.example/activation/device", HostedNavigation.acceptedDeepLink("https://finapp.example/activation/device"));
        // A trailing slash makes the path unlisted. An accepted URL comes back unchanged,
        // percent-encoding included.
        assertNull(HostedNavigation.acceptedDeepLink("https://finapp.example/verify-email/"));
        assertNull(HostedNavigation.acceptedDeepLink("https://finapp.example/dashboard"));
        assertNull(HostedNavigation.acceptedDeepLink("http://finapp.example/verify-email"));
    }

    @Test
    public void acceptsOnlyASingleTicketOnTheSameOrigin() {
        String page = "https://acme.finapp.example/login";
        assertTrue(HostedNavigation.isNativeAuthBrowserUrl(TICKET + CODE, page));
        // The ticket is rejected if it is one character shorter, has an extra query parameter or a
        // fragment, is checked against another company's page, or has a different path.
        assertFalse(HostedNavigation.isNativeAuthBrowserUrl(TICKET + CODE.substring(1), page));
        assertFalse(HostedNavigation.isNativeAuthBrowserUrl(TICKET + CODE + "&next=x", page));
        assertFalse(HostedNavigation.isNativeAuthBrowserUrl(TICKET + CODE + "#x", page));
        assertFalse(HostedNavigation.isNativeAuthBrowserUrl(TICKET + CODE, "https://globex.finapp.example/login"));
        assertFalse(HostedNavigation.isNativeAuthBrowserUrl(TICKET.replace("browser", "other") + CODE, page));
    }

    @Test
    public void opensOnlyWebMailAndPhoneSchemesElsewhere() {
        // Scheme matching ignores case, and intent and javascript URLs are refused.
        assertTrue(HostedNavigation.canOpenExternally("HTTPS://elsewhere.example/"));
        assertTrue(HostedNavigation.canOpenExternally("http://elsewhere.example/"));
        assertTrue(HostedNavigation.canOpenExternally("mailto:help@finapp.example"));
        assertTrue(HostedNavigation.canOpenExternally("tel:+15550100"));
        assertFalse(HostedNavigation.canOpenExternally("intent://scan#Intent;end"));
        assertFalse(HostedNavigation.canOpenExternally("javascript:alert(1)"));
        assertFalse(HostedNavigation.canOpenExternally(null));
    }
}
