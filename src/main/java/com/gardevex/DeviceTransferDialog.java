/*
 * Shows one of two modal dialogs for moving an account between phones: a QR code with a live
 * countdown on the old phone, or a camera scanner on the new one. Public methods post their work
 * to the UI thread, and each show call goes through create, which first tears down any earlier
 * dialog and records the caller's visit number. Outcomes are not returned directly: each is stored
 * as one pending JSON event (kind, value, generation) that the caller fetches and clears with
 * poll. The flags scanning, busy and permissionAsked decide when the camera may start, when
 * cancelling is allowed and whether permission is requested again.
 */
package com.gardevex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;

import org.json.JSONObject;

public final class DeviceTransferDialog {
  private static final int DIALOG = AppTheme.DIALOG;
  private static final int TEXT = AppTheme.TEXT;
  private static final int ACCENT = AppTheme.ACCENT;
  private final Activity activity;
  /**
   * Runs on the main looper, so countdown ticks touch the views on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Dialog dialog;
  private BarcodeView camera;
  private TextView expiry;
  private TextView message;
  private Button retry;
  private Button cancel;
  /**
   * True only while the scanner dialog is open; the countdown loop stops as soon as it is true.
   */
  private boolean scanning = false;
  /**
   * Set once a valid transfer code is scanned; it blocks closing, recovery and camera restarts
   * until error() or a new dialog clears it.
   */
  private boolean busy = false;
  private boolean permissionAsked = false;
  private long expiresAt = 0;
  /**
   * Visit number of the current dialog, written into every event and used to end countdown loops
   * left over from an earlier dialog.
   */
  private long generation = 0;
  /**
   * Pending event as JSON; the empty string means none is pending.
   */
  private String result = "";

  public DeviceTransferDialog(Activity activity) {
    this.activity = activity;
  }

  /**
   * Converts dp to pixels, e.g. at density 2.5 dp(48) gives 120.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int size) {
    TextView output = new TextView(activity);
    output.setText(value);
    output.setTextSize(size);
    output.setTextColor(TEXT);
    output.setPadding(0, dp(8), 0, dp(8));
    return output;
  }

  private Button button(String label, Runnable action) {
    Button output = new Button(activity);
    output.setText(label);
    output.setAllCaps(false);
    output.setTextColor(ACCENT);
    output.setBackgroundColor(Color.TRANSPARENT);
    output.setMinHeight(dp(48));
    AppTheme.button(output, false);
    output.setOnClickListener(v -> action.run());
    return output;
  }

  /**
   * The first event wins: while one is pending, later ones are dropped, so a cancel after
   * "expired" is lost until poll runs. Synchronized together with poll so that reading and
   * clearing stay paired, and a failing put leaves no event.
   */
  private synchronized void emit(String kind, String value) {
    if (!result.isEmpty()) {
      return;
    }
    try {
      result = new JSONObject()
          .put("kind", kind)
          .put("value", value)
          .put("generation", generation)
          .toString();
    } catch (Exception ignored) {
    }
  }

  /**
   * Hands over the pending event or "" and clears it, so each event is delivered once.
   */
  public synchronized String poll() {
    String value = result;
    result = "";
    return value;
  }

