/*
 * Unit tests of VoicePack: reading numbers as Chinese clip names, parsing and trimming WAV data,
 * and joining clips into an announcement. The private methods addNumber, parseWav and trimClip are
 * called by reflection. wav builds files by hand to test how the parser walks chunks and trims
 * silence. The announcement test collects every AudioTrack write and checks it against a length
 * rebuilt from the loaded clips, the cross-fades and the pauses.
 */
package cn.syvonor.tvtimer4;

import static cn.syvonor.tvtimer4.SoundTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoicePackTest {
    private final VoicePack voice = new VoicePack(RuntimeEnvironment.getApplication());

    /**
     * liang chooses the n_liang clip for a 2 before qian or bai, as the two 2200 cases show.
     */
    private String read(long n, boolean liang) throws Exception {
        Method m = VoicePack.class.getDeclaredMethod("addNumber", List.class, long.class, boolean.class);
        m.setAccessible(true);
        List<String> out = new ArrayList<>();
        m.invoke(voice, out, n, liang);
        return String.join(" ", out);
    }

    @Test
    public void numbersAreReadInChinese() throws Exception {
        // 10 reads as n_shi alone, and any run of zeros inside a number is read as one n0. For
        // example, 1050 gives 1 qian 0 5 shi.
        assertEquals("n0", read(0, true));
        assertEquals("n_shi", read(10, false));
        assertEquals("n_shi n2", read(12, false));
        assertEquals("n1 n_bai n0 n5", read(105, true));
        assertEquals("n1 n_qian n0 n5 n_shi", read(1050, true));
        assertEquals("n_liang n_qian n_liang n_bai", read(2200, true));
        assertEquals("n2 n_qian n2 n_bai", read(2200, false));
        assertEquals("n1 n_wan n0 n5 n_shi", read(10050, true));
        assertEquals("n_shi n_wan n0 n1 n_shi", read(100010, true));
        assertEquals("n1 n_wan n_liang n_qian", read(12000, true));
    }

    private static Object clip(byte[] wav) throws Exception {
        // parseWav is static, so it is invoked with a null target. Casting to Object passes the
        // array as one argument rather than spreading it as varargs.
        Method parse = VoicePack.class.getDeclaredMethod("parseWav", byte[].class);
        parse.setAccessible(true);
        return parse.invoke(null, (Object) wav);
    }

    private static Object trim(Object clip) throws Exception {
        // trimClip's parameter type is the clip's private class, taken from the object itself.
        Method trim = VoicePack.class.getDeclaredMethod("trimClip", clip.getClass());
        trim.setAccessible(true);
        return trim.invoke(null, clip);
    }

    /** A RIFF file with a LIST chunk before the data chunk, whose size may claim more than is there. */
    private static byte[] wav(int channels, int rate, int bits, short[] samples, int claimed) {
        // 12 bytes of RIFF header, 24 for the fmt chunk (8 + 16), 12 for the LIST chunk (8 + 4)
        // and 8 for the data header. The RIFF size is left at zero.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + 12 + 8 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(claimed);
        for (short s : samples) {
            b.putShort(s);
        }
        return b.array();
    }

    @Test
    public void wavFilesAreParsedAndTrimmedToTheirSound() throws Exception {
        short[] stereo = {1, 2, 3, 4};
        // The data chunk claims 100 bytes but only 8 follow, and the test expects exactly those 8
        // as little-endian samples 1 to 4.
        Object c = clip(wav(2, 44100, 16, stereo, 100));
        assertEquals(44100, field(c, "rate"));
        assertEquals(2, field(c, "channels"));
        assertArrayEquals(new byte[] {1, 0, 2, 0, 3, 0, 4, 0}, (byte[]) field(c, "pcm"));
        // The same samples described as 8-bit are expected to give null.
        assertNull(clip(wav(1, 8000, 8, stereo, 8)));

        // 100 silent frames, 200 loud ones, 100 silent: 8 ms (64 frames) of margin stay on each side.
        short[] mono = new short[400];
        Arrays.fill(mono, 100, 300, (short) 10000);
        byte[] pcm = (byte[]) field(trim(clip(wav(1, 8000, 16, mono, 800))), "pcm");
        // 200 loud frames plus 64 on each side make 328 frames, or 656 bytes.
        assertEquals((200 + 2 * 64) * 2, pcm.length);
        // The trimmed clip starts at original frame 36, so its frame 164 is original frame 200,
        // inside the loud run.
        assertEquals(10000, ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).getShort(64 * 2 + 100 * 2));
        assertEquals(0, pcm[0]);

        // Every sample is 200. The whole 800 bytes are expected back, so a clip with no loud part
        // is not trimmed to nothing.
        short[] quiet = new short[400];
        Arrays.fill(quiet, (short) 200);
        assertEquals(800, ((byte[]) field(trim(clip(wav(1, 8000, 16, quiet, 800))), "pcm")).length);
    }

    @Test
    public void clipsJoinWithAShortCrossFadeAndPausesOfSilence() throws Exception {
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (said) {
                said.write(data, 0, data.length);
            }
        });
        // 第一级别 | 当前 | 小盲五 | 大盲十
        assertTrue(voice.announce("next", new JSONObject().put("level", 1).put("sb", 5).put("bb", 10), null));
        Map<?, ?> clips = (Map<?, ?>) field(voice, "clips");
        // Clips within a group are cross-faded together; the groups are separated by pauses.
        String[][] groups = {{"v_di", "n1", "v_jibie"}, {"v_now"}, {"v_sb", "n5"}, {"v_bb", "n_shi"}};
        // 308 frames of 16-bit mono make 616 bytes of overlap; the pause is 4410 frames of
        // silence.
        int join = 308 * 2;
        int pause = 4410 * 2;
        // Four groups have three pauses between them.
        int expected = 3 * pause;
        for (String[] group : groups) {
            for (int i = 0; i < group.length; i++) {
                int n = ((byte[]) field(clips.get(group[i]), "pcm")).length;
                int prev = i == 0 ? 0 : ((byte[]) field(clips.get(group[i - 1]), "pcm")).length;
                // Each later clip in a group overlaps the one before by join, but never by more
                // than either clip's length. For example, a 400-byte clip after a long one
                // overlaps by only 400.
                expected += n - (i == 0 ? 0 : Math.min(join, Math.min(prev, n)));
            }
        }
        // Playback runs on another thread, so this polls for up to 10 s of real time.
        long end = System.currentTimeMillis() + 10000;
        while (said.size() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        byte[] out = said.toByteArray();
        assertEquals(expected, out.length);

        byte[] di = (byte[]) field(clips.get("v_di"), "pcm");
        byte[] now = (byte[]) field(clips.get("v_now"), "pcm");
        int afterFirst = di.length + ((byte[]) field(clips.get("n1"), "pcm")).length - join
                + ((byte[]) field(clips.get("v_jibie"), "pcm")).length - join;
        // The first clip comes out unchanged apart from its last join bytes, which are mixed with
        // n1.
        assertArrayEquals(Arrays.copyOf(di, di.length - join), Arrays.copyOf(out, di.length - join));
        // The pause after the first group must be all zero bytes.
        assertArrayEquals(new byte[pause], Arrays.copyOfRange(out, afterFirst, afterFirst + pause));
        // v_now is alone in its group and pauses surround it, so it must appear whole with no
        // cross-fade.
        assertArrayEquals(now, Arrays.copyOfRange(out, afterFirst + pause, afterFirst + pause + now.length));
    }
}
