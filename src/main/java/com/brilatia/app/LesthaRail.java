/*
 * Shows a bottom overlay for browsing categories of items. setData parses JSON into label and item
 * arrays plus the playing position, open picks a starting cell and draws, and key moves the
 * selection and reports choices to the listener. row and col hold the selection, while curRow and
 * curCol mark the playing item. That item gets an "En cours" badge and is not reported again when
 * confirmed. paint rebuilds the header, the neighbour hints and the whole tile strip on every
 * move. Tiles are drawn entirely from the title text through sigle and hue.
 */
package com.brilatia.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La rangée affichée en bas de l'écran, par-dessus la vidéo : le nom de la catégorie,
 * les catégories voisines, et des miniatures 16:9 autour de l'élément sélectionné.
 *
 * Les miniatures sont des vignettes rendues localement (couleur stable par titre +
 * sigle), pas des images téléchargées.
 */
class LesthaRail extends LinearLayout {
  /**
   * Callbacks from key; both run after the rail has already hidden itself.
   */
  interface Listener {
    /** Un élément autre que celui en cours est choisi. */
    void onPick(int row, int col);
    /** On a descendu au-delà de la dernière catégorie : la rangée est refermée. */
    void onLeave();
  }

  /**
   * Number of tiles shown on each side of the selection when a row is too long to show whole. Rows
   * of up to 2*7+1 = 15 items are shown entirely.
   */
  private static final int WINDOW = 7;
  private final float dp;
  private final TextView cat;
  private final TextView hint;
  private final LinearLayout strip;
  private Listener listener;
  /**
   * Starts empty so that key and usable work before any data is loaded.
   */
  private String[] labels = {};
  private String[][][] items = {}; // [row][i] = {titre, étiquette, favori "1"/"0"}
  /**
   * row and col are the highlighted cell; curRow and curCol are the playing item, or -1 when there
   * is none.
   */
  private int row, col, curRow = -1, curCol = -1;

