/*
 * Holds the app's fixed palette as packed colour ints and applies it to plain Android widgets in
 * code. dp converts density-independent sizes to pixels. box builds a rounded shape with an
 * optional outline. field and button wrap such shapes in state lists, so focus, press and disabled
 * states change the look without XML resources.
 */
package com.gardevex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.EditText;

/** Shared colours and styling helpers for native widgets. */
public final class AppTheme {
    /**
     * Each colour is an opaque int from Color.rgb, so it can go straight to setColor, setTextColor
     * or a GradientDrawable.
     */
    public static final int GROUND = Color.rgb(247, 246, 241);
    public static final int SURFACE = Color.rgb(255, 254, 250);
    public static final int DIALOG = Color.rgb(255, 253, 247);
    public static final int TEXT = Color.rgb(46, 48, 42);
    public static final int MUTED = Color.rgb(98, 102, 92);
    public static final int ACCENT = Color.rgb(74, 73, 67);
    public static final int PRIMARY = Color.rgb(229, 223, 207);
    public static final int ON_PRIMARY = Color.rgb(53, 56, 46);
    public static final int LINE = Color.rgb(217, 216, 207);
    public static final int CONTROL = Color.rgb(142, 144, 133);
    public static final int ERROR = Color.rgb(171, 59, 43);

    /**
     * Scales by display density and rounds to the nearest pixel; at density 2.625, 12 dp gives
     * 31.5, which rounds to 32.
     */
    public static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * radius and strokeDp are in dp and converted here; a strokeDp of zero or less leaves the
     * shape without an outline, and button relies on this by passing 0.
     */
    public static GradientDrawable box(Context context, int fill, int radius, int stroke, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radius));
        if (strokeDp > 0) shape.setStroke(dp(context, strokeDp), stroke);
        return shape;
    }

    public static void field(EditText input) {
        Context context = input.getContext();
        StateListDrawable bg = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, so the focused 2 dp ACCENT
        // outline must come before the empty state array, which matches every state.
        bg.addState(new int[] { android.R.attr.state_focused }, box(context, SURFACE, 8, ACCENT, 2));
        bg.addState(new int[] { }, box(context, SURFACE, 8, CONTROL, 1));
        // Clearing the tint list keeps a theme tint from recolouring the custom background.
        input.setBackgroundTintList(null);
        input.setBackground(bg);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        input.setMinHeight(dp(context, 52));
        input.setTextSize(16);
    }

    public static void button(Button button, boolean prominent) {
        Context context = button.getContext();
        StateListDrawable bg = new StateListDrawable();
        // Order matters: disabled is checked first, then pressed, then the catch-all default. A
        // non-prominent button has a transparent fill unless it is pressed.
        bg.addState(new int[] { -android.R.attr.state_enabled }, box(context, prominent ? LINE : Color.TRANSPARENT, 24, LINE, 0));
        bg.addState(new int[] { android.R.attr.state_pressed }, box(context, Color.rgb(223, 221, 207), 24, LINE, 0));
        bg.addState(new int[] { }, box(context, prominent ? PRIMARY : Color.TRANSPARENT, 24, LINE, 0));
        button.setBackgroundTintList(null);
        button.setBackground(bg);
        // Disabled text is MUTED; otherwise prominent buttons use ON_PRIMARY over the PRIMARY fill
        // and plain ones use ACCENT.
        button.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { } },
            new int[] { MUTED, prominent ? ON_PRIMARY : ACCENT }));
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinHeight(dp(context, 48));
        button.setPadding(dp(context, 16), 0, dp(context, 16), 0);
    }
}
