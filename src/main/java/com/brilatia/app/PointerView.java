/*
 * Draws a cursor arrow whose tip sits at the fields x and y. moveTo updates that position and
 * press toggles a halo, and both invalidate so that onDraw repaints. The arrow path is built once
 * in pixels from the density. onDraw translates the canvas to x and y rather than rebuilding the
 * path.
 */
package com.brilatia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The air-pointer cursor: a white arrow with a dark 2dp outline, and a soft halo
 * while pressed. It never takes focus or clicks.
 */
class PointerView extends View {
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path arrow = new Path();
  private final float density;
  private boolean pressed;
  float x, y;

  PointerView(Context c) {
    super(c);
    density = c.getResources().getDisplayMetrics().density;
    fill.setColor(0xFFFFFFFF);
    edge.setColor(0xFF070B16);
    edge.setStyle(Paint.Style.STROKE);
    edge.setStrokeWidth(2f * density);
    edge.setStrokeJoin(Paint.Join.ROUND);
    halo.setColor(0x664DA3FF);
    // Arrow with its tip at the origin, which is the hotspot.
    arrow.moveTo(0, 0);
    arrow.lineTo(0, 26 * density);
    arrow.lineTo(7 * density, 19.5f * density);
    arrow.lineTo(12 * density, 30 * density);
    arrow.lineTo(16.5f * density, 28 * density);
    arrow.lineTo(11.5f * density, 17.5f * density);
    arrow.lineTo(20 * density, 17.5f * density);
    arrow.close();
    setFocusable(false);
    setClickable(false);
  }

  /** Moves the arrow tip to (px, py), in this view's coordinates. */
  void moveTo(float px, float py) {
    x = px;
    y = py;
    invalidate();
  }

  void press(boolean down) {
    pressed = down;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The halo is drawn first, centred on the tip, so the arrow stays on top of it.
    if (pressed) canvas.drawCircle(x, y, 18f * density, halo);
    canvas.save();
    canvas.translate(x, y);
    // Fill comes before outline so the edge stroke is not covered. save and restore keep the
    // translation from affecting any later drawing.
    canvas.drawPath(arrow, fill);
    canvas.drawPath(arrow, edge);
    canvas.restore();
  }
}
