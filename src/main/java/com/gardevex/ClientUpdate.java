/*
 * Downloads, checks and hands to the Android installer a newer build of this same app. start shows
 * a progress dialog and runs prepare on a worker thread. prepare fetches a JSON manifest, reuses a
 * cached APK if it matches, or else tries to rebuild the APK from the installed one with a delta
 * patch and falls back to a full download. The result must match the manifest hash and the running
 * package's identity. Back on the UI thread, requestInstall opens the installer or the
 * unknown-sources settings page, and resume finishes that path once the host activity calls it.
 */
package com.gardevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

public final class ClientUpdate {
    /**
     * Base prefix for every request: the manifest and each patch and APK file name are appended to
     * it. The manifest meta-data com.gardevex.update.downloads, read by the constructor, replaces
     * it.
     */
    private static String DOWNLOADS = "https://updates.example/downloads/";
    /**
     * 512 shifted left 20 is 536,870,912 bytes, so the manifest may announce an APK of at most 512
     * MiB.
     */
    private static final long MAX_APK = 512L << 20;

    private final Activity activity;
    /**
     * Holds the cached gardevex.apk plus the temporary staged.apk and patch.part files, under the
     * app's cache directory.
     */
    private final File folder;
    /**
     * Touched only on the UI thread; worker progress updates are posted there and skip it once
     * finish has set it to null.
     */
    private ProgressDialog progress;
    /**
     * Both flags are read and written on the UI thread and block a second start while a download
     * or a permission round trip is in progress.
     */
    private boolean running;
    private boolean awaitingPermission;

