package com.gardevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private GardevexActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(GardevexActivity.class).setup().get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static String await(java.util.concurrent.Callable<String> poll) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            String value = poll.call();
            if (!value.isEmpty()) return value;
            Thread.sleep(50);
        }
        return "";
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void avatarPickIsSquareJpegAndCancelIsEmpty() throws Exception {
        File file = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        activity.avatar.show();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JSONObject result = new JSONObject(await(activity.avatar::poll));
        assertEquals("image/jpeg", result.getString("type"));
        byte[] jpeg = Base64.decode(result.getString("data"), Base64.DEFAULT);
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(500, avatar.getWidth());
        assertEquals(500, avatar.getHeight());
        assertTrue(jpeg.length <= 300 * 1024);
        activity.avatar.show();
        idle();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("{}", activity.avatar.poll());
    }

    @Test
    public void biometricStatusAndAsked() throws Exception {
        JSONObject status = new JSONObject(activity.biometric.command("{\"op\":\"status\",\"profile\":\"p\"}"));
        assertEquals(false, status.getBoolean("enabled"));
        assertEquals(false, status.getBoolean("asked"));
        activity.biometric.command("{\"op\":\"asked\",\"profile\":\"p\"}");
        assertTrue(new JSONObject(activity.biometric.command("{\"op\":\"status\",\"profile\":\"p\"}")).getBoolean("asked"));
        activity.biometric.command("{\"op\":\"enroll\",\"profile\":\"p\"}");
        idle();
        // Robolectric has no AndroidKeyStore provider, so enrolment ends in an error result.
        assertTrue(new JSONObject(await(() -> activity.biometric.command("{\"op\":\"poll\"}"))).has("error"));
    }

    @Test
    public void transferShowsCodeAndReportsScan() throws Exception {
        activity.transfer.showCode("gardevex:transfer:v1:code", System.currentTimeMillis() - 1, 3);
        idle();
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ImageView.class) != null);
        assertEquals("expired", new JSONObject(activity.transfer.poll()).getString("kind"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.transfer.showScanner(4);
        idle();
        BarcodeView camera = (BarcodeView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), BarcodeView.class);
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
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
        PresenceServer server = new PresenceServer(0, "good");
        String url = "http://127.0.0.1:" + server.server.getAddress().getPort();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
            .applicationInfo.metaData.putString("com.gardevex.presence.url", url);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
        try {
            assertTrue(activity.presence("good"));
            ServiceController<PresenceService> service = Robolectric.buildService(PresenceService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            for (int i = 0; i < 100 && server.bodies.isEmpty(); i++) Thread.sleep(50);
            assertEquals("{}", server.bodies.get(0));
            service.destroy();
            assertTrue(activity.presence("bad"));
            service = Robolectric.buildService(PresenceService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(50);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        } finally {
            server.server.stop(0);
        }
    }
}
