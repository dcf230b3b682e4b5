/*
 * Defines the native-session wire format: the protocol version, four action names, size limits and
 * validators for request ids, tokens, user ids, book ids and origins.
 */
package com.alnezo.aryaledger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Wire-format constants and validation for native-session bridge messages.
 */
final class NativeSessionProtocol {
    static final int VERSION = 1;

    static final String ACTION_STORE = "store";
    static final String ACTION_RESTORE = "restore";
    static final String ACTION_CLEAR = "clear";
    static final String ACTION_UPDATE_BOOK = "updateBook";

    static final int MIN_TOKEN_CHARS = 16;
    static final int MAX_TOKEN_CHARS = 8 * 1024;
    static final int MAX_USER_ID_CHARS = 128;
    static final int MAX_MESSAGE_CHARS = 12 * 1024;

    /**
     * Uses the same id rule as the auth protocol: 1 to 64 of letters, digits, dot, underscore or
     * hyphen.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
    /**
     * Adds ":" and "@" to the allowed characters, so "user@host" passes.
     */
    private static final Pattern USER_ID = Pattern.compile("[A-Za-z0-9._:@-]{1,128}");

    private NativeSessionProtocol() {}

    static boolean isValidRequestId(String requestId) {
        return requestId != null && REQUEST_ID.matcher(requestId).matches();
    }

    static boolean isKnownAction(String action) {
        return ACTION_STORE.equals(action)
            || ACTION_RESTORE.equals(action)
            || ACTION_CLEAR.equals(action)
            || ACTION_UPDATE_BOOK.equals(action);
    }

    /**
     * Requires 16 to 8192 chars with no ISO control characters, so a token containing a newline or
     * tab is rejected.
     */
    static boolean isValidToken(String token) {
        if (token == null || token.length() < MIN_TOKEN_CHARS || token.length() > MAX_TOKEN_CHARS) {
            return false;
        }
        for (int index = 0; index < token.length(); index++) {
            if (Character.isISOControl(token.charAt(index))) return false;
        }
        return true;
    }

    static boolean isValidUserId(String userId) {
        return userId != null && USER_ID.matcher(userId).matches();
    }

    static String canonicalAllowedOrigin(String rawUrl) {
        if (!HostedNavigation.isAllowedHttpsUrl(rawUrl)) return null;
        try {
            String host = new URI(rawUrl).getHost();
            if (host == null || host.isBlank()) return null;
            return "https://" + host.toLowerCase(Locale.US);
        } catch (URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Zero is accepted; only negative ids fail.
     */
    static boolean isValidBookId(int bookId) {
        return bookId >= 0;
    }
}