    public ClientUpdate(Activity activity) {
        this.activity = activity;
        folder = new File(activity.getCacheDir(), "update");
        try {
            Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
            if (meta != null) DOWNLOADS = meta.getString("com.gardevex.update.downloads", DOWNLOADS);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public void start(final String version) {
        // A duplicate call while busy or while waiting on the settings screen is ignored rather
        // than queued.
        if (running || awaitingPermission) return;
        running = true;
        progress = new ProgressDialog(activity);
        progress.setMessage("Загрузка обновления…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        // The network and hashing work runs off the UI thread, and each outcome is posted back
        // with runOnUiThread so the dialog and flags change only there.
        new Thread(() -> {
            try {
                prepare(version);
                activity.runOnUiThread(() -> {
                    finish();
                    requestInstall();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    finish();
                    error("Не удалось подготовить обновление. Попробуйте ещё раз.");
                });
            }
        }, "Gardevex update").start();
    }

    private void finish() {
        // Clearing running before the install step means a later start can begin again even if
        // installation is abandoned.
        running = false;
        progress.dismiss();
        progress = null;
    }

    private void error(String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void requestInstall() {
        try {
            // Without the install-unknown-apps permission the user is sent to its settings page
            // for this package, and the flow continues only through resume.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                awaitingPermission = true;
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            openInstaller();
        } catch (Exception e) {
            // Clearing the flag here lets start run again after a failed attempt to open settings
            // or the installer.
            awaitingPermission = false;
            error("Не удалось открыть установщик Android.");
        }
    }

    public void resume() {
        // Clearing the flag before acting means a repeated call does nothing, and a granted
        // permission leads straight back through requestInstall to openInstaller.
        if (!awaitingPermission) return;
        awaitingPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) requestInstall();
        else error("Android требует разрешить установку обновлений из Gardevex.");
    }

    private void openInstaller() {
        // The authority is the package name plus ".update", and the read grant flag lets the
        // installer open this content URI.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".update/gardevex.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private void prepare(String version) throws Exception {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Update directory");
        File apk = new File(folder, "gardevex.apk");
        File staged = new File(folder, "staged.apk");
        File patch = new File(folder, "patch.part");
        try {
            JSONObject manifest;
            try (InputStream in = connect("gardevex-update.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out, 64 << 10, false);
                manifest = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
            // The manifest must describe exactly the version the caller asked for, so a release
            // published in between aborts instead of installing something else.
            if (!version.equals(manifest.getString("version"))) throw new IOException("Release changed");
            String expectedHash = checkedHash(manifest.getString("sha256"));
            long size = manifest.getLong("size");
            if (size < 1 || size > MAX_APK) throw new IOException("APK size");
            // A cached APK of the right length and hash is reused without any download, but it
            // still goes through verifyPackage.
            if (apk.length() == size && sha256(apk).equals(expectedHash)) {
                verifyPackage(apk, version);
                return;
            }

            if (apk.exists() && !apk.delete()) throw new IOException("Old APK");
            boolean downloaded = false;
            File installed = new File(activity.getApplicationInfo().sourceDir);
            JSONObject diff = manifest.optJSONObject("patch");
            // Try rebuilding the new APK from the installed one; fall back to a full download on any failure.
            if (diff != null) try {
                String oldHash = checkedHash(diff.getString("from"));
                String patchHash = checkedHash(diff.getString("sha256"));
                long patchSize = diff.getLong("size");
                // The patch is used only if it is smaller than the full APK and the installed APK
                // hashes to the manifest's from value, so copy offsets refer to the expected
                // bytes.
                if (patchSize > 0 && patchSize < size && sha256(installed).equals(oldHash)) {
                    download("patch-" + patchHash + ".bin", patch, patchSize);
                    if (!sha256(patch).equals(patchHash)) throw new IOException("Patch hash");
                    applyPatch(installed, patch, staged, size);
                    // A rebuilt file with the wrong hash just leaves downloaded false, so the full
                    // download below replaces staged.
                    downloaded = sha256(staged).equals(expectedHash);
                }
            } catch (Exception ignored) {
                downloaded = false;
            } finally {
                patch.delete();
            }
            // FileOutputStream truncates staged, so leftovers from a failed patch attempt cannot
            // survive into the full download.
            if (!downloaded) download("apk-" + expectedHash + ".apk", staged, size);
            // This check runs for both paths, so a patched file is hashed twice before it is moved
            // into place.
            if (!sha256(staged).equals(expectedHash)) throw new IOException("APK hash");
            verifyPackage(staged, version);
            if (!staged.renameTo(apk)) throw new IOException("APK move");
        } finally {
            // After a successful rename staged no longer exists, so this delete matters only when
            // an earlier step threw.
            staged.delete();
            patch.delete();
        }
    }

    private void verifyPackage(File file, String version) throws Exception {
        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();
        PackageInfo current = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        PackageInfo staged = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // The staged APK must parse, carry this package name and the requested versionName, have a
        // strictly higher versionCode, and have signatures equal element by element to a non-empty
        // installed set.
        if (staged == null
                || !packageName.equals(staged.packageName)
                || !version.equals(staged.versionName)
                || staged.versionCode <= current.versionCode
                || current.signatures == null
                || current.signatures.length == 0
                || !Arrays.equals(current.signatures, staged.signatures)) {
            throw new IOException("APK identity");
        }
    }

    private static String checkedHash(String hash) throws IOException {
        // Only 64 lowercase hex digits pass, which is the exact form sha256 produces, so the
        // string comparisons elsewhere are sound.
        if (!hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid SHA-256");
        return hash;
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 << 10];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase digits, high nibble first; for example 0xA5 gives
            // "a" then "5".
            hex.append(Character.forDigit((b >> 4) & 15, 16));
            hex.append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }

    private static InputStream connect(String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DOWNLOADS + name).openConnection();
        // Redirects are not followed, so any 3xx answer fails the status check below like any
        // other non-200 code.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download status");
            // Closing the returned stream also disconnects, so callers release the connection with
            // try-with-resources alone.
            return new FilterInputStream(connection.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        } catch (IOException failure) {
            // On a bad status or an I/O error the connection is closed here, since no stream is
            // returned for the caller to close.
            connection.disconnect();
            throw failure;
        }
    }

    private void download(String name, File target, long size) throws IOException {
        try (InputStream in = connect(name); OutputStream out = new FileOutputStream(target)) {
            // Because limit equals size, copy throws on extra bytes and this check catches a short
            // body, so the file holds exactly size bytes.
            if (copy(in, out, size, true) != size) throw new IOException("Incomplete download");
        }
    }

    private long copy(InputStream in, OutputStream out, long limit, boolean updateProgress) throws IOException {
        byte[] buffer = new byte[64 << 10];
        long total = 0;
        int read;
        int lastProgress = -1;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // Checked before writing, so no more than limit bytes are ever written.
            if (total > limit) throw new IOException("Download limit");
            out.write(buffer, 0, read);
            // The percentage is the share of limit read so far; 32,768 of 65,536 bytes gives 50. A
            // UI update is posted only when that whole number changes.
            int current = (int) (total * 100 / limit);
            if (updateProgress && current != lastProgress) {
                lastProgress = current;
                activity.runOnUiThread(() -> {
                    if (progress != null) progress.setProgress(current);
                });
            }
        }
        return total;
    }

    // Reads a little-endian base-128 length of at most five bytes.
    private static long readSize(DataInputStream input) throws IOException {
        // Seven bits per byte with the high bit meaning more follows; bytes 0x96 0x01 give 0x16
        // plus 1 shifted left 7, which is 150.
        long value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = input.readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("Patch header");
    }

    // Rebuilds a file from a zlib-compressed delta of copy (high bit set) and insert instructions.
    static void applyPatch(File oldFile, File patch, File output, long expectedSize)
            throws IOException {
        try (RandomAccessFile old = new RandomAccessFile(oldFile, "r");
             DataInputStream input = new DataInputStream(new BufferedInputStream(
                     new InflaterInputStream(new FileInputStream(patch))));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(output))) {
            // The header gives the source length, then the output length, and they must match the
            // installed file and the manifest size before any instruction runs.
            if (readSize(input) != old.length() || readSize(input) != expectedSize) {
                throw new IOException("Patch lengths");
            }
            byte[] buffer = new byte[64 << 10];
            long written = 0;
            while (written < expectedSize) {
                int control = input.readUnsignedByte();
                // A zero control byte is neither a copy nor an insert of at least one byte, so it
                // is rejected.
                if (control == 0) throw new IOException("Patch opcode");
                long offset = 0;
                int length;
                // In a copy, bits 0 to 3 say which of four little-endian offset bytes follow and
                // bits 4 to 6 which of three length bytes follow; 0x91 with 0x10 and 0x20 copies
                // 32 bytes from offset 16.
                if ((control & 0x80) != 0) {
                    for (int i = 0; i < 4; i++) {
                        if ((control & (1 << i)) != 0) offset |= (long) input.readUnsignedByte() << (8 * i);
                    }
                    length = 0;
                    for (int i = 0; i < 3; i++) {
                        if ((control & (16 << i)) != 0) length |= input.readUnsignedByte() << (8 * i);
                    }
                    // An encoded length of zero stands for 65,536 bytes, the one copy size the
                    // three length bytes cannot express as nonzero otherwise.
                    if (length == 0) length = 64 << 10;
                    if (offset + length > old.length()) throw new IOException("Patch copy range");
                    old.seek(offset);
                } else {
                    // Control values 1 to 127 are the count of literal bytes that follow in the
                    // patch stream.
                    length = control;
                }
                written += length;
                // Checking before copying means no instruction can write past the announced size.
                if (written > expectedSize) throw new IOException("Patch output length");
                for (int remaining = length; remaining > 0; ) {
                    int chunk = Math.min(remaining, buffer.length);
                    if ((control & 0x80) != 0) old.readFully(buffer, 0, chunk);
                    else input.readFully(buffer, 0, chunk);
                    out.write(buffer, 0, chunk);
                    remaining -= chunk;
                }
            }
            // The loop stops at exactly expectedSize, so any leftover patch bytes mean the patch
            // does not match this header.
            if (input.read() != -1) throw new IOException("Trailing patch data");
        }
    }
}
