/*
 * Runs the self-update flow outside an app store: fetch a release manifest, ask the user, download
 * the APK, verify it, and hand it to Android's package installer. check() runs on a background
 * thread and posts its dialog through the main-looper Handler. The dialog's button starts
 * download(), which streams the file on another thread while hashing it, then checks size,
 * SHA-256, package name, version and signers before posting offerInstall(). install() opens the
 * installer through a FileProvider URI. When install permission is missing, it parks the file in
 * pendingInstall, and onResume() offers the install again after the user returns from settings.
 */
package com.alnezo.aryaledger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectUpdateManager {
    /**
     * The app's version and mode=online are appended as query parameters in check().
     */
    private static final String RELEASE_URL = "https://finapp.example/releases/latest";
    private final MainActivity activity;
    /**
     * Posts dialog and progress updates from worker threads to the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A verified APK waiting for install permission. install() sets it and onResume() consumes it,
     * both on the main thread.
     */
    private File pendingInstall;

    DirectUpdateManager(MainActivity activity) {
        this.activity = activity;
    }

    void checkAfterStartup() {
        // Waits 12 seconds on the main handler, then runs the network check on a new thread so the
        // UI thread never blocks.
        ui.postDelayed(() -> new Thread(this::check, "arya-release-check").start(), 12_000);
    }

    void checkNow() {
        new Thread(this::check, "arya-release-check-manual").start();
    }

    /**
     * Acts only when a file is waiting and Android 8+ now grants install permission. It clears the
     * field before showing the dialog, so the offer appears once, and "Later" discards it.
     */
    void onResume() {
        if (pendingInstall == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        File verified = pendingInstall;
        pendingInstall = null;
        new AlertDialog.Builder(activity)
                .setTitle("Update ready")
                .setMessage("Android can now install the verified Arya Ledger update. Continue?")
                .setPositiveButton("Continue", (dialog, which) -> install(verified))
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * Any failure returns quietly, including a missing JSON key or a version that is not three
     * numbers.
     */
    private void check() {
        try {
            String currentVersion = packageInfo(activity.getPackageName(), 0, false).versionName;
            URL url = new URL(RELEASE_URL + "?currentVersion=" + currentVersion + "&mode=online");
            HttpURLConnection connection = open(url);
            JSONObject response;
            try {
                // open() turns off redirects, so a 3xx answer counts as a non-200 and ends the
                // check. The finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                // Caps the response body at 512 KiB.
                response = new JSONObject(readSmall(connection.getInputStream(), 512 * 1024));
            } finally {
                connection.disconnect();
            }
            JSONObject manifest = response.getJSONObject("manifest");
            // The manifest must name this package, be on the stable channel and be strictly newer.
            // For example, manifest 1.5.0 against installed 1.4.2 gives 1, so the check goes on.
            if (!activity.getPackageName().equals(manifest.getString("product"))
                    || !"stable".equals(manifest.getString("channel"))
                    || compareVersions(manifest.getString("version"), currentVersion) <= 0) {
                return;
            }
            // Required when the manifest says mandatory or the installed version is below the
            // minimum. For example, 1.2.0 against minimum 1.3.0 gives -1, so the update is
            // required.
            boolean required = manifest.getBoolean("mandatory")
                    || compareVersions(currentVersion, manifest.getString("minimumSupportedVersion")) < 0;
            String latestVersion = manifest.getString("version");
            String deferred = activity.getPreferences(Context.MODE_PRIVATE).getString("deferred_update", "");
            // A version the user put off with "Later" is not offered again unless it is required.
            // A newer version prompts again because the stored string no longer matches.
            if (!required && latestVersion.equals(deferred)) return;
            JSONObject apk = null;
            JSONArray artifacts = manifest.getJSONArray("artifacts");
            // Takes the first artifact that is an Android universal APK and ignores the rest.
            for (int index = 0; index < artifacts.length(); index++) {
                JSONObject artifact = artifacts.getJSONObject(index);
                if ("android".equals(artifact.getString("platform"))
                        && "universal".equals(artifact.getString("architecture"))
                        && "apk".equals(artifact.getString("format"))) {
                    apk = artifact;
                    break;
                }
            }
            if (apk == null) return;
            JSONObject artifact = apk;
            ui.post(() -> {
                // The worker can finish after the activity is closing; a dialog then would have no
                // window to attach to.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new AlertDialog.Builder(activity)
                        .setTitle(required ? "Arya Ledger update required" : "Arya Ledger update available")
                        .setMessage("Version " + latestVersion + " is available. "
                                + (required ? "Update to keep using online services. Save any work before installation.\n\n" : "\n\n")
                                + manifest.optString("releaseNotes", ""))
                        .setPositiveButton("Download update", (dialog, which) -> download(artifact, latestVersion))
                        .setNegativeButton("Later", (dialog, which) -> {
                            // Required updates are never recorded, so they prompt on every check.
                            if (!required) {
                                activity.getPreferences(Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("deferred_update", latestVersion)
                                        .apply();
                            }
                        })
                        .show();
            });
        } catch (Exception ignored) {
            // Release checks fail silently.
        }
    }

    /**
     * Called from a dialog click on the main thread. The progress dialog is built there, and the
     * transfer runs on its own thread. The Cancel button and a back-press cancel both set the
     * shared flag, which the loop reads before each chunk.
     */
    private void download(JSONObject artifact, String version) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Downloading update")
                .setMessage("Preparing secure download…")
                .setNegativeButton("Cancel", (dialog, which) -> cancelled.set(true))
                .create();
        progress.setOnCancelListener(dialog -> cancelled.set(true));
        progress.show();
        new Thread(() -> {
            File output = null;
            try {
                URL url = new URL(artifact.getString("url"));
                // The download URL must be HTTPS to one fixed update host with no credentials and
                // no query string; anything else is refused before connecting.
                if (!"https".equals(url.getProtocol())
                        || !"updates.finapp.example".equals(url.getHost())
                        || url.getUserInfo() != null
                        || url.getQuery() != null) {
                    throw new Exception("Untrusted update URL");
                }
                long expectedSize = artifact.getLong("size");
                // The declared size must be between 1 byte and 1 GiB (2^30 bytes).
                if (expectedSize <= 0 || expectedSize > 1_073_741_824L) {
                    throw new Exception("Invalid update size");
                }
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Update storage unavailable");
                // Requires twice the declared size free. For example, an 80 MB APK needs 160 MB of
                // usable space.
                if (directory.getUsableSpace() < expectedSize * 2) {
                    throw new Exception("Not enough free space for the update");
                }
                // Writes to a temporary ".part" file in cache/updates. The catch block deletes it
                // if any later step fails.
                output = File.createTempFile("arya-", ".part", directory);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = open(url);
                long received = 0;
                int lastPercent = -1;
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("Download failed");
                    try (InputStream input = connection.getInputStream(); FileOutputStream stream = new FileOutputStream(output)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (cancelled.get()) throw new Exception("Download cancelled");
                            received += read;
                            // Stops as soon as the byte count passes the declared size, before the
                            // extra chunk is hashed or written.
                            if (received > expectedSize) throw new Exception("Update exceeds expected size");
                            digest.update(buffer, 0, read);
                            stream.write(buffer, 0, read);
                            // Uses long arithmetic and posts only when the whole percent changes.
                            // For example, 25 MB received of 50 MB gives 50, and there are at most
                            // 101 posts.
                            int percent = (int) ((received * 100L) / expectedSize);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                ui.post(() -> progress.setMessage("Downloading update · " + percent + "%"));
                            }
                        }
                        // Flushes the file to storage before it is verified and renamed.
                        stream.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                // Catches a cancel that arrives after the last chunk has been read.
                if (cancelled.get()) throw new Exception("Download cancelled");
                // The byte count must match exactly, and the lowercase hex digest is compared to
                // the manifest hash without regard to case.
                if (received != expectedSize || !hex(digest.digest()).equalsIgnoreCase(artifact.getString("sha256"))) {
                    throw new Exception("Downloaded update failed integrity verification");
                }
                // Verification runs before the rename, so only files that pass get the final name.
                verifyApk(output, version);
                // install() recovers the version from this name: "arya-ledger-1.5.0.apk" gives
                // "1.5.0".
                File finalFile = new File(directory, "arya-ledger-" + version + ".apk");
                if (finalFile.exists() && !finalFile.delete()) throw new Exception("Could not replace old update cache");
                if (!output.renameTo(finalFile)) throw new Exception("Could not finalize update download");
                output = finalFile;
                File verified = output;
                ui.post(() -> {
                    // A cancel or a closing activity after a successful download deletes the
                    // verified file instead of offering it.
                    if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) {
                        verified.delete();
                        return;
                    }
                    progress.dismiss();
                    offerInstall(verified);
                });
            } catch (Exception error) {
                // Deletes the partial or final file. A user cancel shows nothing; other failures
                // show the exception message with a Retry that restarts download() with the same
                // artifact.
                if (output != null) output.delete();
                if (!cancelled.get()) {
                    ui.post(() -> {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        progress.dismiss();
                        new AlertDialog.Builder(activity)
                                .setTitle("Update could not be prepared")
                                .setMessage(error.getMessage() + ". The installed app and your data are unchanged.")
                                .setPositiveButton("Retry", (dialog, which) -> download(artifact, version))
                                .setNegativeButton("Later", null)
                                .show();
                    });
                }
            }
        }, "arya-update-download").start();
    }

    private void offerInstall(File apk) {
        new AlertDialog.Builder(activity)
                .setTitle("Update ready")
                .setMessage("The APK passed checksum, package identity, version, and signing certificate checks. Save your work, then continue to Android's installer.")
                .setPositiveButton("Install update", (dialog, which) -> install(apk))
                .setNegativeButton("Later", null)
                .show();
    }

    /**
     * On Android 8+ without install permission, it stores the file and sends the user to this
     * app's unknown-sources setting, and onResume() picks it up later. Otherwise it verifies the
     * file again right before launching, and a file that no longer passes is deleted.
     */
    private void install(File apk) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstall = apk;
            new AlertDialog.Builder(activity)
                    .setTitle("Allow Arya Ledger updates")
                    .setMessage("Android requires permission to install updates from Arya Ledger. Grant permission in system settings, then return here.")
                    .setPositiveButton("Open settings", (dialog, which) -> activity.startActivity(
                            new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            )
                    ))
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }
        try {
            verifyApk(apk, apk.getName().replace("arya-ledger-", "").replace(".apk", ""));
            // The authority is the package name plus ".updates". The read grant lets the installer
            // open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception error) {
            apk.delete();
            new AlertDialog.Builder(activity)
                    .setTitle("Update installation stopped")
                    .setMessage("The update is no longer valid. Download it again.")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * The archive must have this package name, the expected versionName and a version code
     * strictly above the installed one. It throws on the first failed check. The installed,
     * archive and history signer bytes then go to SignerContinuity.accepts; any of them may be
     * null when signing data is absent.
     */
    private void verifyApk(File apk, String expectedVersion) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageInfo(apk.getAbsolutePath(), flags, true);
        PackageInfo installed = packageInfo(activity.getPackageName(), flags, false);
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || !expectedVersion.equals(archive.versionName)
                || versionCode(archive) <= versionCode(installed)) {
            throw new Exception("Update package identity or version is invalid");
        }
        Signature[] installedSigners = signatures(installed);
        Signature[] archiveSigners = signatures(archive);
        // Signing-certificate history is only passed on for a single-signer archive on API 28+.
        Signature[] rotationLineage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && archive.signingInfo != null
                && !archive.signingInfo.hasMultipleSigners()
                ? archive.signingInfo.getSigningCertificateHistory()
                : null;
        if (!SignerContinuity.accepts(
                signatureBytes(installedSigners),
                signatureBytes(archiveSigners),
                signatureBytes(rotationLineage)
        )) {
            throw new Exception("Update signing identity does not match the installed app");
        }
    }

    /**
     * The flag picks between reading an APK file by path and reading an installed package by name.
     */
    private PackageInfo packageInfo(String packageOrPath, int flags, boolean archive) throws Exception {
        PackageManager manager = activity.getPackageManager();
        return archive
                ? manager.getPackageArchiveInfo(packageOrPath, flags)
                : manager.getPackageInfo(packageOrPath, flags);
    }

    /**
     * On Android 9+ reads the current content signers, returning null when signingInfo is absent.
     * Older releases use the signatures field.
     */
    private static Signature[] signatures(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    /**
     * Keeps null as null so the caller can pass missing signer data through unchanged.
     */
    private static byte[][] signatureBytes(Signature[] signatures) {
        if (signatures == null) return null;
        byte[][] result = new byte[signatures.length][];
        for (int index = 0; index < signatures.length; index += 1) {
            result[index] = signatures[index].toByteArray();
        }
        return result;
    }

    /**
     * Android 9+ returns the full long version code; older releases return the int field.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Versions must have exactly three dot-separated integers, compared numerically, so "1.10.0"
     * is newer than "1.9.0". "1.2" throws, and so does "1.2.3-beta", because parseInt fails.
     */
    private static int compareVersions(String left, String right) throws Exception {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        if (a.length != 3 || b.length != 3) throw new Exception("Invalid release version");
        for (int index = 0; index < 3; index += 1) {
            int comparison = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        // The mask stops negative bytes from sign-extending, so each byte is always two lowercase
        // hex digits.
        for (byte value : bytes) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Reads in 8 KiB chunks and throws before writing a chunk that would pass the limit. It always
     * closes the stream and decodes the bytes as UTF-8.
     */
    private static String readSmall(InputStream input, int maximumBytes) throws Exception {
        try (InputStream source = input) {
            byte[] buffer = new byte[8192];
            int read;
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            while ((read = source.read(buffer)) != -1) {
                if (result.size() + read > maximumBytes) throw new Exception("Release response too large");
                result.write(buffer, 0, read);
            }
            return result.toString("UTF-8");
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With redirects off, every response comes from the requested URL's host. The same
        // settings, including the JSON Accept header, are used for the APK download.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }
}
