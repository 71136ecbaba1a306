/*
 * Tests the components whose work involves the system or a background task: avatar picking,
 * biometric keys, device transfer codes, presence reporting and client updates. Each test starts a
 * component through its public method and then plays the system's part. It feeds activity results,
 * grants permissions, edits package info or runs a local HTTP server, and then waits for a polled
 * result or a started intent. The await helper keeps idling the main looper and polling, so
 * results delivered later are still seen. Returned signatures are checked against the returned
 * public key with SHA256withRSA.
 */
package com.gardevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private GardevexActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GardevexActivity.class).setup().get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs up to 200 rounds of idle, poll and a 50 ms sleep, about ten seconds in all, and returns
     * the first non-empty value. Idling on each round lets results posted back to the main looper
     * arrive. On timeout it returns "", which makes the caller's parse or comparison fail.
     */
    private static String await(java.util.concurrent.Callable<String> poll) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            String value = poll.call();
            if (!value.isEmpty()) return value;
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    public void avatarPickIsSquareJpegAndCancelIsEmpty() throws Exception {
        // A 900x500 JPEG tagged with EXIF orientation 6 must come back as a 500x500 square, so the
        // picker's crop keeps the short side.
        File file = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        activity.avatar.show();
        idle();
        // The picker starts ACTION_OPEN_DOCUMENT for a result; the test answers that request with
        // the file's URI, as if the user had chosen it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject result = new JSONObject(await(activity.avatar::poll));
        assertEquals("image/jpeg", result.getString("type"));
        byte[] jpeg = Base64.decode(result.getString("data"), Base64.DEFAULT);
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(500, avatar.getWidth());
        assertEquals(500, avatar.getHeight());
        // The encoded JPEG must also fit within 300 KiB.
        assertTrue(jpeg.length <= 300 * 1024);
        activity.avatar.show();
        idle();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick is polled without waiting and gives "{}" rather than the empty "" of
        // nothing pending.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("{}", activity.avatar.poll());
    }

    /**
     * Idles first, so callbacks queued by an earlier touch or cancel have run before the next JSON
     * command is sent.
     */
    private String biometric(String command) {
        idle();
        return activity.biometric.command(command);
    }

    /**
     * Strips the PEM armour lines and all whitespace, base64-decodes the X.509 key, then checks a
     * SHA256withRSA signature over the UTF-8 bytes of signed.
     */
    private static boolean verifies(String publicKeyPem, String signed, String signature) throws Exception {
        byte[] key = Base64.decode(publicKeyPem.replaceAll("-----[A-Z ]+-----|\\s", ""), Base64.DEFAULT);
        java.security.Signature check = java.security.Signature.getInstance("SHA256withRSA");
        check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        check.update(signed.getBytes(StandardCharsets.UTF_8));
        return check.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    @Test
    @Config(shadows = BiometricSensor.class)
    public void biometricEnrollCommitSignCancelAndDisable() throws Exception {
        DeviceKeyStore.install();
        // A new profile reports enabled and asked as false; the asked op sets only asked.
        JSONObject status = new JSONObject(biometric("{\"op\":\"status\",\"profile\":\"hero\"}"));
        assertEquals(false, status.getBoolean("enabled"));
        assertEquals(false, status.getBoolean("asked"));
        biometric("{\"op\":\"asked\",\"profile\":\"hero\"}");
        assertTrue(new JSONObject(biometric("{\"op\":\"status\",\"profile\":\"hero\"}")).getBoolean("asked"));
        // enroll opens a prompt, and touch completes it. poll then returns the new keyId, a PEM
        // public key and a signature over gardevex:biometric-enroll:v1: followed by that keyId.
        biometric("{\"op\":\"enroll\",\"profile\":\"hero\"}");
        BiometricSensor.waiting.touch();
        JSONObject enrolled = new JSONObject(biometric("{\"op\":\"poll\"}"));
        String keyId = enrolled.getString("keyId");
        String publicKey = enrolled.getString("publicKey");
        assertTrue(publicKey.startsWith("-----BEGIN PUBLIC KEY-----\n"));
        assertTrue(verifies(publicKey, "gardevex:biometric-enroll:v1:" + keyId, enrolled.getString("signature")));
        // Enrollment turns enabled on only after commit.
        biometric("{\"op\":\"commit\",\"profile\":\"hero\"}");
        assertTrue(new JSONObject(biometric("{\"op\":\"status\",\"profile\":\"hero\"}")).getBoolean("enabled"));

        // The payload holds non-ASCII text; the signature must verify over its UTF-8 bytes with
        // the enrolled key.
        biometric("{\"op\":\"sign\",\"profile\":\"hero\",\"keyId\":\"" + keyId + "\",\"payload\":\"вход 42\"}");
        BiometricSensor.waiting.touch();
        JSONObject signed = new JSONObject(biometric("{\"op\":\"poll\"}"));
        assertEquals(keyId, signed.getString("keyId"));
        assertTrue(verifies(publicKey, "вход 42", signed.getString("signature")));
        // An unknown keyId yields {"error":true} without any touch.
        biometric("{\"op\":\"sign\",\"profile\":\"hero\",\"keyId\":\"other\",\"payload\":\"x\"}");
        assertEquals("{\"error\":true}", biometric("{\"op\":\"poll\"}"));

        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // A second enroll already holds a new key next to the committed one, so the store counts
        // 2. Cancelling reports cancelled and removes only the new key, leaving the committed
        // alias gardevex_biometric_ plus keyId.
        biometric("{\"op\":\"enroll\",\"profile\":\"hero\"}");
        assertEquals(2, store.size());
        BiometricSensor.waiting.cancel();
        assertTrue(new JSONObject(biometric("{\"op\":\"poll\"}")).getBoolean("cancelled"));
        assertEquals(Arrays.asList("gardevex_biometric_" + keyId), Collections.list(store.aliases()));
        biometric("{\"op\":\"disable\",\"profile\":\"hero\"}");
        assertFalse(new JSONObject(biometric("{\"op\":\"status\",\"profile\":\"hero\"}")).getBoolean("enabled"));
    }

    @Test
    public void transferShowsCodeAndReportsScan() throws Exception {
        // The expiry lies 1 ms in the past, yet the QR image is still shown, and poll reports an
        // expired event at once.
        activity.transfer.showCode("gardevex:transfer:v1:code", System.currentTimeMillis() - 1, 3);
        idle();
        assertFalse(ComponentsTest.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class,
            new ArrayList<>()).isEmpty());
        assertEquals("expired", new JSONObject(activity.transfer.poll()).getString("kind"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.transfer.showScanner(4);
        idle();
        BarcodeView camera = ComponentsTest.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
            BarcodeView.class, new ArrayList<>()).get(0);
        // The BarcodeView's private callback is reached by reflection and given a decoded QR
        // result in place of the camera.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        // The transfer prefix followed by 64 hex characters; the scan event returns it unchanged,
        // with generation 4.
        String code = "gardevex:transfer:v1:" + "ab".repeat(32);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
            new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        JSONObject event = new JSONObject(activity.transfer.poll());
        assertEquals("scan", event.getString("kind"));
        assertEquals(code, event.getString("value"));
        assertEquals(4, event.getLong("generation"));
    }

    @Test
    public void presencePulsesWithTokenAndStopsOn401() throws Exception {
        // Port 0 picks a free port, read back from the server's address for the URL.
        PresenceServer server = new PresenceServer(0, "good");
        String url = "http://127.0.0.1:" + server.server.getAddress().getPort();
        // The URL goes into the meta-data key that presence reads.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData.putString("com.gardevex.presence.url", url);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        try {
            assertTrue(activity.presence("good"));
            // presence only asks for the service to start; the test builds and starts it from the
            // recorded intent.
            ServiceController<PresenceService> service = Robolectric.buildService(PresenceService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            // Waits up to about five seconds for the first report, whose body must be {}.
            for (int i = 0; i < 100 && server.bodies.isEmpty(); i++) Thread.sleep(50);
            assertEquals("{}", server.bodies.get(0));
            // Signing out and in again: the replaced instance's late onDestroy keeps the new launch.
            assertTrue(activity.presence(""));
            assertTrue(activity.presence("good"));
            service.destroy();
            service = Robolectric.buildService(PresenceService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            assertFalse(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // With session bad, the service must end up calling stopSelf; the loop waits up to
            // about five seconds for that.
            assertTrue(activity.presence("bad"));
            service = Robolectric.buildService(PresenceService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(50);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            // Stops the server even when an assertion fails.
            server.server.stop(0);
        }
    }

    @Test
    public void clientUpdatePatchesOrDownloadsThenOpensInstaller() throws Exception {
        PackageManager pm = activity.getPackageManager();
        File installed = new File(activity.getApplicationInfo().sourceDir);
        File apk = new File(activity.getFilesDir(), "release.apk");
        // aapt builds a real APK with version code 1007 and name 0.1.7, so getPackageArchiveInfo
        // can parse it.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay", "-M",
            "src/main/AndroidManifest.xml", "-S", new File(installed.getParentFile(), "zxing/res").getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--replace-version", "--version-code", "1007",
            "--version-name", "0.1.7", "-F", apk.getPath()).inheritIO().start().waitFor());
        // The archive and the installed package get the same signature. The archive info is
        // registered for update/staged.apk, next to the cached gardevex.apk.
        Signature[] signatures = {new Signature(new byte[] {1, 2, 3})};
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), 0);
        archive.signatures = signatures;
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName());
        own.signatures = signatures;
        File cached = new File(activity.getCacheDir(), "update/gardevex.apk");
        shadowOf(pm).setPackageArchiveInfo(new File(cached.getParentFile(), "staged.apk").getPath(), archive);
        // Two rounds: with the installed APK as the older version, and with null. Install
        // permission is off in the first round and on in the second.
        for (File older : new File[] {installed, null}) {
            HttpServer server = UpdateServer.start(0, apk, older);
            own.applicationInfo.metaData.putString("com.gardevex.update.downloads",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            shadowOf(pm).setCanRequestPackageInstalls(older == null);
            ActivityController<GardevexActivity> host = Robolectric.buildActivity(GardevexActivity.class).setup();
            // Cleared after setup, so only this round's requests are counted.
            UpdateServer.requests.clear();
            try {
                host.get().update.start("0.1.7");
                String opened = await(() -> {
                    Intent next = shadowOf(host.get()).getNextStartedActivity();
                    return next == null ? "" : next.toUri(0);
                });
                // Without install permission the client first opens the unknown-sources settings
                // for the package. After the permission is granted, pause and resume make it open
                // the installer.
                if (older != null) {
                    assertEquals("package:com.gardevex.game#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end", opened);
                    shadowOf(pm).setCanRequestPackageInstalls(true);
                    host.pause().resume();
                    opened = shadowOf(host.get()).getNextStartedActivity().toUri(0);
                }
                // The installer gets the provider URI with the APK type and launch flag 0x1,
                // FLAG_GRANT_READ_URI_PERMISSION.
                assertEquals("content://com.gardevex.game.update/gardevex.apk#Intent;"
                    + "type=application/vnd.android.package-archive;launchFlags=0x1;end", opened);
                // There are exactly two requests, and the second names a patch only when an older
                // APK was offered. Either way, reading through the provider must give the release
                // bytes.
                assertEquals(older != null, UpdateServer.requests.get(1).startsWith("patch-"));
                assertEquals(2, UpdateServer.requests.size());
                try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(opened.split("#")[0]))) {
                    assertTrue(Arrays.equals(Files.readAllBytes(apk.toPath()), in.readAllBytes()));
                }
                // After the cached APK is deleted, a start for 0.1.8 must end in an error alert,
                // with progress dialogs skipped while waiting. No installer opens and no cached
                // file is left.
                if (older == null) {
                    assertTrue(cached.delete());
                    host.get().update.start("0.1.8");
                    assertEquals("Не удалось подготовить обновление. Попробуйте ещё раз.", await(() -> {
                        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                        return dialog == null || dialog instanceof ProgressDialog ? "" : shadowOf(dialog).getMessage().toString();
                    }));
                    assertEquals(null, shadowOf(host.get()).getNextStartedActivity());
                    assertFalse(cached.exists());
                }
            } finally {
                // Removes the cache so the next round starts without it.
                server.stop(0);
                cached.delete();
            }
        }
    }
}
