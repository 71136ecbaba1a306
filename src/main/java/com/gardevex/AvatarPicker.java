/*
 * Picks an image through the system document picker, then on a background thread decodes it
 * downsampled and rights it from its EXIF orientation. It then centre-crops the image to a square
 * of at most 600 px and compresses it to a JPEG of at most 300 KiB. show must run first; the host
 * activity forwards its activity result to accept, and a caller repeatedly calls poll to collect
 * the outcome. The outcome is a JSON string: type and Base64 data on success, an error message on
 * failure, or an empty object when the pick was cancelled.
 */
package com.gardevex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Lets the user pick an image, applies its EXIF orientation and returns a
 * square-cropped JPEG as Base64 in a JSON result.
 */
public final class AvatarPicker {
    /**
     * accept matches this request code and ignores results for any other code.
     */
    public static final int REQUEST = 7131;
    private static final int SIDE = 600;
    private static final int LIMIT = 300 * 1024;

    private final Activity activity;
    /**
     * Atomic because the worker thread writes it and poll reads and clears it from another thread
     * in one step; an empty string means no outcome yet.
     */
    private final AtomicReference<String> result = new AtomicReference<>("");

    public AvatarPicker(Activity activity) { this.activity = activity; }

    public void show() {
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(intent, REQUEST);
            } catch (Exception e) {
                error("Не удалось открыть галерею.");
            }
        });
    }

    /**
     * Returns the pending outcome once and clears it, so a second call returns an empty string
     * until a new outcome arrives.
     */
    public String poll() {
        return result.getAndSet("");
    }

    private void error(String message) {
        try { result.set(new JSONObject().put("error", message).toString()); } catch (Exception ignored) {}
    }

    public void accept(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return;
        // A cancelled pick, or one without a Uri, yields an empty JSON object, so the poller can
        // tell a cancellation apart from no result yet.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            result.set("{}");
            return;
        }
        Uri uri = data.getData();
        new Thread(() -> {
            Bitmap bitmap = null;
            Bitmap square = null;
            try {
                // This first pass reads only the dimensions and allocates no pixels; a stream that
                // is not a decodable image leaves them below 1, which fails.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new Exception();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side fits in 1200 px. For 4000x3000 it
                // tries 1 (4000), then 2 (2000), then 4 (1000) and stops, decoding about 1000x750.
                // A fresh stream is opened because the first one was consumed.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1200)
                    options.inSampleSize *= 2;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null) throw new Exception();
                // A third stream is read only for the EXIF tag; the matrix undoes the stored
                // orientation, and transpose and transverse are built as a mirror followed by a
                // rotation.
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    int turn = new ExifInterface(input)
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Matrix matrix = new Matrix();
                    if (turn == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                    if (turn == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                    if (turn == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                    if (turn == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
                    if (turn == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
                    if (turn == ExifInterface.ORIENTATION_TRANSPOSE)
                        { matrix.postScale(-1, 1); matrix.postRotate(270); }
                    if (turn == ExifInterface.ORIENTATION_TRANSVERSE)
                        { matrix.postScale(-1, 1); matrix.postRotate(90); }
                    if (!matrix.isIdentity()) {
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        // createBitmap can return the source itself, so the original is recycled
                        // only when a new bitmap was made.
                        if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated; }
                    }
                } catch (Exception ignored) {
                    // Orientation is best effort; the decoded image is used as is.
                }
                // Takes the centred square of the shorter side and scales it to at most 600 px; a
                // 750x1000 image gives crop 750, side 600, left 0 and top 125.
                int crop = Math.min(bitmap.getWidth(), bitmap.getHeight());
                int side = Math.min(SIDE, crop);
                int left = (bitmap.getWidth() - crop) / 2;
                int top = (bitmap.getHeight() - crop) / 2;
                square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                new Canvas(square).drawBitmap(bitmap,
                    new Rect(left, top, left + crop, top + crop),
                    new Rect(0, 0, side, side), new Paint(Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int quality = 90;
                // Lowers quality by 10 while the JPEG exceeds the limit. It tries 90, 80 and so on
                // down to 30, and if even 30 is too large the check below fails with an error.
                do {
                    bytes.reset();
                    square.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
                    quality -= 10;
                } while (bytes.size() > LIMIT && quality >= 30);
                if (bytes.size() > LIMIT) throw new Exception();
                result.set(new JSONObject()
                    .put("type", "image/jpeg")
                    .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                    .toString());
            } catch (Exception e) {
                error("Не удалось прочитать картинку. Выберите другую.");
            } finally {
                // Both bitmaps are released on every path; the pre-rotation bitmap was already
                // recycled when it was replaced, so bitmap here is the one still held.
                if (bitmap != null) bitmap.recycle();
                if (square != null) square.recycle();
            }
        }, "gardevex-avatar").start();
    }
}
