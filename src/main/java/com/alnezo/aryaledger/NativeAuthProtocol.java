/*
 * Defines the native-auth wire format: the protocol version, the three action names, a 4096-char
 * message cap and the request-id check that NativeAuthBridge applies before it dispatches.
 */
package com.alnezo.aryaledger;

import java.util.regex.Pattern;

/**
 * Wire-format constants and validation for native-auth bridge messages.
 */
final class NativeAuthProtocol {
    static final int VERSION = 1;

    static final String ACTION_CAPABILITIES = "capabilities";
    static final String ACTION_AUTHENTICATE = "authenticate";
    static final String ACTION_CANCEL = "cancel";

    // Upper bound on the length of an incoming message.
    static final int MAX_MESSAGE_CHARS = 4 * 1024;

    /**
     * Allows 1 to 64 letters, digits, dots, underscores or hyphens. "req-1" passes; an empty
     * string or a 65-char id fails.
     */
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private NativeAuthProtocol() {}

    static boolean isValidRequestId(String value) {
        return value != null && REQUEST_ID.matcher(value).matches();
    }

    static boolean isKnownAction(String value) {
        return ACTION_CAPABILITIES.equals(value)
            || ACTION_AUTHENTICATE.equals(value)
            || ACTION_CANCEL.equals(value);
    }
}
