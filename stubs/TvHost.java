// Stand-in for the TV device that runs the app; it is not a test. Under Robolectric it starts the
// board server stand-in, builds MainActivity on a 1920x1080 landscape TV screen and keeps the main
// looper running in real time until stopped (Ctrl-C) or for -Dtv.seconds. It prints a line whenever
// what the screen shows changes and saves target/screen.png from a real drawing of the screen.
// For sound it plays the device's part: MediaPlayer.create knows each raw clip, and it prints each
// countdown tick that starts and each voice (announcement or chime) written to an AudioTrack.
// Run: mvn -q test -Dtest=TvHost
package cn.syvonor.tvtimer4;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvHost {
    @Test
    public void run() throws Exception {
        BoardServer server = new BoardServer();
        server.start();
        deviceSound(RuntimeEnvironment.getApplication(), () -> System.out.println("sound: tick"));
        Map<AudioTrack, Double> voices = new ConcurrentHashMap<>();
        Map<AudioTrack, Double> seen = new HashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> voices.merge(track,
                data.length / (2.0 * format.getChannelCount() * format.getSampleRate()), Double::sum));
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
            for (Map.Entry<AudioTrack, Double> voice : voices.entrySet()) {
                // A voice is whole once nothing more was written to its track since the last look.
                if (voice.getValue().equals(seen.put(voice.getKey(), voice.getValue()))) {
                    System.out.printf("sound: voice %.1f s (%s)%n", voice.getValue(),
                            voice.getValue() < 1.5 ? "blind-up chime" : "announcement");
                    voices.remove(voice.getKey());
                }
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

    /** MediaPlayer.create knows each raw clip and its length, as on a device; onTick hears each tick start. */
    static void deviceSound(Context context, Runnable onTick) throws Exception {
        for (Field f : R.raw.class.getFields()) {
            int id = f.getInt(null);
            byte[] wav;
            try (InputStream in = context.getResources().openRawResource(id)) {
                wav = in.readAllBytes();
            }
            int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Length counts everything after a 44-byte header as sound at the header's byte rate,
            // so a clip with more chunks before its data comes out longer here than the length a
            // device reads from the data chunk.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / byteRate), 0);
            if (id == R.raw.disdis) {
                // The shadow may run one playback event several times at the same instant: one start, one tick.
                long[] last = {-1};
                info.scheduleEventAtOffset(1, (player, shadow) -> {
                    if (last[0] != SystemClock.uptimeMillis()) {
                        last[0] = SystemClock.uptimeMillis();
                        onTick.run();
                    }
                });
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id), info);
        }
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
