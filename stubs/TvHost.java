// Stand-in for the TV device that runs the app; it is not a test. Under Robolectric it starts the
// board server stand-in, builds MainActivity on a 1920x1080 landscape TV screen and keeps the main
// looper running in real time until stopped (Ctrl-C) or for -Dtv.seconds. It prints a line whenever
// what the screen shows changes and saves target/screen.png from a real drawing of the screen.
// Run: mvn -q test -Dtest=TvHost
package cn.syvonor.tvtimer4;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {
    @Test
    public void run() throws Exception {
        BoardServer server = new BoardServer();
        server.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        long seconds = Long.getLong("tv.seconds", Long.MAX_VALUE / 2000);
        long start = System.currentTimeMillis();
        long uptime = SystemClock.uptimeMillis();
        long saved = 0;
        String shown = "";
        while (System.currentTimeMillis() - start < seconds * 1000) {
            long lag = (System.currentTimeMillis() - start) - (SystemClock.uptimeMillis() - uptime);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, lag)));
            String now = describe(activity);
            if (!now.equals(shown)) {
                System.out.println("screen: " + now);
                shown = now;
            }
            if (System.currentTimeMillis() - saved >= 1000) {
                saveScreen(activity.getWindow().getDecorView());
                saved = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        saveScreen(activity.getWindow().getDecorView());
        controller.pause().stop().destroy();
        server.stop();
    }

    private static String describe(MainActivity activity) {
        BoardView board = activity.findViewById(R.id.board);
        if (board.getVisibility() == View.VISIBLE) {
            return "board " + BoardView.formatMmSs(board.remainSec());
        }
        return "pair code " + ((TextView) activity.findViewById(R.id.pairCode)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.pairHint)).getText();
    }

    private static void saveScreen(View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
