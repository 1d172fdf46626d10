/*
 * Draws a tournament board laid out on a fixed 1920x1080 design canvas that is scaled to fit the
 * view. apply() stores a state JSON (display texts, blinds array, timer, chip list, picture URLs),
 * starts image loads only for URLs that changed, and invalidates. onDraw() then reads that state
 * on every pass, so the countdown shown changes only when the view is redrawn. Each image callback
 * either discards a result whose URL is no longer current or recycles the bitmap it replaces.
 */
package cn.syvonor.tvtimer4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardView extends View {
  /**
   * Design size; every coordinate passed to box, vline and the chip layout is in this space.
   */
  private static final int DW = 1920;
  private static final int DH = 1080;
  private static final int TEXT = 0xffffffff;
  private static final String TITLE_DEFAULT = "自定义赛事标题";
  private static final String SUB_DEFAULT = "自定义店铺名称";

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect src = new Rect();
  private final Rect dst = new Rect();
  private Bitmap bg;
  private Bitmap logo;
  private Bitmap photo;
  private Typeface faceBold;
  private Typeface faceClock;
  /**
   * Start empty so onDraw works with defaults before the first apply().
   */
  private JSONObject display = new JSONObject();
  private JSONArray blinds = new JSONArray();
  private JSONObject timer = new JSONObject();
  /**
   * Server time minus local time in milliseconds, added to the local clock when computing the
   * countdown.
   */
  private long clockOffset;
  /**
   * Six chip slots held in parallel arrays indexed by slot number.
   */
  private final Bitmap[] chips = new Bitmap[6];
  /**
   * Start as "" so an absent chip URL compares equal and triggers no load.
   */
  private final String[] chipUrls = new String[] { "", "", "", "", "", "" };
  private final int[] chipVals = new int[6];
  private final boolean[] chipBig = new boolean[6];
  private String logoUrl = "";
  private String photoUrl = "";

  public BoardView(Context context) { super(context); init(); }
  public BoardView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
  public BoardView(Context context, AttributeSet attrs, int style) { super(context, attrs, style); init(); }

  private void init() {
    setWillNotDraw(false);
    // Falls back to the system bold sans-serif, then to DEFAULT_BOLD, when the asset font cannot
    // be loaded.
    faceBold = loadFace("fonts/bold.ttf");
    if (faceBold == null) faceBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    if (faceBold == null) faceBold = Typeface.DEFAULT_BOLD;
    faceClock = faceBold;
    textPaint.setSubpixelText(true);
    textPaint.setFakeBoldText(false);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setStrokeWidth(0);
  }

  /**
   * Returns null on any load failure so init() can move on to its fallbacks.
   */
  private Typeface loadFace(String path) {
    try { return Typeface.createFromAsset(getContext().getAssets(), path); }
    catch (Exception ignored) { return null; }
  }

  /**
   * A null state is ignored; each missing section becomes an empty object or array so drawing
   * falls back to defaults.
   */
  void apply(JSONObject state) {
    if (state == null) return;
    display = state.optJSONObject("display");
    if (display == null) display = new JSONObject();
    blinds = state.optJSONArray("blinds");
    if (blinds == null) blinds = new JSONArray();
    timer = state.optJSONObject("timer");
    if (timer == null) timer = new JSONObject();
    long serverNow = state.optLong("serverNow", 0);
    // With server time 1,000,500 and local time 1,000,000 the offset becomes 500 ms; a missing
    // serverNow keeps the previous offset.
    if (serverNow > 0) clockOffset = serverNow - System.currentTimeMillis();
    loadPicture(pickUrl(state, display, "logoUrl"), true);
    loadPicture(pickUrl(state, display, "bgUrl"), false);
    loadChips(state);
    invalidate();
  }

  /**
   * A non-empty top-level value wins; otherwise the same key is read from the display object.
   */
  private String pickUrl(JSONObject state, JSONObject display, String key) {
    String a = state == null ? "" : state.optString(key, "");
    if (a.length() == 0 && display != null) a = display.optString(key, "");
    return a;
  }

  // Relative paths resolve against the API host; https is downgraded to plain http.
  private String httpUrl(String raw) {
    String s = raw == null ? "" : raw;
    if (s.length() > 0 && s.startsWith("/")) s = ApiClient.HOST + s;
    if (s.startsWith("https://")) s = "http://" + s.substring(8);
    return s;
  }

  /**
   * Repeating the current URL returns early, so a later apply() does not reload the image.
   */
  private void loadPicture(String raw, final boolean isLogo) {
    String url = httpUrl(raw);
    if (isLogo) {
      if (url.equals(logoUrl)) return;
      logoUrl = url;
    } else {
      if (url.equals(photoUrl)) return;
      photoUrl = url;
      // An empty background URL releases the photo, and drawScene falls back to the gradient.
      if (url.length() == 0) {
        if (photo != null && !photo.isRecycled()) photo.recycle();
        photo = null;
        return;
      }
    }
    ImageLoader.load(url, isLogo ? 400 : 960, new ImageLoader.Callback() {
      @Override public void onBitmap(String loadedUrl, Bitmap bitmap) {
        if (isLogo) {
          // The captured url is compared with the field, so a result that arrives after a newer
          // URL was set is recycled and dropped.
          if (!url.equals(logoUrl)) { if (bitmap != null) bitmap.recycle(); return; }
          if (logo != null && logo != bitmap) logo.recycle();
          logo = bitmap;
        } else {
          if (!url.equals(photoUrl)) { if (bitmap != null) bitmap.recycle(); return; }
          if (photo != null && photo != bitmap) photo.recycle();
          photo = bitmap;
        }
        invalidate();
      }
    });
  }

  /**
   * While running with an end time, the countdown rounds up: 1500 ms left gives (1500+999)/1000 =
   * 2 s, 1 ms gives 1, and a past end gives 0. Otherwise the stored remainSec is used.
   */
  long remainSec() {
    boolean running = timer.optBoolean("running", false);
    long remain = timer.optLong("remainSec", 0);
    long endsAt = timer.optLong("endsAt", 0);
    if (running && endsAt > 0) {
      long now = System.currentTimeMillis() + clockOffset;
      remain = Math.max(0, (endsAt - now + 999) / 1000);
    }
    return Math.max(0, remain);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int vw = getWidth(), vh = getHeight();
    if (vw <= 0 || vh <= 0) return;
    // A 1280x800 view gives scale min(0.667, 0.741) = 0.667, so the board is drawn at 1280x720 and
    // oy = (800-720)/2 = 40 centres it vertically.
    float scale = Math.min(vw / (float) DW, vh / (float) DH);
    float ox = (vw - DW * scale) / 2f, oy = (vh - DH * scale) / 2f;
    canvas.save();
    canvas.translate(ox, oy);
    canvas.scale(scale, scale);

    drawScene(canvas);
    JSONObject cur = current(), next = nextLevel();
    // The timer level is zero-based; the board shows it plus one.
    int level = timer.optInt("level", 0) + 1;
    int sb = cur == null ? 0 : cur.optInt("sb", 0), bb = cur == null ? 0 : cur.optInt("bb", 0);
    // A value of -1 marks that no next level exists, which selects the final-level label below.
    int nsb = next == null ? -1 : next.optInt("sb", 0), nbb = next == null ? -1 : next.optInt("bb", 0);
    drawLogo(canvas);

    String title = display.optString("title", TITLE_DEFAULT);
    // optString returns the default only for a missing key, so an explicit empty title is replaced
    // here.
    if (title == null || title.length() == 0) title = TITLE_DEFAULT;
    String store = display.optString("subtitle", SUB_DEFAULT);
    if (store == null || store.length() == 0) store = SUB_DEFAULT;
    String nextBlind = nsb < 0 ? "最后一级" : money(nsb) + " / " + money(nbb);
    // The arguments after the text are x, y, width and height in design pixels, the text size, the
    // alignment (0 left, 1 centre, 2 right) and whether the clock face is used.
    box(canvas, title, 430, 24, 1060, 78, 58, 1, false);
    box(canvas, store, 430, 109, 1060, 52, 36, 1, false);
    box(canvas, formatMmSs(remainSec()), 430, 175, 1060, 400, 360, 1, true);
    box(canvas, "当前盲注：", 430, 590, 227, 88, 49, 0, false);
    box(canvas, money(sb) + " / " + money(bb), 665, 590, 810, 88, 72, 2, false);
    box(canvas, "下一级：", 430, 696, 227, 88, 49, 0, false);
    box(canvas, nextBlind, 665, 696, 810, 88, 72, 2, false);
    box(canvas, "当前级别：", 48, 250, 200, 45, 45, 0, false);
    box(canvas, String.valueOf(level), 273, 239, 150, 68, 54, 0, false);
    box(canvas, "参赛人数：", 48, 356, 200, 45, 45, 0, false);
    box(canvas, money(display.optInt("players", 0)), 273, 341, 150, 68, 54, 0, false);
    box(canvas, "总手数：", 48, 449, 200, 45, 45, 0, false);
    box(canvas, money(display.optInt("hands", 0)), 273, 435, 150, 68, 54, 0, false);
    box(canvas, "获胜人数：", 48, 546, 200, 45, 45, 0, false);
    // The winner count defaults to 1, whereas the other counts default to 0.
    box(canvas, money(display.optInt("winners", 1)), 273, 535, 150, 68, 54, 0, false);
    box(canvas, "单人积分", 1488, 175, 400, 45, 45, 2, false);
    box(canvas, money(display.optInt("startStack", 0)), 1488, 227, 400, 68, 54, 2, false);
    box(canvas, "总积分", 1488, 324, 400, 45, 45, 2, false);
    box(canvas, money(display.optInt("totalChips", 0)), 1488, 376, 400, 68, 54, 2, false);
    box(canvas, "平均积分", 1488, 484, 400, 45, 45, 2, false);
    box(canvas, money(display.optInt("avgStack", 0)), 1488, 535, 400, 68, 54, 2, false);
    vline(canvas, 430, 179, 2, 400);
    vline(canvas, 1488, 175, 2, 400);
    drawChips(canvas);
    canvas.restore();
  }

  private void drawScene(Canvas canvas) {
    // The photo is stretched to the full frame without keeping its aspect ratio, then darkened by
    // a translucent black fill.
    if (photo != null && !photo.isRecycled()) {
      src.set(0, 0, photo.getWidth(), photo.getHeight()); dst.set(0, 0, DW, DH);
      paint.setShader(null); paint.setAlpha(255);
      canvas.drawBitmap(photo, src, dst, paint);
      canvas.drawColor(0x55000000);
      return;
    }
    // Builds the gradient lazily if onSizeChanged has not run yet.
    if (bg == null) buildBg();
    if (bg != null && !bg.isRecycled()) {
      src.set(0, 0, bg.getWidth(), bg.getHeight()); dst.set(0, 0, DW, DH);
      paint.setShader(null);
      canvas.drawBitmap(bg, src, dst, paint);
    } else canvas.drawColor(0xff07111c);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); buildBg(); }

  /**
   * Renders a 960x540 vertical gradient that drawScene stretches to 1920x1080; any previous bitmap
   * is recycled first.
   */
  private void buildBg() {
    int w = 960, h = 540;
    if (bg != null && !bg.isRecycled()) bg.recycle();
    bg = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    Canvas c = new Canvas(bg);
    Paint p = new Paint(); p.setDither(true);
    p.setShader(new LinearGradient(0, 0, 0, h, 0xff102033, 0xff070d14, Shader.TileMode.CLAMP));
    c.drawRect(0, 0, w, h, p);
  }

  private JSONObject current() {
    int i = timer.optInt("level", 0);
    // An out-of-range level falls back to the first entry; with no blinds this yields null and the
    // blinds show as 0 / 0.
    return i >= 0 && i < blinds.length() ? blinds.optJSONObject(i) : blinds.optJSONObject(0);
  }

  private JSONObject nextLevel() {
    int i = timer.optInt("level", 0) + 1;
    // Null once the current level is the last entry.
    return i >= blinds.length() ? null : blinds.optJSONObject(i);
  }

  private void drawLogo(Canvas canvas) {
    if (logo == null || logo.isRecycled()) return;
    float bx = 88, by = 24, bw = 340, bh = 150;
    float lw = logo.getWidth(), lh = logo.getHeight();
    if (lw < 1 || lh < 1) return;
    // Fits the logo inside the 340x150 box while keeping its aspect ratio: an 800x200 logo gives s
    // = min(0.425, 0.75) = 0.425, so 340x85 at y = 24 + (150-85)/2 = 56.5.
    float s = Math.min(bw / lw, bh / lh), dw = lw * s, dh = lh * s;
    float x = bx + (bw - dw) / 2f, y = by + (bh - dh) / 2f;
    src.set(0, 0, logo.getWidth(), logo.getHeight()); dst.set(Math.round(x), Math.round(y), Math.round(x + dw), Math.round(y + dh));
    paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setAlpha(255);
    canvas.drawBitmap(logo, src, dst, paint);
  }

  private void loadChips(JSONObject state) {
    JSONArray arr = state == null ? null : state.optJSONArray("chips");
    for (int i = 0; i < 6; i++) {
      JSONObject item = arr == null ? null : arr.optJSONObject(i);
      String raw = item == null ? "" : item.optString("url", "");
      String url = httpUrl(raw);
      // Value and size are refreshed on every apply(), even when the URL is unchanged and no
      // reload happens.
      chipVals[i] = item == null ? 0 : item.optInt("value", 0);
      // Only the size "l" selects the large chip.
      chipBig[i] = item != null && "l".equals(item.optString("size", "s"));
      if (url.equals(chipUrls[i])) continue;
      chipUrls[i] = url;
      if (url.length() == 0) {
        if (chips[i] != null && !chips[i].isRecycled()) chips[i].recycle();
        chips[i] = null;
        continue;
      }
      final int slot = i;
      ImageLoader.load(url, 220, true, new ImageLoader.Callback() {
        @Override public void onBitmap(String loadedUrl, Bitmap bitmap) {
          // Drops results for a slot whose URL has changed since this load started.
          if (!url.equals(chipUrls[slot])) { if (bitmap != null) bitmap.recycle(); return; }
          if (chips[slot] != null && chips[slot] != bitmap && !chips[slot].isRecycled()) chips[slot].recycle();
          chips[slot] = bitmap; invalidate();
        }
      });
    }
  }

  private void drawChips(Canvas canvas) {
    int n = 0; int[] use = new int[6];
    // Only slots that have a URL are laid out, in slot order.
    for (int i = 0; i < 6; i++) if (chipUrls[i] != null && chipUrls[i].length() != 0) use[n++] = i;
    if (n <= 0) return;
    float sm = 128, lg = 176, lab = 48, total = 0, hh = sm;
    for (int k = 0; k < n; k++) { float size = chipBig[use[k]] ? lg : sm; total += size; if (size > hh) hh = size; }
    // Gaps are equal on both ends and between chips: three small chips and one large give total
    // 560 and gap (1920-560)/5 = 272, and top = 1080-36-48-176 = 820.
    float gap = (DW - total) / (n + 1), top = DH - 36 - lab - hh, x = gap;
    paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setAlpha(255); paint.setFilterBitmap(true);
    for (int k = 0; k < n; k++) {
      // Adding hh - size bottom-aligns small chips with large ones.
      int i = use[k]; float size = chipBig[i] ? lg : sm, y = top + (hh - size);
      Bitmap b = chips[i];
      if (b != null && !b.isRecycled()) {
        float lw = b.getWidth(), lh = b.getHeight();
        if (lw >= 1 && lh >= 1) {
          float s = Math.min(size / lw, size / lh), dw = lw * s, dh = lh * s;
          float dx = x + (size - dw) / 2f, dy = y + (size - dh) / 2f;
          src.set(0, 0, b.getWidth(), b.getHeight()); dst.set(Math.round(dx), Math.round(dy), Math.round(dx + dw), Math.round(dy + dh));
          canvas.drawBitmap(b, src, dst, paint);
        }
      }
      // The value label is drawn even while the chip image is still loading.
      box(canvas, money(chipVals[i]), x, top + hh, size, lab, 36, 1, false);
      x += size + gap;
    }
    // Filtering is switched off again because the paint is shared with the other drawing helpers.
    paint.setFilterBitmap(false);
  }

  private void vline(Canvas canvas, float x, float y, float w, float h) {
    paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(TEXT); paint.setAlpha(255);
    canvas.drawRect(x, y, x + w, y + h, paint);
  }

  private void box(Canvas canvas, String value, float x, float y, float w, float h, float size, int align, boolean mono) {
    String text = value == null ? "" : value;
    textPaint.setShader(null); textPaint.setColor(TEXT); textPaint.setAlpha(255);
    textPaint.setTextSize(size); textPaint.setTypeface(mono ? faceClock : faceBold);
    textPaint.setStyle(Paint.Style.FILL); textPaint.setStrokeWidth(0);
    if (align == 1) textPaint.setTextAlign(Paint.Align.CENTER);
    else if (align == 2) textPaint.setTextAlign(Paint.Align.RIGHT);
    else textPaint.setTextAlign(Paint.Align.LEFT);
    float tx = align == 1 ? x + w / 2f : align == 2 ? x + w : x;
    // Centres the glyphs vertically in the box: with ascent -80 and descent 20 the baseline is y +
    // h/2 + 30.
    float ty = y + h / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
    canvas.drawText(text, tx, ty, textPaint);
  }

  /**
   * Minutes are not wrapped into hours, so 3725 s gives "62:05"; negative input gives "00:00".
   */
  static String formatMmSs(long sec) {
    long r = Math.max(0, sec), min = r / 60, s = r % 60;
    return (min < 10 ? "0" : "") + min + ":" + (s < 10 ? "0" : "") + s;
  }

  /**
   * Negative amounts clamp to 0. The digits are walked from the right, with a comma before each
   * later group of three, and then reversed, so 1234567 becomes "1,234,567".
   */
  static String money(int n) {
    String s = String.valueOf(Math.max(0, n));
    StringBuilder sb = new StringBuilder();
    for (int i = s.length() - 1, j = 0; i >= 0; i--, j++) {
      if (j > 0 && j % 3 == 0) sb.append(',');
      sb.append(s.charAt(i));
    }
    return sb.reverse().toString();
  }
}