  /**
   * Calling dismiss first keeps at most one dialog and camera alive. The returned layout always
   * has the title as child 0, which showScanner relies on.
   */
  private LinearLayout create(String title, boolean scan, long visit) {
    dismiss();
    generation = visit;
    scanning = scan;
    busy = false;
    permissionAsked = false;
    dialog = new Dialog(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), dp(16), dp(20), dp(12));
    GradientDrawable background = new GradientDrawable();
    background.setColor(DIALOG);
    background.setCornerRadius(dp(20));
    content.setBackground(background);
    content.addView(text(title, 20));
    // Back-press cancels report "cancel"; taps outside are disabled below, so they never cancel.
    dialog.setOnCancelListener(cancelledDialog -> {
      emit("cancel", "");
      dismiss();
    });
    dialog.setCanceledOnTouchOutside(false);
    dialog.setContentView(content);
    // A transparent window lets the rounded background drawn on the content show through.
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    return content;
  }

  /**
   * Width is set after show(): screen width minus 32 dp, capped at 400 dp, e.g. 1080 px at density
   * 2.5 gives min(1000, 1000) = 1000 px.
   */
  private void reveal() {
    dialog.show();
    dialog.getWindow().setLayout(
        Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(400)),
        ViewGroup.LayoutParams.WRAP_CONTENT
    );
  }

  public void showCode(String code, long until, long visit) {
    activity.runOnUiThread(() -> {
      LinearLayout content = create("Перенос на новый телефон", false, visit);
      // Absolute wall-clock time in milliseconds, compared with System.currentTimeMillis on each
      // tick.
      expiresAt = until;
      content.addView(text(
          "На новом телефоне откройте «Смена устройства» и отсканируйте этот QR.",
          14
      ));
      try {
        int size = 768;
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 4);
        BitMatrix matrix = new QRCodeWriter().encode(
            code,
            BarcodeFormat.QR_CODE,
            size,
            size,
            hints
        );
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Copies the 768×768 module matrix pixel by pixel into black and white, then the view
        // scales it into a 250 dp high box.
        for (int y = 0; y < size; y++) {
          for (int x = 0; x < size; x++) {
            bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
          }
        }
        ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Одноразовый QR-код переноса учётной записи");
        content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(250)));
      } catch (Exception ignored) {
        content.addView(text("Не удалось создать QR. Отмените и попробуйте заново.", 14));
      }
      expiry = text("", 14);
      content.addView(expiry);
      content.addView(text(
          "Сканируйте только своим новым телефоном. Не отправляйте этот QR другим людям.",
          14
      ));
      content.addView(button("Отменить перенос", () -> {
        emit("cancel", "");
        dismiss();
      }));
      reveal();
      tickExpiry(visit);
    });
  }

  /**
   * Stops once the dialog is gone, the scanner has replaced it, or the visit has changed. Example:
   * 125 400 ms left gives 125 s, shown as "2:05"; 999 ms left truncates to 0, so the expired text
   * and event come a second early and no further tick is scheduled, leaving the dialog open.
   */
  private void tickExpiry(long visit) {
    if (dialog == null || scanning || generation != visit) {
      return;
    }
    long seconds = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
    expiry.setText(seconds > 0
        ? String.format(Locale.ROOT, "QR действует ещё %d:%02d", seconds / 60, seconds % 60)
        : "Срок истёк. Закройте окно и создайте новый QR.");
    if (seconds == 0) {
      emit("expired", "");
    } else {
      handler.postDelayed(() -> tickExpiry(visit), 1000);
    }
  }

  public void showScanner(long visit) {
    activity.runOnUiThread(() -> {
      LinearLayout content = create("Смена устройства", true, visit);
      // Moves the title created by create into a row where it takes the spare width and the close
      // button sits at the right.
      View title = content.getChildAt(0);
      content.removeView(title);
      LinearLayout header = new LinearLayout(activity);
      header.setGravity(Gravity.CENTER_VERTICAL);
      header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      cancel = button("×", () -> {
        // Ignored while a scanned code is being confirmed.
        if (!busy) {
          emit("cancel", "");
          dismiss();
        }
      });
      cancel.setTextSize(26);
      cancel.setContentDescription("Закрыть");
      header.addView(cancel, new LinearLayout.LayoutParams(dp(48), dp(48)));
      content.addView(header);
      content.addView(text(
          "Наведите камеру на QR в профиле отключаемого устройства",
          14
      ));
      camera = new BarcodeView(activity);
      camera.setDecoderFactory(new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
      content.addView(camera, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(270)));
      message = text("", 14);
      content.addView(message);
      // Retry just reruns startCamera, which hides it again once the camera starts.
      retry = button("Открыть камеру", this::startCamera);
      content.addView(retry);
      View divider = new View(activity);
      divider.setBackgroundColor(Color.LTGRAY);
      LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          dp(1)
      );
      dividerLayout.topMargin = dp(12);
      content.addView(divider, dividerLayout);
      // Reports the recovery request but leaves the dialog open.
      content.addView(button("Аварийное восстановление", () -> {
        if (!busy) {
          emit("recovery-open", "");
        }
      }));
      reveal();
      startCamera();
    });
  }

  /**
   * Without permission it shows a hint and asks only once per dialog, since create resets
   * permissionAsked; the answer arrives through permissionResult.
   */
  private void startCamera() {
    if (dialog == null || !scanning || busy) {
      return;
    }
    if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      message.setText(
          "Разрешите доступ к камере для сканирования QR. " +
              "Изображения остаются на телефоне."
      );
      retry.setVisibility(View.VISIBLE);
      if (!permissionAsked) {
        permissionAsked = true;
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 9141);
      }
      return;
    }
    retry.setVisibility(View.GONE);
    message.setText("");
    try {
      camera.resume();
      // decodeSingle delivers one result, so after a rejected code the user must press retry to
      // scan again.
      camera.decodeSingle(new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {
          if (busy) {
            return;
          }
          String value = barcodeResult.getText();
          // matches() needs the whole text to be this prefix plus exactly 64 lowercase hex digits;
          // uppercase digits are rejected.
          if (value != null && value.matches("gardevex:transfer:v1:[a-f0-9]{64}")) {
            // Locks the dialog: not cancellable, close disabled, camera paused, until error() or
            // close().
            busy = true;
            dialog.setCancelable(false);
            cancel.setEnabled(false);
            camera.pause();
            message.setText("Подтверждаем перенос…");
            emit("scan", value);
          } else {
            message.setText("Это не QR-код переноса Gardevex.");
            retry.setVisibility(View.VISIBLE);
          }
        }
      });
    } catch (Exception ignored) {
      message.setText("Камера недоступна. Проверьте разрешение и повторите.");
      retry.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Re-checks permission rather than trusting the result, and does nothing unless the scanner
   * dialog is still open.
   */
  public void permissionResult() {
    activity.runOnUiThread(() -> {
      if (dialog != null && scanning) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          startCamera();
        } else {
          message.setText(
              "Доступ к камере не разрешён. Включите его в настройках приложения " +
                  "и нажмите «Открыть камеру»."
          );
          retry.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Unlocks the scanner after a failed confirmation and offers another scan; ignored when the
   * scanner is not showing.
   */
  public void error(String value) {
    activity.runOnUiThread(() -> {
      if (dialog != null && scanning) {
        busy = false;
        dialog.setCancelable(true);
        cancel.setEnabled(true);
        message.setText(value);
        retry.setVisibility(View.VISIBLE);
        retry.setText("Сканировать снова");
      }
    });
  }

  /**
   * Pauses whatever camera exists; resume only restarts it while the scanner is open and idle.
   */
  public void pause() {
    activity.runOnUiThread(() -> {
      if (camera != null) {
        camera.pause();
      }
    });
  }

  public void resume() {
    activity.runOnUiThread(() -> {
      if (dialog != null && scanning && !busy) {
        startCamera();
      }
    });
  }

  /**
   * Clears the view references so the dialog == null guards stop later callbacks, but leaves any
   * pending event for poll.
   */
  private void dismiss() {
    if (camera != null) {
      camera.pause();
      camera = null;
    }
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    scanning = false;
    expiry = null;
    message = null;
    retry = null;
    cancel = null;
  }

  /**
   * Closes without emitting an event.
   */
  public void close() {
    activity.runOnUiThread(this::dismiss);
  }
}
