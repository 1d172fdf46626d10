/*
 * Robolectric tests of the board screen: each pairs MainActivity with BoardServer, posts a
 * tournament state through the phone API and checks what BoardView shows. boardShowing brings a
 * test to a visible, counting board. drawnText reads back the text calls recorded on Robolectric's
 * shadow canvas, so most checks match strings rather than pixels. The picture test instead renders
 * the window under native graphics and samples pixel colours. The last two tests call BoardView's
 * timer and formatting methods directly, with no server.
 */
package cn.syvonor.tvtimer4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class BoardTest extends ServerTestBase {
    /**
     * The outer brace is left open on purpose: callers append "}" or extra fields and then "}".
     * With 754 s left the clock reads 12:34, so "12:3" still matches while the test runs for a few
     * seconds.
     */
    private static final String STATE = "{\"timer\":{\"running\":true,\"level\":1,\"remainSec\":754},"
            + "\"blinds\":[{\"sb\":100,\"bb\":200},{\"sb\":200,\"bb\":400},{\"sb\":300,\"bb\":600}],"
            + "\"display\":{\"title\":\"周末深筹赛\",\"subtitle\":\"\",\"players\":86,\"hands\":1234,\"winners\":9,"
            + "\"startStack\":20000,\"totalChips\":1720000,\"avgStack\":34400}";

    /**
     * Binds, renews and posts the state, then waits for the board to be visible with time left,
     * which shows that the posted state has been applied.
     */
    private MainActivity boardShowing(String state) throws Exception {
        startServer();
        MainActivity a = startApp();
        showBoard(pairedCode(a), state);
        BoardView board = a.findViewById(R.id.board);
        waitUntil(() -> board.getVisibility() == View.VISIBLE && board.remainSec() > 0);
        return a;
    }

    /** The texts that the board draws, one a line. */
    private static String drawnText(BoardView board) {
        // The bitmap only gives draw a target; the texts are read from the shadow's history, not
        // from pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        StringBuilder out = new StringBuilder();
        // Each drawText call becomes one line, so a pattern such as "\n86\n" matches a text drawn
        // exactly as "86" and not as part of a longer one.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            out.append(shadow.getDrawnTextEvent(i).text).append('\n');
        }
        return out.toString();
    }

    @Test
    public void boundBoardShowsThePostedState() throws Exception {
        // Appending "}" closes STATE with no extra fields. Once the board shows, the pair pane
        // must be gone.
        MainActivity a = boardShowing(STATE + "}");
        BoardView board = a.findViewById(R.id.board);
        assertEquals(View.GONE, a.findViewById(R.id.pairPane).getVisibility());
        String shown = drawnText(board);
        // Both 200 / 400 and 300 / 600 are expected for level 1. Amounts get separators, for
        // example 1234 as "1,234". One expected text is not in STATE, so the board must supply it
        // itself.
        for (String s : new String[] {"周末深筹赛", "自定义店铺名称", "12:3", "200 / 400", "300 / 600",
                "\n2\n", "\n86\n", "1,234", "\n9\n", "20,000", "1,720,000", "34,400"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        // The server fixed endsAt when the state was posted, so some seconds have passed:
        // remainSec must lie in 751..754.
        assertTrue("" + board.remainSec(), board.remainSec() > 750 && board.remainSec() <= 754);

        // Moves to level 2, the last of the three blinds, and empties the title. The trailing "}}"
        // closes both STATE and the request body.
        phone("/api/phone/state", "{\"pairCode\":\"" + text(a, R.id.pairCode) + "\",\"state\":"
                + STATE.replace("\"level\":1", "\"level\":2").replace("周末深筹赛", "") + "}}");
        // Waiting on a drawn text rather than on remainSec, because the time left stays above zero
        // across both posts.
        waitUntil(() -> drawnText(board).contains("最后一级"));
        shown = drawnText(board);
        assertTrue(shown, shown.contains("自定义赛事标题") && shown.contains("300 / 600"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void picturesFromRelativeUrlsShowOnTheBoard() throws Exception {
        // Each chip has a relative url, a value and an optional extra field; only the blue chip
        // gets size "l".
        String chip = "{\"url\":\"/img/chip-%s.png\",\"value\":%d%s}";
        // The logo, background and chip URLs are paths only, so the app must resolve them against
        // the server host that serves /img/.
        MainActivity a = boardShowing(STATE + ",\"logoUrl\":\"/img/logo.png\",\"bgUrl\":\"/img/bg.png\",\"chips\":["
                + String.format(chip, "green", 25, "") + "," + String.format(chip, "blue", 1000, ",\"size\":\"l\"")
                + "," + String.format(chip, "orange", 5000, "") + "]}");
        View root = a.getWindow().getDecorView();
        // The qualifiers make the window 1920 by 1080 at mdpi, so the sampled coordinates are in
        // the same units as the layout's dp.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // logo, first chip, large chip, third chip, and the background photo darkened
        waitUntil(() -> {
            root.draw(new Canvas(screen));
            return near(screen.getPixel(258, 99), 0xd62828) && near(screen.getPixel(436, 932), 0x2a9d8f)
                    && near(screen.getPixel(960, 908), 0x277da1) && near(screen.getPixel(1484, 932), 0xf77f00)
                    && near(screen.getPixel(1900, 1070), 0x3d1c5a);
        });
    }

    /**
     * Compares red, green and blue each within 11 and ignores alpha. For example, a red channel of
     * 0xd0 against 0xd6 differs by 6 and passes.
     */
    private static boolean near(int pixel, int rgb) {
        return Math.abs(Color.red(pixel) - (rgb >> 16 & 0xff)) < 12
                && Math.abs(Color.green(pixel) - (rgb >> 8 & 0xff)) < 12
                && Math.abs(Color.blue(pixel) - (rgb & 0xff)) < 12;
    }

    @Test
    public void clockFollowsTheServerTimeNotTheTvTime() throws Exception {
        BoardView board = new BoardView(RuntimeEnvironment.getApplication());
        // The server clock is set an hour ahead of the device. Only by counting from serverNow
        // does the board get 90; counting from the device clock would give about 3690.
        long serverNow = System.currentTimeMillis() + 3600_000L;
        board.apply(new JSONObject().put("serverNow", serverNow)
                .put("timer", new JSONObject().put("running", true).put("endsAt", serverNow + 90_000L)));
        assertEquals(90, board.remainSec());
        // A paused timer carries remainSec itself and no endsAt.
        board.apply(new JSONObject().put("timer", new JSONObject().put("running", false).put("remainSec", 75)));
        assertEquals(75, board.remainSec());
        // 75 s gives "01:15", and a negative time is expected to clamp to "00:00".
        assertEquals("01:15", BoardView.formatMmSs(75));
        assertEquals("00:00", BoardView.formatMmSs(-3));
    }

    @Test
    public void amountsGetThousandsSeparators() {
        // Digits are grouped by threes with commas, and a negative amount is expected to show as
        // "0".
        assertEquals("999", BoardView.money(999));
        assertEquals("1,000", BoardView.money(1000));
        assertEquals("12,345,678", BoardView.money(12345678));
        assertEquals("0", BoardView.money(-5));
    }
}