  LesthaRail(Context ctx) {
    super(ctx);
    dp = ctx.getResources().getDisplayMetrics().density;
    setOrientation(VERTICAL);
    setPadding(0, px(34), 0, px(28));
    // Du transparent vers un noir presque opaque, pour que le titre et les vignettes
    // restent lisibles par-dessus la vidéo.
    setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
      0x00000000, 0xB8000000, 0xEB000000
    }));

    LinearLayout head = new LinearLayout(ctx);
    head.setOrientation(HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(px(48), 0, px(48), px(14));
    cat = new TextView(ctx);
    cat.setTextColor(0xFFFFFFFF);
    cat.setTextSize(22);
    cat.setTypeface(Typeface.DEFAULT_BOLD);
    cat.setSingleLine(true);
    cat.setEllipsize(TextUtils.TruncateAt.END);
    head.addView(cat, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    hint = new TextView(ctx);
    hint.setTextColor(0xB3FFFFFF);
    hint.setTextSize(15);
    hint.setSingleLine(true);
    head.addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    // La bande peut déborder des bords : centrée sur la vignette sélectionnée, sans découpage.
    strip = new LinearLayout(ctx);
    strip.setOrientation(HORIZONTAL);
    strip.setGravity(Gravity.CENTER_HORIZONTAL);
    strip.setClipChildren(false);
    strip.setClipToPadding(false);
    setClipChildren(false);
    addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  void setListener(Listener l) {
    listener = l;
  }

  /** Charge les catégories. {rows:[{l,i:[[titre,étiquette,fav]]}], cur:[r,c]}. */
  boolean setData(String json) {
    // Everything is parsed into locals and assigned only at the end, so a malformed document never
    // leaves labels and items half replaced. On any exception both are emptied instead.
    try {
      JSONObject o = new JSONObject(json);
      JSONArray rs = o.getJSONArray("rows");
      String[] ls = new String[rs.length()];
      String[][][] it = new String[rs.length()][][];
      for (int r = 0; r < rs.length(); r++) {
        JSONObject ro = rs.getJSONObject(r);
        // A missing label becomes empty text, but a missing rows or i array throws and fails the
        // whole load.
        ls[r] = ro.optString("l", "");
        JSONArray is = ro.getJSONArray("i");
        it[r] = new String[is.length()][];
        for (int i = 0; i < is.length(); i++) {
          JSONArray a = is.getJSONArray(i);
          // Each item is normalised to three strings, with the favourite flag set to 1 only when
          // the third entry reads as the integer 1. For example, ["News","12",1] gives {News, 12,
          // 1} and ["News"] gives {News, "", 0}.
          it[r][i] = new String[] {
            a.optString(0, ""), a.optString(1, ""), a.optInt(2, 0) == 1 ? "1" : "0"
          };
        }
      }
      labels = ls;
      items = it;
      JSONArray cur = o.optJSONArray("cur");
      // Without cur, or with entries missing from it, the playing position becomes -1, which
      // matches no cell.
      curRow = cur != null ? cur.optInt(0, -1) : -1;
      curCol = cur != null ? cur.optInt(1, -1) : -1;
      return true;
    } catch (Exception e) {
      labels = new String[0];
      items = new String[0][][];
      return false;
    }
  }

  /**
   * Counts items across all categories; fewer than two leaves nothing to move between.
   */
  boolean usable() {
    int n = 0;
    for (String[][] c : items) n += c.length;
    return n >= 2;
  }

  void open() {
    // On se pose sur la catégorie en cours (et sur son élément s'il y en a un),
    // sinon sur la première catégorie non vide.
    row = (curRow >= 0 && curRow < items.length) ? curRow : 0;
    while (row < items.length - 1 && items[row].length == 0) row++;
    // The loop stops at the last row even if that row is empty. The playing column is reused only
    // if the search landed on the playing row: if curRow 2 is empty, row moves to 3 and col falls
    // back to 0.
    col = (row == curRow && curCol >= 0 && curCol < items[row].length) ? curCol : 0;
    paint();
    setVisibility(VISIBLE);
  }

  void close() {
    setVisibility(GONE);
  }

  boolean shown() {
    return getVisibility() == VISIBLE;
  }

  void setCurrent(int r, int c) {
    curRow = r;
    curCol = c;
  }

  /** @return true si la touche est consommée. */
  boolean key(String act) {
    // Keys are not consumed while the rail is hidden or has no categories, leaving them to the
    // caller.
    if (!shown() || items.length == 0) return false;
    if ("left".equals(act) || "right".equals(act)) {
      int len = items[row].length;
      // An empty category consumes left and right without moving.
      if (len == 0) return true;
      // Wraps in both directions, and adding len before the modulo keeps the result non-negative.
      // For example, left from col 0 with len 5 gives (-1+5)%5 = 4.
      col = (("left".equals(act) ? col - 1 : col + 1) + len) % len;
      paint();
      return true;
    }
    if ("up".equals(act) || "down".equals(act)) {
      int next = row + ("down".equals(act) ? 1 : -1);
      // Up from the first category only hides the rail, without calling onLeave.
      if (next < 0) {
        close();
        return true;
      }
      if (next >= items.length) {
        // En dessous de la dernière catégorie = sortie, pas de rebouclage.
        close();
        if (listener != null) listener.onLeave();
        return true;
      }
      row = next;
      // Keeps the column when the new row is long enough, otherwise clamps it to that row's last
      // item; an empty row gives 0. For example, col 8 moving into a 3-item row gives 2.
      col = Math.min(col, Math.max(0, items[row].length - 1));
      paint();
      return true;
    }
    if ("ok".equals(act)) {
      // Confirming always hides the rail before the listener runs.
      close();
      // Même élément qu'au départ, ou catégorie vide : rien à lancer.
      if (listener != null && items[row].length > 0 && !(row == curRow && col == curCol)) listener.onPick(row, col);
      return true;
    }
    // Any other action is left unconsumed.
    return false;
  }

  private static String shortName(String l) {
    // Labels over 26 characters are cut to 25 plus an ellipsis, so each neighbour hint is at most
    // 26 characters.
    return l.length() > 26 ? l.substring(0, 25) + "…" : l;
  }

  private void paint() {
    String[][] its = items[row];
    // The header shows the label, the position in the row, and the category position when there is
    // more than one category. For example, the 3rd of 10 items in category 2 of 4 reads "3 / 10 ·
    // catégorie 2 / 4"; an empty row shows 0.
    cat.setText(labels[row] + "   " + (its.length == 0 ? "0" : (col + 1) + " / " + its.length)
      + (items.length > 1 ? " · catégorie " + (row + 1) + " / " + items.length : ""));
    // Les catégories voisines, pour savoir où mènent haut et bas.
    StringBuilder h = new StringBuilder();
    if (row > 0) h.append("▲ ").append(shortName(labels[row - 1])).append("    ");
    if (row < items.length - 1) h.append("▼ ").append(shortName(labels[row + 1])).append("    ");
    hint.setText(h.append("OK Regarder    ↩ Fermer").toString());
    // The strip is rebuilt from scratch on every call, so tiles never keep an old highlight.
    strip.removeAllViews();
    int n = its.length;
    if (n == 0) return;
    // Short rows draw indices 0 to n-1 in their natural order. Long rows draw offsets -7 to 7
    // around col, which is always 15 tiles with the selection in the middle.
    int from = n <= WINDOW * 2 + 1 ? 0 : -WINDOW, to = n <= WINDOW * 2 + 1 ? n - 1 : WINDOW;
    for (int k = from; k <= to; k++) {
      // Au-delà de 15 éléments, une fenêtre qui reboucle autour de la sélection.
      int idx = n <= WINDOW * 2 + 1 ? k : ((col + k) % n + n) % n;
      // The double modulo handles negative offsets: col 1, k -3 and n 20 give ((-2)%20+20)%20 =
      // 18.
      strip.addView(tile(its[idx], idx == col, row == curRow && idx == curCol));
    }
  }

  private View tile(String[] it, boolean center, boolean live) {
    Context ctx = getContext();
    LinearLayout card = new LinearLayout(ctx);
    card.setOrientation(VERTICAL);
    // The selected tile is wider, and the thumbnail height follows as w*9/16. For example, 236dp
    // at density 2 gives 472px wide and 265px high.
    int w = px(center ? 236 : 210);

    // --- la vignette 16:9, entièrement rendue : couleur stable par titre + sigle. ---
    FrameLayout thumb = new FrameLayout(ctx);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(px(12));
    // Saturation and value are fixed, so only the hue derived from the title varies and a given
    // title always gets the same colour.
    bg.setColor(Color.HSVToColor(new float[] { hue(it[0]), 0.42f, 0.30f }));
    if (center) bg.setStroke(px(4), 0xFF2DD4BF);
    thumb.setBackground(bg);

    TextView sig = new TextView(ctx);
    sig.setText(sigle(it[0]));
    sig.setTextColor(center ? 0xFFFFFFFF : 0xB3FFFFFF);
    sig.setTextSize(center ? 40 : 34);
    sig.setTypeface(Typeface.DEFAULT_BOLD);
    sig.setGravity(Gravity.CENTER);
    thumb.addView(sig, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));

    // Étiquette en haut à gauche, précédée d'un point si c'est un favori.
    if (it[1].length() > 0) {
      TextView num = new TextView(ctx);
      num.setText("1".equals(it[2]) ? "● " + it[1] : it[1]);
      num.setTextColor(0xFFFFFFFF);
      num.setTextSize(12);
      num.setTypeface(Typeface.DEFAULT_BOLD);
      num.setPadding(px(8), px(3), px(8), px(3));
      GradientDrawable pill = new GradientDrawable();
      pill.setCornerRadius(px(6));
      pill.setColor("1".equals(it[2]) ? 0xFFDC2626 : 0x99000000); // rouge = favori
      num.setBackground(pill);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.START);
      lp.setMargins(px(8), px(8), 0, 0);
      thumb.addView(num, lp);
    }
    // live marks the playing item, independently of which tile is selected.
    if (live) {
      TextView on = new TextView(ctx);
      on.setText("En cours");
      on.setTextColor(0xFF06131A);
      on.setTextSize(12);
      on.setTypeface(Typeface.DEFAULT_BOLD);
      on.setPadding(px(8), px(3), px(8), px(3));
      GradientDrawable pill = new GradientDrawable();
      pill.setCornerRadius(px(99));
      pill.setColor(0xFF2DD4BF);
      on.setBackground(pill);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END);
      lp.setMargins(0, 0, px(8), px(8));
      thumb.addView(on, lp);
    }
    card.addView(thumb, new LinearLayout.LayoutParams(w, w * 9 / 16));

    // Le titre sous la miniature.
    TextView ti = new TextView(ctx);
    ti.setText(it[0]);
    ti.setTextColor(center ? 0xFFFFFFFF : 0xB3FFFFFF);
    ti.setTextSize(15);
    if (center) ti.setTypeface(Typeface.DEFAULT_BOLD);
    ti.setSingleLine(true);
    ti.setEllipsize(TextUtils.TruncateAt.END);
    ti.setPadding(0, px(8), 0, 0);
    card.addView(ti, new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT));

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER_VERTICAL;
    lp.setMargins(px(10), 0, px(10), 0);
    card.setLayoutParams(lp);
    // Tiles that are not selected are dimmed further on top of their dimmer text colours.
    card.setAlpha(center ? 1f : 0.7f);
    return card;
  }

  /** Sigle de vignette : le premier mot s'il est court, sinon initiale + numéro, ou deux initiales. */
  static String sigle(String title) {
    // Replaces everything except letters, digits, underscores and whitespace with spaces, then
    // splits the result into words.
    String s = title.replaceAll("[^\\p{L}\\p{N}_\\s]", " ").trim();
    String[] p = s.split("\\s+");
    // A title with no letters or digits yields a play symbol.
    if (p.length == 0 || p[0].length() == 0) return "▶";
    // A short first word is used whole; for example, "Tout Va Bien" gives TOUT.
    if (p[0].length() <= 4) return p[0].toUpperCase();
    // A long first word followed by a number of up to three digits gives its initial plus that
    // number; for example, "Journal 13 Heures" gives J13.
    if (p.length > 1 && p[1].matches("\\d{1,3}")) return (p[0].charAt(0) + p[1]).toUpperCase();
    // Otherwise the sigle is two initials, or the first two letters of a single word: "Cinéma
    // Paradiso" gives CP and "Documentaire" gives DO.
    return ("" + p[0].charAt(0) + (p.length > 1 ? p[1].charAt(0) : p[0].charAt(1))).toUpperCase();
  }

  /** Teinte stable par titre : le même titre a toujours la même couleur. */
  static float hue(String s) {
    int h = 0;
    // A polynomial hash reduced to 0..359 at each step, so it never overflows or goes negative.
    // For example, "AB" gives 65, then (65*31+66)%360 = 2081%360 = 281.
    for (int i = 0; i < s.length(); i++) h = (h * 31 + s.charAt(i)) % 360;
    return h;
  }

  private int px(int v) {
    // Rounds half up, which for positive values matches the Math.round used in LesthaPanel.
    return (int) (v * dp + 0.5f);
  }
}
