/*
 * Handles native-auth messages from the web page and answers each one through the reply proxy it
 * came with. receive() validates a request, answers capabilities and cancel at once, and otherwise
 * starts one BiometricPrompt for app unlock. The prompt callback finishes through completeSuccess
 * or completeError. The pendingRequest slot links the start of a prompt to its result and allows
 * only one prompt at a time. A result is posted only while the requesting origin still passes
 * isCurrentOrigin; otherwise it is dropped.
 */
package com.alnezo.aryaledger;

import android.app.KeyguardManager;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;

import java.util.concurrent.Executor;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers native-auth requests posted by the hosted page and runs the local
 * app-unlock prompt through BiometricPrompt.
 */
final class NativeAuthBridge {
    /**
     * Accepts strong or weak biometrics or the device screen-lock credential. The same mask is
     * used for the availability check, the prompt and the appUnlock capability, so all three
     * agree.
     */
    private static final int APP_UNLOCK_AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG
            | BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    private final MainActivity activity;
    private final BiometricManager biometricManager;
    private final BiometricPrompt biometricPrompt;
    /**
     * Passed in by the caller and reported unchanged as passkeys.supported.
     */
    private final boolean passkeyMediationSupported;
    /**
     * Supplied by the caller and tested at completion time, so a page that has navigated away does
     * not receive a late result.
     */
    private final Predicate<String> isCurrentOrigin;

    /**
     * Holds at most one in-flight unlock. It is set just before authenticate() and cleared by
     * every completion or cancel path. While it is non-null, new unlock requests get "busy".
     */
    private PendingRequest pendingRequest;
    /**
     * Once set by destroy(), receive() ignores every message and sends no reply.
     */
    private boolean destroyed;

