/*
 * Robolectric tests of the app's sounds: the level-start effect played from a SoundPool, voice
 * output written to AudioTracks, and the tick in the last ten seconds. setUp captures every
 * AudioTrack's PCM data and logs the board's remaining seconds each time the hook given to
 * TvHost.deviceSound runs. It then pairs, binds and renews, so that post can change the timer
 * directly. Reflection reads private fields of the activity to reach its sound pool and loaded
 * clips.
 */
package cn.syvonor.tvtimer4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest extends ServerTestBase {
    /**
     * Two blind levels, so levels 0 and 1 both have blinds to announce.
     */
    private static final String BLINDS = "\"blinds\":[{\"sb\":100,\"bb\":200},{\"sb\":200,\"bb\":400}]";

    /** What each AudioTrack was given, in the order the tracks appeared. */
    private final Map<AudioTrack, byte[]> voices = new ConcurrentHashMap<>();
    /**
     * A list holds the first-seen order of tracks, which the map does not keep. Both are changed
     * only while holding the lock on tracks.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final List<Long> ticks = new ArrayList<>();
    private MainActivity app;
    private String code;

    @Before
    public void setUp() throws Exception {
        // The listener can be called from an audio thread and more than once per track; each call
        // appends its chunk to that track's bytes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (tracks) {
                if (!tracks.contains(track)) {
                    tracks.add(track);
                }
                byte[] old = voices.getOrDefault(track, new byte[0]);
                byte[] all = Arrays.copyOf(old, old.length + data.length);
                System.arraycopy(data, 0, all, old.length, data.length);
                voices.put(track, all);
            }
        });
        // ticks holds the time left each time the hook runs; the tick test expects one entry per
        // second from 10 down to 1.
        TvHost.deviceSound(RuntimeEnvironment.getApplication(),
                () -> ticks.add(((BoardView) app.findViewById(R.id.board)).remainSec()));
        startServer();
        app = startApp();
        code = pairedCode(app);
        phone("/api/phone/bind", "{\"pairCode\":\"" + code + "\"}");
        phone("/api/admin/renew", "{\"pairCode\":\"" + code + "\",\"days\":1}");
    }

    private void post(boolean running, int level, int remainSec) throws Exception {
        phone("/api/phone/state", "{\"pairCode\":\"" + code + "\",\"state\":{\"timer\":{\"running\":" + running
                + ",\"level\":" + level + ",\"remainSec\":" + remainSec + "}," + BLINDS + "}}");
    }

    private int voiceCount() {
        synchronized (tracks) {
            return tracks.size();
        }
    }

    private int levelStarts() throws Exception {
        // Counts how often the pool held in the activity's sfx field has played the level-start
        // resource.
        ShadowSoundPool pool = Shadow.extract(field(field(app, "sfx"), "pool"));
        return pool.getResourcePlaybacks(R.raw.disdis123).size();
    }

    /**
     * Reads a field declared on the object's own runtime class; fields inherited from a superclass
     * are not found.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void startAndLevelChangePlayTheLevelStartSoundThenTheAnnouncement() throws Exception {
        // While the timer is paused, nothing is expected to play, even after 3 s.
        post(false, 0, 600);
        waitUntil(() -> ((BoardView) app.findViewById(R.id.board)).remainSec() == 600);
        advance(3000);
        assertEquals(0, levelStarts());
        assertEquals(0, voiceCount());

        // Starting the timer plays the level-start sound once. About 1.8 s later there is still no
        // voice track, because the announcement follows the sound.
        post(true, 0, 600);
        waitUntil(() -> levelStartsQuietly() == 1);
        advance(1500);
        Thread.sleep(300);
        assertEquals(0, voiceCount());
        // Level 1 begins with 第 一 (level numbers read 一 from clip n1).
        Map<?, ?> clips = (Map<?, ?>) field(field(app, "voice"), "clips");
        byte[] di = (byte[]) field(clips.get("v_di"), "pcm");
        waitUntil(() -> voiceCount() == 1 && voices.get(tracks.get(0)).length >= di.length);
        byte[] said = voices.get(tracks.get(0));
        // The last 1000 bytes are left out because the clip's tail is cross-faded with the next
        // clip. VoicePackTest puts that overlap at 616 bytes.
        assertArrayEquals(Arrays.copyOf(di, di.length - 1000), Arrays.copyOf(said, di.length - 1000));

        // A level change plays the sound a second time and starts a second, longer announcement
        // track.
        post(true, 1, 600);
        waitUntil(() -> levelStartsQuietly() == 2 && voiceCount() == 2 && voices.get(tracks.get(1)).length > 3 * 44100);
    }

    /**
     * Turns the checked exception into an AssertionError so levelStarts can be used inside a
     * BooleanSupplier.
     */
    private int levelStartsQuietly() {
        try {
            return levelStarts();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void lastTenSecondsTickOnceASecondAndTheChimeSoundsOnceInTheLastFifteen() throws Exception {
        // With 11 s left, already inside the last fifteen, exactly one voice track is expected,
        // with ticks from 10 to 1 and no level-start sound.
        post(true, 0, 11);
        BoardView board = app.findViewById(R.id.board);
        waitUntil(() -> board.remainSec() > 0 && voiceCount() == 1);
        waitUntil(() -> board.remainSec() == 0 && ticks.size() == 10);
        assertEquals(Arrays.asList(10L, 9L, 8L, 7L, 6L, 5L, 4L, 3L, 2L, 1L), ticks);
        assertEquals(1, voiceCount());
        assertEquals(0, levelStarts());

        // Starting from 16 s left, the second voice must wait until at most 15 s remain.
        post(true, 0, 16);
        waitUntil(() -> board.remainSec() == 16);
        advance(300);
        assertEquals(1, voiceCount());
        waitUntil(() -> voiceCount() == 2);
        assertTrue(board.remainSec() <= 15);
    }
}
