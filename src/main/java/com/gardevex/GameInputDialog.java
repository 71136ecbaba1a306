/*
 * Builds one modal text-entry dialog at a time and can be driven from any thread. show builds the
 * views on the UI thread, and send checks the entry and hands it to an InputFormState. The host
 * then collects the outcome as JSON through poll, and reports progress or server errors back
 * through update. The state object keeps the id, busy flag and pending result under its own lock.
 * This class keeps the view references, which stay valid only until dismiss nulls them. Calls for
 * an id other than the open one are ignored, so a stale update cannot touch a newer dialog.
 */
package com.gardevex;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class GameInputDialog {
	private static final int DIALOG = AppTheme.DIALOG;
	private static final int TEXT = AppTheme.TEXT;
	private static final int ACCENT = AppTheme.ACCENT;
	private final Activity activity;
	private Dialog dialog;
	private EditText input;
	private EditText repeat;
	private ImageButton eye;
	private Button submit;
	private Button cancel;
	private Button close;
	private Button all;
	private TextView error;
	/**
	 * True while the eye toggle shows the password in clear; it also hides the repeat field and
	 * makes send skip the match check.
	 */
	private boolean passwordVisible;
	/**
	 * Busy flag and error text last applied by update, kept so that repeated identical updates can
	 * return early without redrawing or clearing the field.
	 */
	private boolean displayedBusy;
	private String displayedError = "";
	private final InputFormState state = new InputFormState();
	/**
	 * Written on the UI thread by send and read by poll, which may run on another thread, hence
	 * volatile; dismiss clears them so a closed dialog keeps no copy of the repeated password.
	 */
	private volatile String submittedRepeat = "";
	private volatile boolean submittedRevealed = false;
	/**
	 * Set for dialogue: and access: fields; a locked dialog gets no cancel button, cannot be
	 * dismissed with back, and its state ignores cancel and forgot-password.
	 */
	private boolean locked;
	/**
	 * Upper bound taken from a quantity:N field type; 0 means the field is not a quantity entry.
	 */
	private int maximumQuantity;
	/**
	 * Id of the dialog currently built, checked by the posted keyboard request and by update.
	 */
	private long activeId;

	public GameInputDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Replaces any open dialog with a new one for id; a title with a newline shows its second part
	 * as a muted hint under the first line.
	 */
	public void show(final long id, final String title, final String fieldName, final String actionLabel) {
		activity.runOnUiThread(() -> {
			// The previous dialog is dismissed first so its views and typed text are released
			// before the fields are reassigned.
			dismiss();
			locked = InputFormState.isLockedField(fieldName);
			String field = InputFormState.fieldType(fieldName);
			passwordVisible = false;
			submittedRepeat = "";
			submittedRevealed = false;
			maximumQuantity = 0;
			// For example the field type quantity:12 sets maximumQuantity to 12; an unparsable
			// suffix leaves 0, and the field then falls through to plain text input.
			if (field.startsWith("quantity:")) {
				try {
					maximumQuantity = Integer.parseInt(field.substring(9));
				} catch (NumberFormatException ignored) {
				}
			}
			activeId = id;
			state.open(id, locked);
			displayedBusy = false;
			displayedError = "";
			dialog = new Dialog(new ContextThemeWrapper(activity,
					android.R.style.Theme_Material_Light_Dialog_Alert));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LinearLayout content = new LinearLayout(dialog.getContext());
			content.setOrientation(LinearLayout.VERTICAL);
			// Only a drop or delete action with a quantity gets the compact header with a close
			// button; every other dialog gets a plain title row.
			boolean itemQuantity = maximumQuantity > 0 &&
					(actionLabel.equals("Выбросить") || actionLabel.equals("Удалить"));
			// space scales by two thirds, so at density 3 a value of 24 gives 48 px and 16 gives
			// 32 px.
			content.setPadding(space(24), space(itemQuantity ? 16 : 24), space(24), space(16));
			TextView titleView = new TextView(dialog.getContext());
			String[] lines = title.split("\n", 2);
			titleView.setText(lines[0]);
			titleView.setTextSize(compactText(22));
			titleView.setTextColor(TEXT);
			LinearLayout panel = new LinearLayout(dialog.getContext());
			panel.setOrientation(LinearLayout.VERTICAL);
			if (itemQuantity) {
				LinearLayout header = new LinearLayout(dialog.getContext());
				header.setGravity(Gravity.CENTER_VERTICAL);
				header.setPadding(space(24), 0, space(8), 0);
				GradientDrawable headerBackground = background(AppTheme.PRIMARY, 28);
				float r = space(28);
				// Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
				// corners are rounded and the header sits flush on the card below.
				headerBackground.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
				header.setBackground(headerBackground);
				titleView.setTypeface(null, Typeface.BOLD);
				header.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				close = new Button(dialog.getContext());
				close.setText("×");
				close.setContentDescription("Закрыть");
				close.setTextSize(24);
				AppTheme.button(close, false);
				close.setPadding(0, 0, 0, 0);
				// cancel is assigned further down in this same block before the dialog is shown,
				// so it exists by the time a click arrives.
				close.setOnClickListener(view -> cancel.performClick());
				header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
				panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				content.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			if (lines.length > 1) {
				TextView hint = new TextView(dialog.getContext());
				hint.setText(lines[1]);
				hint.setTextColor(AppTheme.MUTED);
				hint.setTextSize(14);
				hint.setPadding(0, dp(8), 0, dp(8));
				content.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			input = new EditText(dialog.getContext());
			input.setSingleLine(true);
			input.setTextSize(compactText(18));
			input.setTextColor(TEXT);
			input.setHintTextColor(AppTheme.MUTED);
			// Password types are tested first, so password-new and password-current get masked
			// input; a quantity field gets digits only even though its type string is not pin.
			input.setInputType(field.equals("password") || field.startsWith("password-")
					? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
					: field.equals("email") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					: field.equals("pin") || maximumQuantity > 0 ? InputType.TYPE_CLASS_NUMBER
					: field.equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
							| InputType.TYPE_NUMBER_FLAG_DECIMAL
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setHint(field.equals("password-current") ? "Текущий пароль"
					: field.equals("password-new") ? "Новый пароль"
					: field.equals("password") ? "Пароль"
					: field.equals("email") ? "Почта"
					: maximumQuantity > 0 ? "Количество"
					: field.equals("pin") ? "PIN-код"
					: field.equals("username") ? "Имя"
					: "Введите текст");
			AppTheme.field(input);
			input.setMinHeight(dp(56));
			if (maximumQuantity > 0) {
				input.setText("1");
				input.selectAll();
			}
			input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			inputParams.topMargin = dp(6);
			TextView fieldLabel = new TextView(dialog.getContext());
			// The label reuses the hint chosen above, so the two always name the same field.
			fieldLabel.setText(input.getHint());
			fieldLabel.setTextColor(AppTheme.TEXT);
			fieldLabel.setTextSize(13);
			fieldLabel.setPadding(0, dp(12), 0, 0);
			if (!itemQuantity) {
				content.addView(fieldLabel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// A repeat entry and a visibility toggle appear only when a password is being set: a
			// new password, or a password in a locked or access: field.
			boolean passwordSetup = field.equals("password-new") ||
					(field.equals("password") && (locked || fieldName.startsWith("access:")));
			FrameLayout passwordInputWrapper = new FrameLayout(dialog.getContext());
			passwordInputWrapper.addView(input, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			content.addView(passwordInputWrapper, inputParams);
			if (passwordSetup) {
				eye = new ImageButton(dialog.getContext());
				eye.setImageDrawable(new VisibilityIcon(false, dp(24)));
				eye.setScaleType(ImageView.ScaleType.CENTER);
				eye.setBackgroundColor(Color.TRANSPARENT);
				eye.setContentDescription("Показать пароль");
				// The wider right padding keeps typed text clear of the 48 dp eye button laid over
				// the end of the same frame.
				input.setPadding(input.getPaddingLeft(), input.getPaddingTop(), dp(52), input.getPaddingBottom());
				repeat = new EditText(dialog.getContext());
				repeat.setSingleLine(true);
				repeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				repeat.setHint("Повторите пароль");
				repeat.setTextColor(TEXT);
				repeat.setMinHeight(dp(56));
				AppTheme.field(repeat);
				eye.setOnClickListener(view -> {
					passwordVisible = !passwordVisible;
					// Changing the input type moves the cursor, so the selection is put back at
					// the end; the repeat field hides while the password is shown, because send
					// then skips the match check.
					input.setInputType((passwordVisible
							? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							: InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
					input.setSelection(input.length());
					repeat.setVisibility(passwordVisible ? View.GONE : View.VISIBLE);
					eye.setImageDrawable(new VisibilityIcon(passwordVisible, dp(24)));
					eye.setContentDescription(passwordVisible ? "Скрыть пароль" : "Показать пароль");
				});
				passwordInputWrapper.addView(eye, new FrameLayout.LayoutParams(dp(48), dp(56),
						Gravity.CENTER_VERTICAL | Gravity.END));
				content.addView(repeat, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			if (maximumQuantity > 0) {
				all = new Button(dialog.getContext());
				all.setText("Все");
				all.setAllCaps(false);
				all.setTextSize(compactText(16));
				all.setTextColor(ACCENT);
				all.setBackground(background(Color.TRANSPARENT, 24));
				all.setMinimumHeight(dp(48));
				all.setOnClickListener(view -> {
					// Fills in the full maximum and puts the cursor after it.
					input.setText(Integer.toString(maximumQuantity));
					input.setSelection(input.length());
				});
				LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
				allParams.gravity = Gravity.END;
				if (itemQuantity) {
					LinearLayout row = new LinearLayout(dialog.getContext());
					row.setGravity(Gravity.CENTER_VERTICAL);
					TextView available = new TextView(dialog.getContext());
					available.setText("из: " + maximumQuantity);
					available.setTextColor(AppTheme.MUTED);
					available.setTextSize(compactText(16));
					row.addView(available, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					row.addView(all, allParams);
					content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					content.addView(all, allParams);
				}
			}
			// The forgot-password link is offered only on an unlocked sign-in password dialog.
			if (!locked && field.equals("password") && actionLabel.equals("Войти")) {
				Button forgot = new Button(dialog.getContext());
				forgot.setText("Забыл пароль");
				forgot.setAllCaps(false);
				forgot.setTextColor(ACCENT);
				forgot.setBackground(background(Color.TRANSPARENT, 12));
				forgot.setMinHeight(dp(48));
				forgot.setOnClickListener(view -> {
					// forgotPassword records a result only while the form is open, unlocked and
					// not busy; only then is the dialog dismissed.
					if (state.forgotPassword(id)) dismiss();
				});
				content.addView(forgot, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
			}

			error = new TextView(dialog.getContext());
			error.setTextSize(compactText(14));
			error.setTextColor(AppTheme.ERROR);
			error.setVisibility(View.GONE);
			content.addView(error, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout buttons = new LinearLayout(dialog.getContext());
			buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			cancel = new Button(dialog.getContext());
			cancel.setText("Отмена");
			cancel.setAllCaps(false);
			cancel.setTextSize(compactText(16));
			cancel.setTextColor(ACCENT);
			cancel.setBackground(background(Color.TRANSPARENT, 24));
			cancel.setMinimumHeight(dp(48));
			cancel.setOnClickListener(view -> {
				state.cancel(id);
				dismiss();
			});
			submit = new Button(dialog.getContext());
			submit.setText(actionLabel);
			submit.setAllCaps(false);
			submit.setTextSize(compactText(16));
			submit.setTextColor(Color.WHITE);
			submit.setBackground(background(ACCENT, 24));
			submit.setMinimumHeight(dp(48));
			submit.setPadding(space(20), 0, space(20), 0);
			AppTheme.button(submit, true);
			AppTheme.button(cancel, false);
			// The button and the keyboard Done action both call send, so they go through the same
			// checks.
			submit.setOnClickListener(view -> send(id));
			input.setOnEditorActionListener((view, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					send(id);
					return true;
				}
				return false;
			});
			// A locked dialog shows only the submit button.
			if (!locked) {
				buttons.addView(cancel, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
			}
			LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
			submitParams.leftMargin = space(8);
			buttons.addView(submit, submitParams);
			LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonsParams.topMargin = space(24);
			content.addView(buttons, buttonsParams);

			ScrollView scrollView = new ScrollView(dialog.getContext());
			scrollView.setFillViewport(false);
			scrollView.setBackground(background(DIALOG, 28));
			panel.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			scrollView.addView(panel);
			dialog.setContentView(scrollView);
			dialog.setCanceledOnTouchOutside(false);
			// Back cancels only unlocked dialogs; taps outside never do.
			dialog.setCancelable(!locked);
			dialog.setOnCancelListener(currentDialog -> {
				state.cancel(id);
				dismiss();
			});
			Window window = dialog.getWindow();
			window.setBackgroundDrawableResource(android.R.color.transparent);
			// The keyboard opens with the dialog, and the window resizes so the buttons stay above
			// it.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.show();
			// The width is set after show, once the window exists: screen width less 48 dp, capped
			// at 360 dp. At density 2 and 1080 px that gives min(984, 720) = 720 px.
			window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(48), dp(360)),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			input.requestFocus();
			// The keyboard request is posted so it runs after layout; the null and id check skips
			// it if another show or dismiss ran in between.
			input.post(() -> {
				if (dialog != null && activeId == id) {
					((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
							.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		});
	}

	/**
	 * Checks the entry locally, and if the state accepts the value, freezes the controls until
	 * update reports the result. Check failures only show the error line and leave the state
	 * untouched, so the user can try again.
	 */
	private void send(long id) {
		if (input == null) return;
		if (maximumQuantity > 0) {
			int number = 0;
			try {
				// Empty or non-numeric text leaves 0, which fails the range check; with a maximum
				// of 5, the entries 0, 6 or abc all show the error.
				number = Integer.parseInt(input.getText().toString().trim());
			} catch (NumberFormatException ignored) {
			}
			if (number < 1 || number > maximumQuantity) {
				error.setText("Укажите целое количество от 1 до " + maximumQuantity + ".");
				error.setVisibility(View.VISIBLE);
				return;
			}
		}
		// repeat exists only on password-setup dialogs, so only those get the length and match
		// check.
		if (repeat != null) {
			String validation = InputFormState.passwordError(input.getText().toString(),
					repeat.getText().toString(), passwordVisible);
			if (!validation.isEmpty()) {
				error.setText(validation);
				error.setVisibility(View.VISIBLE);
				return;
			}
		}
		error.setVisibility(View.GONE);
		// Stored before submit so that poll can report them together with the value.
		submittedRepeat = repeat == null ? "" : repeat.getText().toString();
		submittedRevealed = passwordVisible;
		// submit refuses when the form is closed, already busy or belongs to another id, so a
		// double tap sends only once.
		if (!state.submit(id, input.getText().toString())) return;
		displayedBusy = true;
		dialog.setCancelable(false);
		submit.setEnabled(false);
		input.setEnabled(false);
		cancel.setEnabled(false);
		if (close != null) close.setEnabled(false);
		if (all != null) all.setEnabled(false);
		if (eye != null) eye.setEnabled(false);
		if (repeat != null) repeat.setEnabled(false);
	}

	/**
	 * Never blocks: returns an empty string when nothing is pending, otherwise a JSON object with
	 * id, cancelled, forgotPassword, value, repeat and revealed. Each result is returned once
	 * because the state clears it.
	 */
	public String poll() {
		InputFormState.Result result = state.poll();
		if (result == null) return "";
		try {
			return new JSONObject().put("id", result.id).put("cancelled", result.cancelled)
					.put("forgotPassword", result.forgotPassword)
					.put("value", result.value).put("repeat", submittedRepeat)
					.put("revealed", submittedRevealed).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Applies the host's progress for id: isBusy keeps the controls disabled, and a non-empty text
	 * is shown as the error line.
	 */
	public void update(long id, String text, boolean isBusy) {
		activity.runOnUiThread(() -> {
			if (dialog == null || activeId != id) return;
			// Identical repeated updates stop here, which also keeps a masked password from being
			// cleared again on each repeat.
			if (displayedBusy == isBusy && displayedError.equals(text)) return;
			// The controls are re-enabled only if state.ready succeeds. That happens only after
			// the pending submission has been polled, and it also clears the state's busy flag so
			// a new submit is accepted.
			if (!isBusy && !state.ready(id)) return;
			displayedBusy = isBusy;
			displayedError = text;
			error.setText(text);
			error.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
			dialog.setCancelable(!isBusy && !locked);
			submit.setEnabled(!isBusy);
			input.setEnabled(!isBusy);
			cancel.setEnabled(!isBusy);
			if (close != null) close.setEnabled(!isBusy);
			if (all != null) all.setEnabled(!isBusy);
			if (eye != null) eye.setEnabled(!isBusy);
			if (repeat != null) repeat.setEnabled(!isBusy);
			// Only masked password input is cleared once the work ends; a password shown in clear
			// or any other entry keeps its text for correction.
			if (!isBusy && input.getInputType() == (InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD)) input.setText("");
		});
	}

	/**
	 * Clears typed text before dropping the views, then nulls every view reference; that null
	 * dialog is how update and the posted keyboard request detect that nothing is open. Each step
	 * checks for null, so it also runs when no dialog exists.
	 */
	private void dismiss() {
		if (input != null) input.setText("");
		if (repeat != null) repeat.setText("");
		submittedRepeat = "";
		submittedRevealed = false;
		if (dialog != null) dialog.dismiss();
		dialog = null;
		input = null;
		repeat = null;
		eye = null;
		submit = null;
		cancel = null;
		close = null;
		all = null;
		error = null;
	}

	/**
	 * Closes the state first, discarding any pending result, then removes the views on the UI
	 * thread.
	 */
	public void close() {
		state.close();
		activity.runOnUiThread(this::dismiss);
	}


	/**
	 * Eye icon drawn on a 24-unit grid scaled to its bounds: an open eye with a pupil when
	 * visible, otherwise a closed lid with three lashes. The 1.6 stroke width is in grid units, so
	 * it scales as well.
	 */
	private static final class VisibilityIcon extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final boolean visible; private final int pixels;
		VisibilityIcon(boolean visible, int pixels) {
			this.visible = visible; this.pixels = pixels;
			paint.setColor(Color.rgb(0x5D, 0x6C, 0x78)); paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.6f); paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}
		@Override public void draw(Canvas canvas) {
			canvas.save(); canvas.translate(getBounds().left, getBounds().top);
			canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
			Path path = new Path();
			if (visible) {
				path.moveTo(3, 12); path.quadTo(12, 3, 21, 12); path.quadTo(12, 21, 3, 12);
				canvas.drawPath(path, paint); canvas.drawCircle(12, 12, 2.8f, paint);
			} else {
				path.moveTo(3, 9); path.quadTo(12, 19, 21, 9); canvas.drawPath(path, paint);
				canvas.drawLine(6, 12, 4, 15, paint); canvas.drawLine(12, 14, 12, 17, paint);
				canvas.drawLine(18, 12, 20, 15, paint);
			}
			canvas.restore();
		}
		@Override public int getIntrinsicWidth() { return pixels; }
		@Override public int getIntrinsicHeight() { return pixels; }
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
		@Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}

	/**
	 * Shrinks text sizes by 15 percent but never below 14; for example 22 becomes 18.7 and 16
	 * becomes 14.
	 */
	private float compactText(float size) { return Math.max(14, size * 0.85f); }
	private int space(float dp) { return dp(dp * 0.6666667f); }
	/**
	 * Converts density-independent units to whole pixels, rounding to nearest.
	 */
	private int dp(float value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * The corner radius goes through space, so 28 becomes about 18.7 dp.
	 */
	private GradientDrawable background(int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(space(radius));
		return drawable;
	}
}
