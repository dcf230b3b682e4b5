/*
 * Decides which URLs count as first-party and how they may be used. Examples are whether an origin
 * is allowed, whether two URLs share an origin, which deep links and sign-in return URLs to
 * accept, and which schemes may be handed to outside apps. Every check parses with java.net.URI
 * through parse(), which returns null on bad input, and treats null as a rejection. Hosts are
 * compared after normalizeHost lowercases them, trims them and drops one trailing dot.
 * BundledUi.intercept relies on isAllowedHttpsUrl to decide which requests it may answer.
 */
package com.alnezo.aryaledger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Keep the browser inside Arya-owned origins only.
 *
 * <p>Every accepted URL must be HTTPS, must use port 443 (or the default), and must be either the
 * apex company host or a single-label company subdomain.</p>
 */
final class HostedNavigation {
    static final String BASE_HOST = "finapp.example";
    /**
     * The login path on the apex host.
     */
    static final String ENTRY_URL = "https://" + BASE_HOST + "/login";

    /** DNS-safe company label, not a hostname. Uppercase, ports, credentials, and multiple dots fail. */
    private static final Pattern COMPANY_LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?");

    /** Email, sign-in recovery, and first-party activation entrypoints that must stay inside the shell. */
    private static final Set<String> DEEP_LINK_PATHS = Set.of(
            "/verify-email",
            "/reset-password",
            "/reset-mfa",
            "/activate-account",
            "/activation/device"
    );

    private HostedNavigation() {
        // Static policy only.
    }

    /**
     * An explicit port other than 443 fails. For example, port 8443 on an allowed host is
     * rejected, while ":443" and no port both pass.
     */
    static boolean isAllowedHttpsUrl(String value) {
        URI uri = parse(value);
        if (uri == null || uri.getRawUserInfo() != null) return false;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        if (uri.getPort() != -1 && uri.getPort() != 443) return false;
        return isAllowedHost(uri.getHost());
    }

    /**
     * A null or blank host normalizes to "" and fails. For "acme." plus the base host, the label
     * is "acme" and passes; for "a.b." plus the base host, the label "a.b" contains a dot and
     * fails.
     */
    static boolean isAllowedHost(String hostValue) {
        String host = normalizeHost(hostValue);
        if (BASE_HOST.equals(host)) return true;
        if (!host.endsWith("." + BASE_HOST)) return false;
        String label = host.substring(0, host.length() - BASE_HOST.length() - 1);
        return !label.contains(".") && COMPANY_LABEL.matcher(label).matches();
    }

    /** Matches the apex host and any subdomain of it. */
    static boolean isAryaHost(String hostValue) {
        String host = normalizeHost(hostValue);
        // Unlike isAllowedHost, there is no label pattern here, so deeper subdomains such as
        // "a.b." plus the base host also match.
        return BASE_HOST.equals(host) || host.endsWith("." + BASE_HOST);
    }

    static boolean isApexHttpsUrl(String value) {
        URI uri = parse(value);
        // An explicit ":443" is treated the same as no port.
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && BASE_HOST.equals(normalizeHost(uri.getHost()))
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static boolean isSameAllowedOrigin(String first, String second) {
        URI one = parse(first);
        URI two = parse(second);
        if (one == null || two == null || !isAllowedHttpsUrl(first) || !isAllowedHttpsUrl(second)) {
            return false;
        }
        return normalizeHost(one.getHost()).equals(normalizeHost(two.getHost()))
                && effectivePort(one) == effectivePort(two);
    }

    /** Returns the tenant host's login entrypoint, or null for the apex host and disallowed URLs. */
    static String companyLoginUrl(String value) {
        URI uri = parse(value);
        if (uri == null || !isAllowedHttpsUrl(value)) return null;
        String host = normalizeHost(uri.getHost());
        if (BASE_HOST.equals(host)) return null;
        // Path, query and fragment are dropped: any page on a tenant host maps to that host's
        // "/login".
        return "https://" + host + "/login";
    }

    /**
     * Checks only the scheme; the host and path of http, https, mailto and tel links are not
     * restricted here.
     */
    static boolean canOpenExternally(String value) {
        URI uri = parse(value);
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        return "https".equals(scheme)
                || "http".equals(scheme)
                || "mailto".equals(scheme)
                || "tel".equals(scheme);
    }

    /**
     * Accepts only the native sign-in continuation path on the expected origin, carrying a single
     * ticket parameter and no fragment.
     */
    static boolean isNativeAuthBrowserUrl(String candidate, String expectedServerOrigin) {
        URI uri = parse(candidate);
        // The raw query must be exactly "ticket=" followed by 32 to 128 URL-safe characters. A
        // second parameter or a percent-encoded character fails the whole match.
        return uri != null
                && isSameAllowedOrigin(candidate, expectedServerOrigin)
                && "/auth/sso/native/browser".equals(uri.getPath())
                && uri.getRawFragment() == null
                && uri.getRawQuery() != null
                && uri.getRawQuery().matches("ticket=[A-Za-z0-9_-]{32,128}");
    }

    static String acceptedDeepLink(String value) {
        URI uri = parse(value);
        if (uri == null || !isAllowedHttpsUrl(value)) return null;
        String path = uri.getPath();
        // Paths must match exactly, so "/verify-email/" with a trailing slash is rejected. An
        // accepted link keeps its query, in ASCII form.
        if (!DEEP_LINK_PATHS.contains(path)) return null;
        return uri.toASCIIString();
    }

    private static URI parse(String value) {
        try {
            // String.valueOf turns null into "null", which parses as a relative URI with no scheme
            // or host, so every caller's later checks reject it.
            return new URI(String.valueOf(value));
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String normalizeHost(String hostValue) {
        if (hostValue == null) return "";
        String host = hostValue.trim().toLowerCase(Locale.US);
        // Removes only one trailing dot: "x.example." becomes "x.example".
        return host.replaceFirst("\\.$", "");
    }

    private static int effectivePort(URI uri) {
        // -1 means no explicit port, which for HTTPS is 443.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
