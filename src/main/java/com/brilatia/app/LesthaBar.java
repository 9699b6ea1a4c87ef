/*
 * Builds a player control overlay in code: a top line with a live badge, title, time and a close
 * icon, then a progress line, a row of buttons and a hint text, with every icon drawn on a canvas.
 * Each button click, and the close icon, reaches one Listener as a string id. Which buttons show
 * is worked out in layoutButtons from two pieces of shared state: the off set filled by
 * showButton, and the compact flag set by setCompact, which onSizeChanged triggers when the width
 * crosses 900 dp.
 */
package com.brilatia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Barre de contrôle du lecteur : titre, temps, progression et rangée de
 * boutons (navigation et réglages). Icônes dessinées au canvas, sans asset.
 */
class LesthaBar extends LinearLayout {

    /**
     * Receives the id given to add, such as "toggle" or "more", or "close" from the close icon; it
     * is never the icon name, so the toggle reports "toggle" whether it shows play or pause.
     */
    interface Listener {
        void onAction(String id);
    }

    /** Boutons que la version compacte affiche. */
    static final List<String> SMALL = Arrays.asList(
            "back10", "toggle", "fwd10", "more");

    /**
     * Pixels per dp, read once; px and round multiply by it.
     */
    private final float dp;
    private Listener listener;
    private boolean compact;
    /**
     * Ids hidden through showButton; layoutButtons checks it in both modes, and an id with no
     * button is simply stored.
     */
    private final Set<String> off = new HashSet<>();
    /**
     * Keyed by action id, so setPlaying, focusMain and layoutButtons can find a button without
     * searching the row.
     */
    private final Map<String, Btn> buttons = new LinkedHashMap<>();
    private final TextView title, time, badge;
    private final Line line;
    private final LinearLayout row;
    private final TextView help;
    private final Icon close;

    /**
     * Colours used by the nested Btn, Icon and Line classes when they paint.
     */
    static final int INK        = 0xFF06131A;
    static final int TEAL       = 0xFF2DD4BF;
    static final int TEAL_LIGHT = 0xFF5EEAD4;
    static final int TEAL_DARK  = 0xFF14B8A6;

