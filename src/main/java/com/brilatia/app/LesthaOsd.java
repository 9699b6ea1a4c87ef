/*
 * Builds a floating row of an icon, a bold title, a level bar and a value caption, kept GONE until
 * show() fills it. show() makes the row fully opaque and restarts a 2.5-second timer on a
 * main-thread Handler. When the timer fires, the row fades out over 250 ms and then turns GONE,
 * while hideNow() skips the fade.
 */
package com.brilatia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A small floating notice: an icon, a title, an optional level bar and a
 * value. It fades out 2.5 s after the last show().
 */
class LesthaOsd extends LinearLayout {

    /**
     * A main-looper handler, so the hide task runs on the UI thread whatever thread posts it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Screen density, used by px() to turn dp values into pixels.
     */
    private final float dp;
    private final LesthaBar.Icon icon;
    private final TextView title, value;
    private final Level level;

    private final Runnable hide = new Runnable() {
        public void run() {
            animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                public void run() { setVisibility(View.GONE); }
            });
        }
    };

    LesthaOsd(Context ctx) {
        super(ctx);
        dp = ctx.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(px(18), px(12), px(20), px(12));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEB070B16);
        bg.setCornerRadius(px(20));
        bg.setStroke(px(2), 0x992DD4BF);
        setBackground(bg);

        icon = new LesthaBar.Icon(ctx, "audio");
        addView(icon, new LayoutParams(px(30), px(30)));

        title = new TextView(ctx);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        LayoutParams tl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tl.leftMargin = px(12);
        addView(title, tl);

        level = new Level(ctx);
        LayoutParams ll = new LayoutParams(px(180), px(14));
        ll.leftMargin = px(14);
        addView(level, ll);

        value = new TextView(ctx);
        value.setTextColor(0xFF5EEAD4);
        value.setTextSize(17f);
        value.setTypeface(Typeface.DEFAULT_BOLD);
        value.setSingleLine(true);
        value.setMinWidth(px(52));
        value.setGravity(Gravity.END);
        LayoutParams vl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vl.leftMargin = px(12);
        addView(value, vl);

        setVisibility(GONE);
    }

    /**
     * For example, px(18) at a density of 2.0 gives 36 pixels.
     */
    private int px(float v) { return Math.round(v * dp); }

    void show(String iconName, String label, float pct, String caption) {
        icon.name = iconName;
        icon.invalidate();
        title.setText(label == null ? "" : label);
        // A negative pct hides the bar; set() still receives it and clamps it to 0.
        level.setVisibility(pct < 0 ? GONE : VISIBLE);
        level.set(pct);
        value.setText(caption == null ? "" : caption);
        // A null or empty caption collapses the value view so that it takes no space.
        value.setVisibility(caption == null || caption.length() == 0 ? GONE : VISIBLE);

        // Cancelling stops a running fade, so its end action cannot hide the row being shown
        // again.
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        bringToFront();
        ui.removeCallbacks(hide);
        // Removing the task before posting restarts the countdown instead of stacking timers.
        ui.postDelayed(hide, 2500);
    }

    void hideNow() {
        ui.removeCallbacks(hide);
        animate().cancel();
        setVisibility(GONE);
    }

    /** The level bar: a rounded track with a coloured fill. */
    private static final class Level extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float frac;

        Level(Context c) { super(c); }

        void set(float f) {
            // Values outside 0..1 draw an empty or a full bar.
            frac = Math.max(0, Math.min(1, f));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas g) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            paint.setColor(0x33FFFFFF);
            g.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
            if (frac > 0) {
                paint.setColor(0xFF2DD4BF);
                // The fill is at least h wide, so a small fraction still draws a round cap. For
                // example, w 360, h 14 and frac 0.02 give a width of 14 instead of 7.2.
                g.drawRoundRect(new RectF(0, 0, Math.max(h, w * frac), h), r, r, paint);
            }
        }
    }
}
