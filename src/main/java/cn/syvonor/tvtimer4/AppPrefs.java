/*
 * Keeps the TV token and pair code in a private SharedPreferences file; both getters return ""
 * when nothing is stored.
 */
package cn.syvonor.tvtimer4;

import android.content.Context;
import android.content.SharedPreferences;

final class AppPrefs {
  private static final String NAME = "tv_timer40";
  private static final String TOKEN = "tv_token";
  private static final String PAIR_CODE = "pair_code";
  private AppPrefs() {}

  static String token(Context c) {
    return prefs(c).getString(TOKEN, "");
  }

  static String pairCode(Context c) {
    return prefs(c).getString(PAIR_CODE, "");
  }

  static void save(Context c, String token, String pairCode) {
    SharedPreferences.Editor e = prefs(c).edit().putString(TOKEN, token == null ? "" : token);
    // A blank pair code or the six-dash placeholder leaves the previously saved code in place,
    // while the token is always overwritten.
    if (pairCode != null && pairCode.length() > 0 && !"------".equals(pairCode)) {
      e.putString(PAIR_CODE, pairCode);
    }
    // commit() writes synchronously before returning.
    e.commit();
  }

  static void clear(Context c) {
    prefs(c).edit().remove(TOKEN).remove(PAIR_CODE).commit();
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }
}
