/*
 * Builds the settings overlay as a vertical layout: a title with a close button on top, then a
 * scrollable list of rows. The rows are created once in the constructor and stored by action key
 * in insertion order. The close button and every row forward only an action string to the single
 * listener set through setListener, so the panel never changes any setting itself. The caller
 * pushes displayed values in with setValue and collapses rows with showRow. first and focusFirst
 * walk the rows in the order they were added, which is also their on-screen order, to find where
 * D-pad focus should land.
 */
package com.brilatia.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings panel shown over the video: a header with a close button, then a
 * scrolling list of rows. Every row is an icon, the feature's name, and its current
 * value on the right (Mode image / contain, Piste audio / 2, Vitesse / 1x...).
 */
class LesthaPanel extends LinearLayout {

  /**
   * Display density, used by px and round to turn dp into pixels. It must be set before any row is
   * built, because the constructor calls add.
   */
  private final float dp;
  /**
   * Rows keyed by action string. LinkedHashMap keeps insertion order, so iterating it matches the
   * vertical order of the list. A second add with the same key replaces the map entry, but the
   * earlier row stays in the list.
   */
  private final Map<String, Row> rows = new LinkedHashMap<>();
  private final LinearLayout list;
  /**
   * May be null; every click handler checks it, so clicks that arrive before setListener are
   * dropped.
   */
  private LesthaBar.Listener listener;

  LesthaPanel(Context ctx) {
    super(ctx);
    dp = ctx.getResources().getDisplayMetrics().density;
    setOrientation(VERTICAL);
    setPadding(px(18), px(14), px(18), px(14));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xF5070B16);
    bg.setCornerRadius(px(22));
    bg.setStroke(px(2), 0x802DD4BF);
    setBackground(bg);
    setClickable(true); // a touch on the panel itself must not reach the screen below

    LinearLayout head = new LinearLayout(ctx);
    head.setOrientation(HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = new TextView(ctx);
    title.setText("Réglages");
    title.setTextColor(Color.WHITE);
    title.setTextSize(18);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    // A focusable, clickable close button, so the panel can be put away by touch or D-pad.
    LesthaBar.Icon close = new LesthaBar.Icon(ctx, "close");
    close.setFocusable(true);
    close.setClickable(true);
    close.setContentDescription("Fermer les réglages");
    close.setBackground(round(0x1FFFFFFF, 16));
    close.setOnClickListener(v -> {
      // Closing is only reported as the action panel-close; the panel does not hide itself.
      if (listener != null) listener.onAction("panel-close");
    });
    head.addView(close, new LayoutParams(px(34), px(34)));
    addView(head);

    ScrollView scroll = new ScrollView(ctx);
    // A ScrollView takes a single direct child, so all rows go into this inner layout.
    list = new LinearLayout(ctx);
    list.setOrientation(VERTICAL);
    scroll.addView(list);
    LayoutParams slp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    slp.topMargin = px(8);
    addView(scroll, slp);

    // Each action key also serves as its icon name. The order of these calls is the display order
    // and the focus order.
    add("pic", "pic", "Mode image");
    add("snd", "snd", "Mode son");
    add("fit", "fit", "Format de l’image");
    add("speed", "speed", "Vitesse");
    add("audio", "audio", "Piste audio");
    add("subs", "subs", "Sous-titres");
    add("prev", "prev", "Vidéo précédente");
    add("next", "next", "Vidéo suivante");
    add("info", "info", "Infos");
    add("dark", "dark", "Écran noir");
  }

  private int px(float v) {
    // Rounds to the nearest pixel; for example, 18dp at density 2.625 is 47.25, which gives 47.
    return Math.round(v * dp);
  }

  private GradientDrawable round(int c, float r) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(c);
    d.setCornerRadius(r * dp);
    return d;
  }

  /**
   * act is captured by the lambda, so each row reports its own key.
   */
  private void add(final String act, String icon, String label) {
    Row row = new Row(getContext(), icon, label);
    row.setOnClickListener(v -> {
      if (listener != null) listener.onAction(act);
    });
    LayoutParams rp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rp.topMargin = px(4);
    list.addView(row, rp);
    rows.put(act, row);
  }

  void setListener(LesthaBar.Listener l) {
    listener = l;
  }

  /** The current value shown on the right of a row; null clears it. */
  void setValue(String act, String value) {
    Row r = rows.get(act);
    // A key that the constructor never added is silently ignored.
    if (r != null) r.value.setText(value == null ? "" : value);
  }

  /** Shows or collapses a row; a collapsed row takes no space and is never focused. */
  void showRow(String act, boolean on) {
    Row r = rows.get(act);
    if (r != null) r.setVisibility(on ? View.VISIBLE : View.GONE);
  }

  /** The first visible row, or null. */
  View first() {
    // Iterates in insertion order, so the topmost row that is not collapsed wins.
    for (Row r : rows.values()) if (r.getVisibility() == View.VISIBLE) return r;
    return null;
  }

  /** Gives focus to the first visible row. */
  void focusFirst() {
    for (Row r : rows.values()) {
      if (r.getVisibility() == View.VISIBLE) {
        r.requestFocus();
        return;
      }
    }
  }

  /** One button of the panel: the feature's icon and name, plus its current value. */
  private final class Row extends LinearLayout {
    final TextView name;
    final TextView value;
    final LesthaBar.Icon icon;

    Row(Context ctx, String action, String text) {
      super(ctx);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(px(12), px(10), px(12), px(10));
      setFocusable(true);
      setClickable(true);
      setMinimumHeight(px(48));

      icon = new LesthaBar.Icon(ctx, action);
      addView(icon, new LayoutParams(px(24), px(24)));

      name = new TextView(ctx);
      name.setText(text);
      name.setTextSize(15);
      name.setSingleLine(true);
      LayoutParams np = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
      np.leftMargin = px(12);
      addView(name, np);

      value = new TextView(ctx);
      value.setTextSize(14);
      value.setTypeface(Typeface.DEFAULT_BOLD);
      value.setSingleLine(true);
      value.setEllipsize(TextUtils.TruncateAt.END);
      value.setMaxWidth(px(180));
      addView(value);

      // Repaints on every focus change. The paint(false) call below gives the unfocused look
      // before any focus event arrives.
      setOnFocusChangeListener((w, f) -> paint(f));
      paint(false);
    }

    void paint(boolean focus) {
      // Builds a fresh drawable on each repaint, and only the focused state gets the accent
      // stroke. The icon, name and value colours switch together with the background so they stay
      // readable on either one.
      GradientDrawable b = round(focus ? 0xFFFFFFFF : 0x10FFFFFF, 14);
      if (focus) b.setStroke(px(3), 0xFF2DD4BF);
      setBackground(b);
      // The icon's colour is a plain field, so invalidate is called to redraw it with the new
      // value.
      icon.color = focus ? 0xFF06131A : 0xFFFFFFFF;
      icon.invalidate();
      name.setTextColor(focus ? 0xFF06131A : 0xFFFFFFFF);
      value.setTextColor(focus ? 0xFF0F766E : 0xFF5EEAD4);
    }
  }
}
