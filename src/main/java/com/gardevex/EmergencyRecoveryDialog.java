/*
 * Shows a modal flow for emergency account transfer and hands the user's actions out as JSON
 * strings, which a caller collects with poll. show builds a form for password, email and a
 * six-digit PIN. submit and cancel tag each action with the current generation and mark the dialog
 * busy until update or error answers for that session. Once a server state carries a recovery
 * object, the form is replaced by a countdown that tick refreshes every second. show, update,
 * error and close run their work on the UI thread, and session numbers let replies meant for an
 * earlier show be ignored.
 */
package com.gardevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public final class EmergencyRecoveryDialog {
    private static final int TEXT = AppTheme.TEXT, ACCENT = AppTheme.ACCENT;
    private static final String EXPLANATION = "Если с вашим прежним устройством случилось непоправимое "
            + "и вы не можете передать аккаунт через QR-код, продолжить играть на новом "
            + "устройстве можно с помощью аварийного переноса. Вам потребуется PIN-код из письма. "
            + "Для безопасности перенос займёт 24 часа.";
    private final Activity activity; private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog; private LinearLayout body;
    private EditText password, email, pin;
    private TextView message, timer; private Button request, launch, close;
    /**
     * generation holds the session id passed to show, and replies or ticks for any other id are
     * ignored. deadline is an elapsedRealtime instant, so wall-clock changes on the device do not
     * move the countdown.
     */
    private long generation, deadline;
    /**
     * result holds at most one pending message for poll, and empty means nothing is waiting.
     * challenge is the server's challengeId: it stays empty until a code is requested and gates
     * the PIN field and the launch button.
     */
    private String result = "", challenge = "";
    /**
     * busy blocks input, closing and resubmits while an action awaits an answer. editing makes the
     * credential watcher skip clears done by code.
     */
    private boolean busy, editing;

    public EmergencyRecoveryDialog(Activity activity) { this.activity = activity; }
    /**
     * Rounds value times density, so 48 at density 2.75 gives 132 pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(TEXT); view.setPadding(0, dp(8), 0, dp(8)); return view; }
    private Button button(String value, Runnable action) { Button button = new Button(activity); button.setText(value); button.setAllCaps(false); button.setTextColor(ACCENT); button.setBackgroundColor(Color.TRANSPARENT); button.setMinHeight(dp(48)); AppTheme.button(button, false); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Keeps only the first message until poll takes it, so a second emit before poll is dropped.
     * The generation lets the receiver match the message to its session.
     */
    private synchronized void emit(String kind, String value) { if (!result.isEmpty()) return; try { result = new JSONObject().put("kind", kind).put("value", value).put("generation", generation).toString(); } catch (Exception ignored) {} }
    /**
     * Returns and clears the pending message, or returns an empty string when nothing is waiting.
     * It shares the lock with emit, so each message is handed out once.
     */
    public synchronized String poll() { String value = result; result = ""; return value; }

    /**
     * The close button acts only while not busy, and it emits recovery-close before tearing the
     * dialog down.
     */
    private void header(String title) { LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(text(title, 20), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); close = button("×", () -> { if (!busy) { emit("recovery-close", ""); dismiss(); } }); close.setTextSize(26); close.setContentDescription("Закрыть"); row.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48))); body.addView(row); }
    private EditText field(String hint, int flags) { body.addView(text(hint, 14)); EditText input = new EditText(dialog.getContext()); input.setTextColor(TEXT); input.setHintTextColor(AppTheme.MUTED); input.setSingleLine(true); input.setTextSize(16); input.setInputType(flags); AppTheme.field(input); input.setMinHeight(dp(48)); body.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return input; }
    /**
     * Safe at any stage. Once the countdown replaces the form, request is null and only
     * cancelability and the close button are updated. Request needs both credentials filled, and
     * launch needs a challenge and exactly six PIN characters.
     */
    private void enable() { if (dialog != null) dialog.setCancelable(!busy); if (close != null) close.setEnabled(!busy); if (request == null) return; password.setEnabled(!busy); email.setEnabled(!busy); request.setEnabled(!busy && password.length() > 0 && email.length() > 0); pin.setEnabled(!busy && !challenge.isEmpty()); launch.setEnabled(!busy && !challenge.isEmpty() && pin.length() == 6); }
    /**
     * A request sends the password and email, and a start sends the stored challengeId and PIN.
     * busy is set before emit, so a double tap cannot send twice, and it stays set until updateUi
     * or error clears it.
     */
    private void submit(String operation) { if (busy) return; try { JSONObject value = new JSONObject().put("op", operation); if (operation.equals("request")) value.put("password", password.getText().toString()).put("email", email.getText().toString()); else if (operation.equals("start")) value.put("challengeId", challenge).put("pin", pin.getText().toString()); busy = true; enable(); message.setText("Подождите…"); emit("recovery", value.toString()); } catch (Exception ignored) {} }

    public void show(String json, long session) {
        activity.runOnUiThread(() -> {
            // Any earlier dialog is torn down first, so a new session starts on the form with no
            // challenge.
            dismiss(); generation = session; busy = false; challenge = ""; dialog = new Dialog(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert));
            // Back-press cancel works only when not busy, like the close button.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(false); dialog.setOnCancelListener(ignored -> { if (!busy) { emit("recovery-close", ""); dismiss(); } });
            body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(16), dp(20), dp(12)); GradientDrawable background = new GradientDrawable(); background.setColor(AppTheme.DIALOG); background.setCornerRadius(dp(20)); body.setBackground(background);
            header("Аварийное восстановление");
            body.addView(text(EXPLANATION, 14));
            password = field("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); email = field("Почта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); request = button("Запросить код", () -> submit("request")); body.addView(request);
            // The length filter caps the PIN at six characters, the count enable requires before
            // launch can be pressed.
            pin = field("PIN-код", InputType.TYPE_CLASS_NUMBER); pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); launch = button("Запустить перенос", () -> submit("start")); body.addView(launch);
            message = text("", 14); body.addView(message);
            // Editing the credentials invalidates any code already requested
            TextWatcher changed = new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a) {} public void onTextChanged(CharSequence s, int i, int b, int c) {} public void afterTextChanged(Editable s) { if (editing) return; challenge = ""; editing = true; pin.setText(""); editing = false; message.setText(""); enable(); } };
            password.addTextChangedListener(changed); email.addTextChangedListener(changed);
            // PIN edits only re-evaluate the buttons and do not reset the challenge.
            pin.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a) {} public void onTextChanged(CharSequence s, int i, int b, int c) {} public void afterTextChanged(Editable s) { enable(); } });
            // Width is the smaller of screen width minus 32dp and 420dp. For example, a 720px
            // screen at density 2 gives min(656, 840) = 656px. The initial json is applied last,
            // so a session already in recovery opens straight on the countdown.
            enable(); ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(body); dialog.setContentView(scroll); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.show(); dialog.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(420)), LinearLayout.LayoutParams.WRAP_CONTENT); updateUi(json, session);
        });
    }
    public void update(String json, long session) { activity.runOnUiThread(() -> updateUi(json, session)); }
    private void updateUi(String json, long session) {
        // Replies for an older session, or arriving after dismissal, are dropped, and any reply
        // that parses clears busy.
        if (dialog == null || generation != session) return; try { JSONObject value = new JSONObject(json); busy = false; JSONObject recovery = value.optJSONObject("recovery");
            // Remaining time is endsAt minus serverNow, added to local elapsedRealtime so the
            // device and server clocks never need to agree; 86,400,000 ms left shows 24:00:00. The
            // view is built only while timer is null, and later updates just move the deadline.
            // The source role must re-enter its password to cancel, while the other side confirms
            // and sends an empty password.
            if (recovery != null) { boolean source = recovery.optString("role").equals("source"); deadline = SystemClock.elapsedRealtime() + Math.max(0, recovery.getLong("endsAt") - value.getLong("serverNow")); if (timer == null) { clearInputs(); body.removeAllViews(); header(source ? "Аварийный перенос" : "Аварийное восстановление"); body.addView(text(source ? "Аккаунт переносится на другое устройство" : EXPLANATION, 14)); timer = text("", 38); timer.setGravity(Gravity.CENTER); timer.setTypeface(Typeface.MONOSPACE); timer.setPadding(0, dp(28), 0, dp(28)); body.addView(timer); body.addView(button(source ? "Отменить перенос" : "Отмена переноса", () -> { if (busy) return; if (source) askPassword(); else new AlertDialog.Builder(dialog.getContext()).setMessage("Прервать перенос?").setNegativeButton("Нет", null).setPositiveButton("Да", (ignored, w) -> cancel("")).show(); })); message = text("", 14); body.addView(message); tick(session); } message.setText(""); enable(); }
            else if (value.optString("step").equals("code")) { challenge = value.getString("challengeId"); message.setText("Код отправлен на почту. Он действует 10 минут."); enable(); }
        } catch (Exception ignored) { message.setText("Не удалось обновить состояние. Повторите запрос."); }
    }
    /**
     * busy is set before emitting, so the countdown's cancel button ignores further taps until a
     * reply arrives.
     */
    private void cancel(String password) { try { busy = true; enable(); emit("recovery", new JSONObject().put("op", "cancel").put("password", password).toString()); } catch (Exception ignored) {} }
    /**
     * The positive listener is attached in onShow in place of the default, so an empty password
     * keeps the prompt open instead of dismissing it. The field is blanked whenever the prompt
     * closes.
     */
    private void askPassword() { EditText input = new EditText(dialog.getContext()); input.setTextColor(TEXT); input.setHintTextColor(AppTheme.MUTED); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); AppTheme.field(input); AlertDialog ask = new AlertDialog.Builder(dialog.getContext()).setTitle("Текущий пароль").setView(input).setNegativeButton("Отмена", null).setPositiveButton("Отменить перенос", null).create(); ask.setOnShowListener(ignored -> ask.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { if (input.length() == 0) return; cancel(input.getText().toString()); input.setText(""); ask.dismiss(); })); ask.setOnDismissListener(ignored -> input.setText("")); ask.show(); }
    /**
     * Rounds up to whole seconds: 1,500 ms left gives (1500+999)/1000 = 2, shown as 00:00:02, and
     * past the deadline it shows 00:00:00. It reschedules itself every second and stops once the
     * dialog is gone, the timer is cleared or a new session begins.
     */
    private void tick(long session) { if (dialog == null || timer == null || generation != session) return; long seconds = Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000); timer.setText(String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)); handler.postDelayed(() -> tick(session), 1000); }
    /**
     * Clears busy and shows the text so the user can retry; it does nothing when no dialog is
     * open.
     */
    public void error(String value) { activity.runOnUiThread(() -> { if (dialog != null) { busy = false; message.setText(value); enable(); } }); }
    /**
     * editing keeps the credential watcher from reacting to these clears. Nulling the fields and
     * buttons makes enable skip the form controls from then on.
     */
    private void clearInputs() { editing = true; if (password != null) password.setText(""); if (email != null) email.setText(""); if (pin != null) pin.setText(""); editing = false; password = email = pin = null; request = launch = null; challenge = ""; }
    /**
     * Nulling timer makes a later recovery state rebuild the countdown and stops any pending tick.
     */
    private void dismiss() { clearInputs(); if (dialog != null) { dialog.dismiss(); dialog = null; } timer = null; close = null; }
    /**
     * Unlike the close button, this does not emit recovery-close.
     */
    public void close() { activity.runOnUiThread(this::dismiss); }
}