    NativeAuthBridge(
        MainActivity activity,
        boolean passkeyMediationSupported,
        Predicate<String> isCurrentOrigin
    ) {
        this.activity = activity;
        this.passkeyMediationSupported = passkeyMediationSupported;
        this.isCurrentOrigin = isCurrentOrigin;
        biometricManager = BiometricManager.from(activity);
        Executor executor = ContextCompat.getMainExecutor(activity);
        // Callbacks run on the main executor. A rejected attempt reaches neither handler here, so
        // the request stays pending until the prompt ends with a success or an error.
        biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The code and the message come from the same mapping, so they stay consistent.
                // For example, ERROR_LOCKOUT gives "locked_out" with the "Too many attempts" text.
                completeError(biometricErrorCode(errorCode), biometricErrorMessage(errorCode));
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // Reports only a local unlock. No token or biometric material is returned, just
                // the kind of authenticator used and the wall-clock time in milliseconds.
                JSONObject data = new JSONObject();
                try {
                    data.put("authenticated", true);
                    data.put("purpose", "app_unlock");
                    data.put("authenticationType", authenticationType(result.getAuthenticationType()));
                    data.put("localOnly", true);
                    data.put("serverAuthentication", false);
                    data.put("biometricDataStored", false);
                    data.put("verifiedAtEpochMs", System.currentTimeMillis());
                } catch (JSONException error) {
                    // The pending request is still consumed and answered, so the page is not left
                    // waiting.
                    completeError("internal_error", "Could not return the app-unlock result.");
                    return;
                }
                completeSuccess(data);
            }
        });
    }

    /**
     * Checks run in this order: size, JSON parse, id, version and action, then dispatch. Every
     * reply echoes the request id and action that passed validation.
     */
    void receive(String rawMessage, String sourceOrigin, JavaScriptReplyProxy replyProxy) {
        if (destroyed) return;
        // Null input or input over 4096 chars is rejected before parsing, which bounds the parse
        // cost. The reply carries null id and action because nothing was read yet.
        if (rawMessage == null || rawMessage.length() > NativeAuthProtocol.MAX_MESSAGE_CHARS) {
            postError(replyProxy, null, null, "invalid_request", "The native-auth request is invalid.");
            return;
        }

        JSONObject message;
        try {
            message = new JSONObject(rawMessage);
        } catch (JSONException error) {
            postError(replyProxy, null, null, "invalid_request", "The native-auth request is invalid.");
            return;
        }

        String id = message.optString("id", "");
        String action = message.optString("action", "");
        // A missing version counts as the current one, so only an explicitly different version is
        // rejected.
        int version = message.optInt("version", NativeAuthProtocol.VERSION);
        if (!NativeAuthProtocol.isValidRequestId(id)
            || version != NativeAuthProtocol.VERSION
            || !NativeAuthProtocol.isKnownAction(action)) {
            // Echoes only the fields that passed. For example, id "req-7" with action "scan"
            // replies with id "req-7" and action null.
            postError(
                replyProxy,
                NativeAuthProtocol.isValidRequestId(id) ? id : null,
                NativeAuthProtocol.isKnownAction(action) ? action : null,
                "invalid_request",
                "The native-auth request is invalid."
            );
            return;
        }

        // Capabilities and cancel are handled before the busy check, so they still work while a
        // prompt is open.
        if (NativeAuthProtocol.ACTION_CAPABILITIES.equals(action)) {
            postSuccess(replyProxy, id, action, capabilities());
            return;
        }
        if (NativeAuthProtocol.ACTION_CANCEL.equals(action)) {
            // The cancel request itself always gets "ok". The cancelled unlock, if any, receives
            // its own user_canceled reply.
            cancelFromPage(message.optString("targetId", ""));
            postSuccess(replyProxy, id, action, new JSONObject());
            return;
        }
        // Any action that reaches this point is authenticate, because isKnownAction has already
        // limited the set.
        if (pendingRequest != null) {
            postError(replyProxy, id, action, "busy", "Another native authentication request is active.");
            return;
        }

        // The check runs before a pending request is created, so a device that cannot authenticate
        // gets an immediate error and no prompt. For example, NONE_ENROLLED gives "not_enrolled"
        // with the settings hint.
        int availability = biometricManager.canAuthenticate(APP_UNLOCK_AUTHENTICATORS);
        if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
            postError(replyProxy, id, action, biometricStatus(availability), biometricAvailabilityMessage(availability));
            return;
        }

        // The request is recorded before authenticate() so that both the callback and the catch
        // below find it. On failure, completeError answers "unavailable" and frees the slot.
        pendingRequest = new PendingRequest(id, action, sourceOrigin, replyProxy);
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Arya Ledger")
            .setSubtitle("Confirm it is you to unlock this app")
            .setAllowedAuthenticators(APP_UNLOCK_AUTHENTICATORS)
            .build();
        try {
            biometricPrompt.authenticate(promptInfo);
        } catch (IllegalArgumentException | IllegalStateException error) {
            completeError("unavailable", "App unlock is not available on this device.");
        }
    }

    /**
     * Drops the request without replying. Because the slot is cleared first, any error callback
     * caused by the cancel finds nothing to answer.
     */
    void cancelForNavigation() {
        if (pendingRequest == null) return;
        pendingRequest = null;
        biometricPrompt.cancelAuthentication();
    }

    /**
     * Runs unconditionally, even when nothing is pending, and permanently disables receive().
     */
    void destroy() {
        destroyed = true;
        pendingRequest = null;
        biometricPrompt.cancelAuthentication();
    }

    private void cancelFromPage(String targetId) {
        PendingRequest request = pendingRequest;
        // An empty targetId cancels whatever is pending; a different id leaves it alone. For
        // example, with "a1" pending, target "b2" does nothing.
        if (request == null || (!targetId.isEmpty() && !targetId.equals(request.id))) return;
        pendingRequest = null;
        biometricPrompt.cancelAuthentication();
        // The slot is already cleared, so the prompt's own error callback posts nothing. This is
        // the only reply the cancelled request gets, and only if its origin is still current.
        if (isCurrentOrigin.test(request.sourceOrigin)) {
            postError(request.replyProxy, request.id, request.action, "user_canceled", "App unlock was canceled.");
        }
    }

    /**
     * Probes the combined mask, strong only and weak separately, so the page can tell app-unlock
     * availability apart from biometric strength.
     */
    private JSONObject capabilities() {
        int appUnlock = biometricManager.canAuthenticate(APP_UNLOCK_AUTHENTICATORS);
        int strongBiometric = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        int biometric = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as not secure and is reported as "not_enrolled".
        boolean deviceSecure = keyguard != null && keyguard.isDeviceSecure();

        JSONObject capabilities = new JSONObject();
        JSONObject appUnlockObject = new JSONObject();
        JSONObject biometricObject = new JSONObject();
        JSONObject deviceCredential = new JSONObject();
        JSONObject passkeys = new JSONObject();
        try {
            capabilities.put("bridgeVersion", NativeAuthProtocol.VERSION);
            appUnlockObject.put("supported", true);
            appUnlockObject.put("available", appUnlock == BiometricManager.BIOMETRIC_SUCCESS);
            appUnlockObject.put("status", biometricStatus(appUnlock));
            appUnlockObject.put("localOnly", true);
            appUnlockObject.put("serverAuthentication", false);
            appUnlockObject.put("biometricDataStored", false);
            capabilities.put("appUnlock", appUnlockObject);

            biometricObject.put("available", biometric == BiometricManager.BIOMETRIC_SUCCESS);
            biometricObject.put("strongAvailable", strongBiometric == BiometricManager.BIOMETRIC_SUCCESS);
            biometricObject.put("status", biometricStatus(biometric));
            capabilities.put("biometric", biometricObject);

            deviceCredential.put("available", deviceSecure);
            deviceCredential.put("status", deviceSecure ? "available" : "not_enrolled");
            capabilities.put("deviceCredential", deviceCredential);

            // Only "supported" depends on the device. The other passkey fields are fixed values.
            passkeys.put("supported", passkeyMediationSupported);
            passkeys.put("api", "navigator.credentials");
            passkeys.put("provider", "android_credential_manager");
            passkeys.put("conditionalMediation", false);
            passkeys.put("requiresDigitalAssetLinks", true);
            capabilities.put("passkeys", passkeys);
        } catch (JSONException ignored) {
            // If any put fails, an empty object is returned rather than a partial one.
            return new JSONObject();
        }
        return capabilities;
    }

    private void completeSuccess(JSONObject data) {
        PendingRequest request = takePendingForCurrentOrigin();
        if (request == null) return;
        postSuccess(request.replyProxy, request.id, request.action, data);
    }

    private void completeError(String code, String message) {
        PendingRequest request = takePendingForCurrentOrigin();
        if (request == null) return;
        postError(request.replyProxy, request.id, request.action, code, message);
    }

    /**
     * The slot is always cleared, even when the origin check fails. A stale request from a page
     * that has gone therefore cannot leave later unlocks stuck on "busy".
     */
    private PendingRequest takePendingForCurrentOrigin() {
        PendingRequest request = pendingRequest;
        pendingRequest = null;
        if (request == null || !isCurrentOrigin.test(request.sourceOrigin)) {
            return null;
        }
        return request;
    }

    /**
     * The envelope is version, id, action and status "ok", plus the "data" object. If attaching
     * data fails, nothing is sent.
     */
    private static void postSuccess(JavaScriptReplyProxy replyProxy, String id, String action, JSONObject data) {
        JSONObject response = baseResponse(id, action, "ok");
        try {
            response.put("data", data);
        } catch (JSONException ignored) {
            return;
        }
        post(replyProxy, response);
    }

    /**
     * The same envelope with status "error" and an error object of code and message.
     */
    private static void postError(JavaScriptReplyProxy replyProxy, String id, String action, String code, String message) {
        JSONObject response = baseResponse(id, action, "error");
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message);
            response.put("error", error);
        } catch (JSONException ignored) {
            return;
        }
        post(replyProxy, response);
    }

    /**
     * Null id or action become JSON null, so the keys are present in every reply.
     */
    private static JSONObject baseResponse(String id, String action, String status) {
        JSONObject response = new JSONObject();
        try {
            response.put("version", NativeAuthProtocol.VERSION);
            response.put("id", id == null ? JSONObject.NULL : id);
            response.put("action", action == null ? JSONObject.NULL : action);
            response.put("status", status);
        } catch (JSONException ignored) {
            // The only inputs are bounded constants or the sanitized request id.
        }
        return response;
    }

    /**
     * Serializes the response and sends it as a single string message.
     */
    private static void post(JavaScriptReplyProxy replyProxy, JSONObject response) {
        try {
            replyProxy.postMessage(response.toString());
        } catch (IllegalStateException ignored) {
            // The reply channel is no longer usable; the response is dropped.
        }
    }

    /**
     * Maps canAuthenticate results to the status strings used both in capabilities and as error
     * codes. Any unlisted value becomes "unknown".
     */
    private static String biometricStatus(int status) {
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS: return "available";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: return "no_hardware";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: return "temporarily_unavailable";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "not_enrolled";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED: return "security_update_required";
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED: return "unsupported";
            default: return "unknown";
        }
    }

    /**
     * The default text covers NO_HARDWARE, UNSUPPORTED and any other status.
     */
    private static String biometricAvailabilityMessage(int status) {
        switch (status) {
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "Set up a screen lock or biometric in Android settings first.";
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return "A security update is required before app unlock can be used.";
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return "The device authenticator is temporarily unavailable.";
            default:
                return "App unlock is not available on this device.";
        }
    }

    /**
     * Groups prompt error constants into the page's codes. Any constant not listed becomes
     * "authentication_failed".
     */
    private static String biometricErrorCode(int error) {
        switch (error) {
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return "user_canceled";
            case BiometricPrompt.ERROR_TIMEOUT:
                return "timeout";
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "locked_out";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return "not_enrolled";
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                return "no_hardware";
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                return "temporarily_unavailable";
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                return "security_update_required";
            default:
                return "authentication_failed";
        }
    }

    /**
     * Derived from the code rather than the raw error. "no_hardware" and
     * "security_update_required" therefore fall through to the generic text.
     */
    private static String biometricErrorMessage(int error) {
        switch (biometricErrorCode(error)) {
            case "user_canceled": return "App unlock was canceled.";
            case "timeout": return "App unlock timed out.";
            case "locked_out": return "Too many attempts. Unlock the device and try again later.";
            case "not_enrolled": return "Set up a screen lock or biometric in Android settings first.";
            case "temporarily_unavailable": return "The device authenticator is temporarily unavailable.";
            default: return "App unlock could not be completed.";
        }
    }

    private static String authenticationType(int type) {
        switch (type) {
            case BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC: return "biometric";
            case BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL: return "device_credential";
            default: return "unknown";
        }
    }

    /**
     * Keeps the reply proxy of the asking channel, so a result is returned to that channel. The
     * stored origin is rechecked when the request completes.
     */
    private static final class PendingRequest {
        final String id;
        final String action;
        final String sourceOrigin;
        final JavaScriptReplyProxy replyProxy;

        PendingRequest(String id, String action, String sourceOrigin, JavaScriptReplyProxy replyProxy) {
            this.id = id;
            this.action = action;
            this.sourceOrigin = sourceOrigin;
            this.replyProxy = replyProxy;
        }
    }
}