    /**
     * Children are added in their final top-to-bottom order; compact starts false, so the wide
     * layout holds until the first size change or a setCompact call.
     */
    LesthaBar(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setClipChildren(false);
        setClipToPadding(false);
        // Values are in dp; at density 2, px(40) gives 80 pixels.
        setPadding(px(40), px(22), px(40), px(20));

        // Dégradé « frosted » sombre
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x00070B16, 0xCC070B16, 0xF2070B16 }));

        // ── Ligne du haut : pastille direct · titre · temps · fermer
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        badge = new TextView(context);
        badge.setText("● EN DIRECT");
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(13);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setPadding(px(10), px(4), px(10), px(4));
        badge.setBackground(round(0xFFE11D48, 10));
        LinearLayout.LayoutParams lpBadge = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpBadge.rightMargin = px(12);
        top.addView(badge, lpBadge);

        title = new TextView(context);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(21);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take all space left over, pushing time and close
        // to the right edge; long titles end with an ellipsis.
        top.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        time = new TextView(context);
        time.setTextColor(0xFFE9EFFB);
        time.setTextSize(16);
        time.setTypeface(Typeface.MONOSPACE);
        top.addView(time);

        // Bouton fermer — visible seulement en compact
        close = new Icon(context, "close");
        close.setFocusable(true);
        close.setClickable(true);
        close.setPadding(px(8), px(8), px(8), px(8));
        close.setBackground(round(0x1FFFFFFF, 18));
        close.setContentDescription("Fermer le lecteur");
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The listener is read at click time, so a listener set after construction still
                // gets "close"; with none set the click is dropped.
                if (listener != null) listener.onAction("close");
            }
        });
        LinearLayout.LayoutParams lpX = new LinearLayout.LayoutParams(px(38), px(38));
        lpX.leftMargin = px(12);
        top.addView(close, lpX);
        // The close icon is outside the buttons map, so layoutButtons never touches it; only
        // setCompact shows or hides it.
        close.setVisibility(GONE);
        addView(top);

        // ── Barre de progression
        line = new Line(context);
        // Full width and 18 dp tall; Line draws its track centred in this height.
        LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, px(18));
        lpLine.topMargin = px(10);
        lpLine.bottomMargin = px(12);
        addView(line, lpLine);

        // ── Rangée de boutons 3D (navigation centrale + réglages)
        row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setClipChildren(false);
        add(row, "prev",   "prev",   "Précédent", false);
        add(row, "back10", "back10", "−10 s",     false);
        // The only primary button: weight 1.25, a larger icon, and a gradient background when not
        // focused; it starts with the pause icon.
        add(row, "toggle", "pause",  "Pause",     true);
        add(row, "fwd10",  "fwd10",  "+10 s",     false);
        add(row, "next",   "next",   "Suivant",   false);
        add(row, "audio",  "audio",  "Audio",     false);
        add(row, "subs",   "subs",   "Sous-titres", false);
        add(row, "fit",    "fit",    "Format",    false);
        add(row, "speed",  "speed",  "Vitesse",   false);
        add(row, "pic",    "pic",    "Image",     false);
        add(row, "snd",    "snd",    "Son",       false);
        add(row, "info",   "info",   "Infos",     false);
        add(row, "more",   "more",   "Réglages",  false);
        // No visibility pass runs here, so every button, "more" included, stays visible until
        // showButton or setCompact first runs.
        addView(row, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // ── Indication télécommande
        help = new TextView(context);
        help.setTextColor(0xFFA9B4CC);
        help.setTextSize(13);
        help.setGravity(Gravity.CENTER);
        help.setText("Flèches : choisir · OK : valider · Retour : cacher la barre");
        LinearLayout.LayoutParams lpHelp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpHelp.topMargin = px(10);
        addView(help, lpHelp);
    }

    /**
     * Buttons get zero width and share the row by weight. In compact mode the four visible ones
     * weigh 1 + 1.25 + 1 + 1 = 4.25, so the toggle gets about 29% of the space left after the 5 dp
     * side margins; gone buttons take no space.
     */
    private void add(LinearLayout to, final String id, String icon, String label, boolean primary) {
        Btn b = new Btn(getContext(), id, icon, label, primary);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, primary ? 1.25f : 1f);
        lp.leftMargin = px(5);
        lp.rightMargin = px(5);
        to.addView(b, lp);
        // id is captured per button, so each click reports its own id through the current
        // listener.
        b.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { if (listener != null) listener.onAction(id); }
        });
        buttons.put(id, b);
    }

    void setListener(Listener l) {
        listener = l;
    }

    void setTitle(String name) {
        title.setText(name);
    }

    /**
     * GONE rather than INVISIBLE, so the title moves left into the badge's space.
     */
    void setLive(boolean live) {
        badge.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    /** Bascule Play/Pause : l'icône et le libellé suivent l'état de lecture. */
    void setPlaying(boolean playing) {
        // Only the icon and label change; the map key stays "toggle". Playing shows the pause
        // icon, which is the action the click would take.
        Btn b = buttons.get("toggle");
        if (b != null) b.set(playing ? "pause" : "play", playing ? "Pause" : "Lecture");
    }

    void setTime(String text) {
        time.setText(text);
    }

    /** 0..1, ou < 0 pour masquer la barre. */
    void setProgress(float fraction) {
        // INVISIBLE keeps the 18 dp height and margins, so hiding progress does not shift the
        // button row. A value of -0.5 hides the line and stores 0; a value of 1.4 is drawn as 1.
        line.setVisibility(fraction < 0 ? View.INVISIBLE : View.VISIBLE);
        line.progress = Math.max(0f, Math.min(1f, fraction));
        line.invalidate();
    }

    /** Affiche ou masque un bouton. */
    void showButton(String id, boolean show) {
        // Adding or removing twice has no extra effect; the layout pass runs at once.
        if (show) off.remove(id); else off.add(id);
        layoutButtons();
    }

    /**
     * Checks only the off set, not the compact filter: "prev" returns true in compact mode even
     * though it is hidden there.
     */
    boolean available(String id) {
        return !off.contains(id);
    }

    boolean isCompact() {
        return compact;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Écran étroit (< 900 dp) → version compacte ; largeur nulle ignorée.
        final boolean small = w > 0 && (w / dp) < 900;
        // setCompact changes padding, text sizes and child layout params, so it is posted to run
        // after this size callback. compact is only updated when it runs, so it may be posted
        // twice; setCompact gives the same result on a repeat.
        if (small != compact) post(new Runnable() {
            @Override public void run() { setCompact(small); }
        });
    }

    /**
     * Version compacte : seuls les boutons de SMALL restent visibles, l'aide
     * est masquée et le bouton fermer apparaît.
     */
    void setCompact(boolean small) {
        // Can also be called directly; the next size change that crosses 900 dp overrides it.
        compact = small;
        int p = px(small ? 14 : 40);
        setPadding(p, px(small ? 12 : 22), p, px(small ? 14 : 20));
        title.setTextSize(small ? 16 : 21);
        time.setTextSize(small ? 13 : 16);
        help.setVisibility(small ? View.GONE : View.VISIBLE);
        close.setVisibility(small ? View.VISIBLE : View.GONE);
        // Icons and padding are resized for every button, hidden ones included, so they are
        // already right when shown.
        for (Btn b : buttons.values()) b.size(small);
        layoutButtons();
    }

    /** Compact : boutons de SMALL ; large : tous sauf « more » ; jamais ceux masqués. */
    private void layoutButtons() {
        for (Map.Entry<String, Btn> e : buttons.entrySet()) {
            String id = e.getKey();
            // Compact with "prev" gives hidden, because it is not in SMALL; wide with "more" gives
            // hidden; any id in off is hidden in both modes.
            boolean show = !off.contains(id)
                    && (compact ? SMALL.contains(id) : !"more".equals(id));
            e.getValue().setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The toggle is always added by the constructor, so this does not return null.
     */
    View main() {
        return buttons.get("toggle");
    }

    void focusMain() {
        Btn b = buttons.get("toggle");
        if (b != null) b.requestFocus();
    }

    /**
     * findFocus returns this bar or the descendant holding focus, so this is true when any part of
     * the bar has focus.
     */
    boolean hasFocusInside() {
        return findFocus() != null;
    }

    // ── Bouton 3D : pastille qui s'agrandit (scale) avec un contour turquoise au focus
    private final class Btn extends LinearLayout {
        final Icon icon;
        final TextView text;
        /**
         * Chooses both the icon size (38 or 34 dp against 30 or 26 dp) and the gradient background
         * used when not focused.
         */
        final boolean main;

        Btn(Context context, String id, String iconName, String label, boolean primary) {
            super(context);
            main = primary;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(px(6), px(10), px(6), px(8));
            setFocusable(true);
            setClickable(true);

            icon = new Icon(context, iconName);
            // Matches the wide sizes in size(false), so a later size(false) changes nothing.
            addView(icon, new LinearLayout.LayoutParams(px(primary ? 38 : 30), px(primary ? 38 : 30)));

            text = new TextView(context);
            text.setText(label);
            text.setTextSize(13);
            text.setSingleLine(true);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lpT.topMargin = px(5);
            addView(text, lpT);

            // Every gain or loss of focus repaints the background and colours and runs the scale
            // animation.
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean has) { paint(has); }
            });
            paint(false);
        }

        /**
         * Icon draws from name in onDraw, so invalidate is needed for the new shape to appear.
         */
        void set(String iconName, String label) {
            icon.name = iconName;
            icon.invalidate();
            text.setText(label);
        }

        /** Version compacte/large : tailles d'icône et texte + padding. */
        void size(boolean small) {
            // Main in compact mode is 34 dp, which is 68 px at density 2; other buttons are 26 dp
            // in compact and 30 dp in wide mode.
            int s = px(main ? (small ? 34 : 38) : (small ? 26 : 30));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            lp.width = s;
            lp.height = s;
            // Setting the params back is what requests a new layout with the new size.
            icon.setLayoutParams(lp);
            text.setTextSize(small ? 12 : 13);
            setPadding(px(small ? 4 : 6), px(small ? 8 : 10), px(small ? 4 : 6), px(small ? 6 : 8));
        }

        /**
         * Focus wins over main, so a focused toggle loses its gradient for the white outlined
         * pill. The 1.12 scale runs over 120 ms; clip-children is off on the bar and the row so
         * the enlarged button can draw past its bounds.
         */
        void paint(boolean focus) {
            GradientDrawable bg;
            if (focus) {
                bg = round(0xFFFFFFFF, 20);
                bg.setStroke(px(4), TEAL);
            } else if (main) {
                bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{ TEAL_LIGHT, TEAL_DARK });
                bg.setCornerRadius(20 * dp);
            } else {
                bg = round(0x14FFFFFF, 20);
            }
            setBackground(bg);
            icon.color = (focus || main) ? INK : 0xFFFFFFFF;
            icon.invalidate();
            text.setTextColor((focus || main) ? INK : 0xC7FFFFFF);
            animate().scaleX(focus ? 1.12f : 1f).scaleY(focus ? 1.12f : 1f)
                    .setDuration(120).start();
        }
    }

    /**
     * Rounds to the nearest pixel: px(7) at density 1.5 is 10.5, which becomes 11.
     */
    private int px(float v) {
        return Math.round(v * dp);
    }

    /**
     * The radius is given in dp and converted here, like every other size in this class.
     */
    private GradientDrawable round(int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusDp * dp);
        return d;
    }

    /**
     * Icônes de contrôle tracées en path sur une grille 24, mises à l'échelle
     * selon la taille de la vue.
     */
    static final class Icon extends View {
        /**
         * Selects the shape in onDraw; an unknown name draws nothing. After changing it, call
         * invalidate.
         */
        String name;
        int color = 0xFFFFFFFF;
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context context, String name) {
            super(context);
            this.name = name;
            stroke.setStyle(Paint.Style.STROKE);
            // The width is in 24-unit grid space, so after the canvas scale a 38 dp icon draws
            // strokes about 3.2 dp thick.
            stroke.setStrokeWidth(2f);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            fill.setStyle(Paint.Style.FILL);
        }

        /**
         * Reads x,y pairs and draws an open polyline; callers close it for filled triangles. It
         * needs an even count of at least two.
         */
        private Path poly(float... p) {
            Path path = new Path();
            path.moveTo(p[0], p[1]);
            for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
            return path;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Fits the 24-unit grid into the largest centred square. A 76 by 60 px view gives s =
            // 2.5: the grid becomes 60 px, shifted 8 px right and 0 px down.
            float s = Math.min(getWidth(), getHeight()) / 24f;
            // save and restore wrap the translate and scale, so they do not leak into later
            // drawing on this canvas.
            canvas.save();
            canvas.translate((getWidth() - 24f * s) / 2f, (getHeight() - 24f * s) / 2f);
            canvas.scale(s, s);
            stroke.setColor(color);
            fill.setColor(color);
            if ("play".equals(name)) {
                Path p = poly(7, 4, 7, 20, 20, 12);
                p.close();
                canvas.drawPath(p, fill);
            } else if ("pause".equals(name)) {
                canvas.drawRect(7, 4, 11, 20, fill);
                canvas.drawRect(14, 4, 18, 20, fill);
            } else if ("prev".equals(name)) {
                Path p = poly(19, 5, 19, 19, 9, 12);
                p.close();
                canvas.drawPath(p, fill);
                canvas.drawLine(5, 5, 5, 19, stroke);
            } else if ("next".equals(name)) {
                Path p = poly(5, 5, 5, 19, 15, 12);
                p.close();
                canvas.drawPath(p, fill);
                canvas.drawLine(19, 5, 19, 19, stroke);
            } else if ("back10".equals(name)) {
                // Starting at -90 is the top of the circle; a negative sweep draws
                // counter-clockwise, so back10 mirrors fwd10, with the arrow heads at the open
                // end.
                canvas.drawArc(new RectF(4, 4, 20, 20), -90, -270, false, stroke);
                canvas.drawLine(12, 4, 8, 4, stroke);
                canvas.drawPath(poly(8, 1, 5, 4, 8, 7), stroke);
            } else if ("fwd10".equals(name)) {
                canvas.drawArc(new RectF(4, 4, 20, 20), -90, 270, false, stroke);
                canvas.drawLine(12, 4, 16, 4, stroke);
                canvas.drawPath(poly(16, 1, 19, 4, 16, 7), stroke);
            } else if ("audio".equals(name)) {
                Path p = poly(4, 9, 4, 15, 8, 15, 13, 19, 13, 5, 8, 9);
                p.close();
                canvas.drawPath(p, stroke);
                canvas.drawArc(new RectF(11.5f, 8.5f, 18.5f, 15.5f), -50, 100, false, stroke);
                canvas.drawArc(new RectF(10, 4.5f, 22, 19.5f), -50, 100, false, stroke);
            } else if ("subs".equals(name)) {
                canvas.drawRoundRect(new RectF(3, 5, 21, 19), 2, 2, stroke);
                canvas.drawLine(7, 14, 11, 14, stroke);
                canvas.drawLine(13, 14, 17, 14, stroke);
                canvas.drawLine(7, 10, 17, 10, stroke);
            } else if ("fit".equals(name)) {
                canvas.drawPath(poly(4, 9, 4, 4, 9, 4), stroke);
                canvas.drawPath(poly(20, 9, 20, 4, 15, 4), stroke);
                canvas.drawPath(poly(4, 15, 4, 20, 9, 20), stroke);
                canvas.drawPath(poly(20, 15, 20, 20, 15, 20), stroke);
            } else if ("speed".equals(name)) {
                canvas.drawArc(new RectF(4, 8, 20, 24), 180, 180, false, stroke);
                canvas.drawLine(12, 16, 16, 10, stroke);
            } else if ("pic".equals(name)) {
                canvas.drawRoundRect(new RectF(3, 5, 21, 17), 2, 2, stroke);
                canvas.drawLine(8, 20, 16, 20, stroke);
                canvas.drawCircle(12, 11, 3, stroke);
            } else if ("snd".equals(name)) {
                canvas.drawLine(6, 4, 6, 20, stroke);
                canvas.drawLine(12, 4, 12, 20, stroke);
                canvas.drawLine(18, 4, 18, 20, stroke);
                canvas.drawCircle(6, 14, 2, fill);
                canvas.drawCircle(12, 8, 2, fill);
                canvas.drawCircle(18, 16, 2, fill);
            } else if ("more".equals(name)) {
                canvas.drawLine(4, 7, 20, 7, stroke);
                canvas.drawLine(4, 17, 20, 17, stroke);
                canvas.drawCircle(9, 7, 2.2f, fill);
                canvas.drawCircle(15, 17, 2.2f, fill);
            } else if ("close".equals(name)) {
                canvas.drawLine(6, 6, 18, 18, stroke);
                canvas.drawLine(18, 6, 6, 18, stroke);
            } else if ("dark".equals(name)) {
                canvas.drawArc(new RectF(4, 4, 20, 20), 50, 260, false, stroke);
                canvas.drawArc(new RectF(9, 2.5f, 23, 16.5f), 120, 130, false, stroke);
            } else if ("mute".equals(name)) {
                Path p = poly(4, 9, 4, 15, 8, 15, 13, 19, 13, 5, 8, 9);
                p.close();
                canvas.drawPath(p, stroke);
                canvas.drawLine(16, 9, 21, 15, stroke);
                canvas.drawLine(21, 9, 16, 15, stroke);
            } else if ("info".equals(name)) {
                canvas.drawCircle(12, 12, 9, stroke);
                canvas.drawLine(12, 11, 12, 17, stroke);
                canvas.drawCircle(12, 7.5f, 1.2f, fill);
            }
            canvas.restore();
        }
    }

    private final class Line extends View {
        /**
         * Written directly by setProgress, already clamped to 0..1.
         */
        float progress;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Line(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int h = getHeight();
            int w = getWidth();
            float cy = h / 2f;
            // Track radius of 3 dp, so the track is 6 dp tall and fully rounded.
            float r = px(3);
            paint.setColor(0x33FFFFFF);
            canvas.drawRoundRect(new RectF(0, cy - r, w, cy + r), r, r, paint);
            paint.setColor(TEAL);
            // The filled part is at least 2r wide, so progress 0 still shows a round dot; with w =
            // 1000 and progress 0.25 it ends at 250.
            canvas.drawRoundRect(new RectF(0, cy - r, Math.max(r * 2, w * progress), cy + r), r, r, paint);
            paint.setColor(0xFFFFFFFF);
            float knob = px(7);
            // The knob centre is kept between knob and w - knob so the circle stays inside the
            // view: with w = 1000 px and knob = 14 px, progress 1 puts it at 986.
            canvas.drawCircle(Math.max(knob, Math.min(w - knob, w * progress)), cy, knob, paint);
        }
    }
}
