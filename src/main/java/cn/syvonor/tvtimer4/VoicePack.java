/*
 * Loads raw WAV resources into 16-bit PCM clips when constructed, trimming silence and fading
 * their edges, then builds spoken announcements as lists of clip names mixed with "pause" markers.
 * Numbers are split into digit and unit clips for thousands, hundreds, tens and ten-thousands.
 * play() hands a copy of each list to a single background thread, and a shared generation counter
 * lets every newer request or release() cancel older ones. That thread crossfades the clips into
 * one buffer, leaves silence for pauses, and streams the result through one AudioTrack that is
 * only swapped under trackLock.
 */
package cn.syvonor.tvtimer4;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 本地扑克语音包：v_* 为串起来的部件，n* 为单个数字部件。
 */
final class VoicePack {
    /**
     * Only multiplied into byte counts in playNow and trimClip. GAP_MS of 0 means adjacent clips
     * touch, PAUSE_MS is the silence per "pause" marker, JOIN_MS is the crossfade length and
     * EDGE_MS is the margin kept around trimmed sound; at 22050 Hz mono, JOIN_MS gives
     * 22050*14/1000 = 308 frames = 616 bytes.
     */
    private static final int GAP_MS = 0;
    private static final int PAUSE_MS = 200;
    private static final int JOIN_MS = 14;
    private static final int EDGE_MS = 8;

    /**
     * pcm holds little-endian 16-bit interleaved samples, because parseWav rejects other bit
     * depths; rate and channels come from the WAV fmt chunk.
     */
    private static final class Clip {
        byte[] pcm;
        int rate;
        int channels;
    }

    private final Context context;
    private final boolean ready;
    /**
     * clips is filled only by the constructor and emptied by release(). playGen is bumped by every
     * play and by release, so work tagged with an older value stops. track is read and replaced
     * only while holding trackLock.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Map<String, Clip> clips = new HashMap<>();
    private final ExecutorService playIo = Executors.newSingleThreadExecutor();
    private final AtomicInteger playGen = new AtomicInteger();
    private AudioTrack track;
    private final Object trackLock = new Object();

    /**
     * A name whose resource is missing or fails to parse is left out of clips. ready needs only
     * the listed subset; other missing clips are silently skipped when a sequence plays.
     */
    VoicePack(Context ctx) {
        context = ctx.getApplicationContext();
        String[] names = {
            "v_di", "v_jibie", "v_now", "v_sb", "v_bb", "v_ante", "v_nextlv", "v_rest", "v_fen", "v_end",
            "mz",
            "n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9", "n_shi", "n_bai", "n_qian", "n_wan", "n_liang"
        };
        for (String name : names) {
            Clip c = load(name);
            if (c != null) clips.put(name, c);
        }
        ready = clips.containsKey("v_di") && clips.containsKey("v_jibie")
            && clips.containsKey("v_now") && clips.containsKey("v_sb") && clips.containsKey("v_bb")
            && clips.containsKey("v_nextlv") && clips.containsKey("n1") && clips.containsKey("n_bai")
            && clips.containsKey("v_end");
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Returns true once a sequence is queued, and false when not ready, when lv is null or when
     * event is unknown. "pause" entries break the crossfade chain and insert PAUSE_MS of silence.
     */
    boolean announce(String event, JSONObject lv, JSONObject nx) {
        if (!ready || lv == null) return false;
        List<String> parts = new ArrayList<>();
        if ("break".equals(event)) {
            parts.add("v_rest");
            int m = lv.optInt("breakMin", 0);
            if (m > 0) {
                addNumber(parts, m);
                parts.add("v_fen");
            }
        } else if ("finished".equals(event)) {
            parts.add("v_end");
        } else if (isLevelCall(event)) {
            parts.add("v_di");
            // The level number is read with leadMode false, so a 2 uses the n2 clip when it was
            // loaded.
            addNumber(parts, lv.optInt("level", 1), false);
            parts.add("v_jibie");
            parts.add("pause");
            parts.add("v_now");
            parts.add("pause");
            parts.add("v_sb");
            addNumber(parts, lv.optInt("sb", 0));
            parts.add("pause");
            parts.add("v_bb");
            addNumber(parts, lv.optInt("bb", 0));
            int ante = lv.optInt("ante", 0);
            if (ante > 0) {
                parts.add("pause");
                parts.add("v_ante");
                addNumber(parts, ante);
            }
            if (nx != null) {
                parts.add("pause");
                parts.add("v_nextlv");
                parts.add("pause");
                parts.add("v_sb");
                addNumber(parts, nx.optInt("sb", 0));
                parts.add("pause");
                parts.add("v_bb");
                addNumber(parts, nx.optInt("bb", 0));
            }
        } else {
            return false;
        }
        return play(parts);
    }

    /**
     * Depends only on the mz clip being loaded, not on ready.
     */
    boolean playBlindUpgrade() {
        if (!clips.containsKey("mz")) return false;
        List<String> parts = new ArrayList<>();
        parts.add("mz");
        return play(parts);
    }

    static boolean isLevelCall(String event) {
        return "start".equals(event) || "next".equals(event) || "level-up".equals(event);
    }

    /**
     * Bumping playGen first makes a queued task return on its first check and a running write loop
     * stop before its next chunk. After shutdownNow, play() returns false.
     */
    void release() {
        playGen.incrementAndGet();
        playIo.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        synchronized (trackLock) {
            stopTrack();
        }
        clips.clear();
    }

    /**
     * The list is copied so later changes by the caller cannot reach the worker. A task whose
     * generation was overtaken before it ran does nothing.
     */
    private boolean play(List<String> parts) {
        if (parts == null || parts.isEmpty() || playIo.isShutdown()) return false;
        final List<String> copy = new ArrayList<>(parts);
        final int gen = playGen.incrementAndGet();
        playIo.execute(new Runnable() {
            @Override
            public void run() {
                if (gen != playGen.get()) return;
                playNow(copy, gen);
            }
        });
        return true;
    }

    /**
     * Unknown names are dropped, and so are clips whose rate or channel count differ from the
     * first clip, because one AudioTrack plays a single format. If no clip remains, nothing plays.
     */
    private void playNow(List<String> parts, int gen) {
        Clip first = null;
        List<Object> seq = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            String name = parts.get(i);
            if ("pause".equals(name)) {
                seq.add("pause");
                continue;
            }
            Clip c = clips.get(name);
            if (c == null) continue;
            if (first == null) first = c;
            else if (c.rate != first.rate || c.channels != first.channels) continue;
            seq.add(c);
        }
        if (first == null) return;
        // Two bytes per sample per channel. Example at 22050 Hz mono: pauseBytes = 4410 frames * 2
        // = 8820 bytes.
        int bytesPerFrame = first.channels * 2;
        int gapBytes = Math.max(0, (first.rate * GAP_MS / 1000) * bytesPerFrame);
        int pauseBytes = Math.max(bytesPerFrame, (first.rate * PAUSE_MS / 1000) * bytesPerFrame);
        int joinBytes = Math.max(bytesPerFrame, (first.rate * JOIN_MS / 1000) * bytesPerFrame);
        // This first pass sizes the buffer with the same rules as the second pass, so w never
        // passes total. Each overlap is min(joinBytes, previous length, this length); with
        // joinBytes 616 and clips of 10000 then 300 bytes, the overlap is 300 and the second clip
        // adds no length.
        int total = 0;
        boolean hadClip = false;
        int prevLen = 0;
        for (int i = 0; i < seq.size(); i++) {
            Object o = seq.get(i);
            if (o instanceof Clip) {
                int n = ((Clip) o).pcm.length;
                if (hadClip) {
                    int overlap = Math.min(joinBytes, Math.min(prevLen, n));
                    total += gapBytes + n - overlap;
                } else {
                    total += n;
                }
                hadClip = true;
                prevLen = n;
            } else {
                total += pauseBytes;
                hadClip = false;
                prevLen = 0;
            }
        }
        if (total <= 0) return;
        byte[] mix = new byte[total];
        int w = 0;
        hadClip = false;
        prevLen = 0;
        // Pause markers only advance w, so the freshly zeroed array supplies their silence.
        for (int i = 0; i < seq.size(); i++) {
            Object o = seq.get(i);
            if (o instanceof Clip) {
                byte[] pcm = ((Clip) o).pcm;
                if (hadClip) {
                    int overlap = Math.min(joinBytes, Math.min(prevLen, pcm.length));
                    w += gapBytes;
                    // The head of this clip is blended into the last overlap bytes already
                    // written, then the rest is copied after them; when tail is 0 the whole clip
                    // is absorbed by the crossfade.
                    mixOverlap(mix, w - overlap, pcm, 0, overlap);
                    int tail = pcm.length - overlap;
                    if (tail > 0) {
                        System.arraycopy(pcm, overlap, mix, w, tail);
                        w += tail;
                    }
                } else {
                    System.arraycopy(pcm, 0, mix, w, pcm.length);
                    w += pcm.length;
                }
                hadClip = true;
                prevLen = pcm.length;
            } else {
                w += pauseBytes;
                hadClip = false;
                prevLen = 0;
            }
        }
        // Mixing can take a while, so the generation is checked again before touching audio.
        if (gen != playGen.get()) return;
        int channelOut = first.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minBuf = AudioTrack.getMinBufferSize(first.rate, channelOut, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the format is unsupported, so a
        // fixed chunk size is used instead.
        if (minBuf <= 0) minBuf = 4096;
        AudioTrack t;
        synchronized (trackLock) {
            // Checked again under the lock so a release() that ran meanwhile cannot be followed by
            // a new track. Stopping the old track first keeps one track at most.
            if (gen != playGen.get()) return;
            stopTrack();
            try {
                t = new AudioTrack(AudioManager.STREAM_MUSIC, first.rate, channelOut,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, 8192), AudioTrack.MODE_STREAM);
                track = t;
            } catch (Throwable e) {
                stopTrack();
                return;
            }
        }
        try {
            t.play();
            // Writes in chunks of minBuf, checking the generation between chunks so cancellation
            // takes effect within one chunk. A finished track stays in place until the next play
            // or release stops it.
            for (int off = 0; off < mix.length;) {
                if (gen != playGen.get()) return;
                int chunk = Math.min(minBuf, mix.length - off);
                int wrote = t.write(mix, off, chunk);
                if (wrote < 0) return;
                off += wrote;
            }
        } catch (Throwable ignored) {
            synchronized (trackLock) {
                // Stops the track only if it is still the current one, so a track installed by
                // other code is left alone.
                if (track == t) stopTrack();
            }
        }
    }

    /**
     * Callers hold trackLock. stop() can throw for a track that was never initialized; release()
     * still runs afterwards.
     */
    private void stopTrack() {
        if (track == null) return;
        try {
            track.stop();
        } catch (Exception ignored) {}
        track.release();
        track = null;
    }

    // ── 数字分解 ─────────────────────────────────────────────────

    private void addNumber(List<String> out, long v) {
        addNumber(out, v, true);
    }

    /**
     * @param leadMode true=数字 2 读作「两」；
     *                 false=数字 2 读作「二」（缺少 n2 时仍读作「两」）。
     */
    private void addNumber(List<String> out, long v, boolean leadMode) {
        // Negative values are clamped and read as n0.
        v = Math.max(0, v);
        if (v == 0) {
            out.add("n0");
            return;
        }
        if (v >= 100000000L) {
            addNumber(out, v / 100000000L, leadMode);
            addNumber(out, v % 100000000L, leadMode);
            return;
        }
        // Example 10050: addSection(1) gives n1, then n_wan; the remainder 50 lies in 1..999, so
        // n0 is added, then n5 n_shi. The remainder is read with isTopSection false, so 10010 ends
        // in n0 n1 n_shi.
        if (v >= 10000L) {
            addSection(out, v / 10000L, true, leadMode);
            out.add("n_wan");
            long rem = v % 10000L;
            if (rem > 0 && rem < 1000) out.add("n0");
            if (rem > 0) addSection(out, rem, false, leadMode);
            return;
        }
        addSection(out, v, true, leadMode);
    }

    /**
     * Handles 0..9999. A zero clip marks an empty hundreds place after a thousand, or an empty
     * tens place between a hundred and a ones digit. Example 1005: n1 n_qian n0 n5. Example 15 as
     * top section: n_shi n5, with no leading one.
     */
    private void addSection(List<String> out, long v, boolean isTopSection, boolean leadMode) {
        int qian = (int) (v / 1000);
        int bai = (int) ((v / 100) % 10);
        int shi = (int) ((v / 10) % 10);
        int ge = (int) (v % 10);
        if (qian > 0) {
            addDigit(out, qian, leadMode);
            out.add("n_qian");
        }
        if (bai > 0) {
            addDigit(out, bai, leadMode);
            out.add("n_bai");
        } else if (qian > 0 && (shi > 0 || ge > 0)) {
            out.add("n0");
        }
        if (shi > 0) {
            if (shi == 1 && qian == 0 && bai == 0 && isTopSection) {
                out.add("n_shi");
            } else {
                addDigit(out, shi, leadMode);
                out.add("n_shi");
            }
        } else if (bai > 0 && ge > 0) {
            out.add("n0");
        }
        if (ge > 0) {
            addDigit(out, ge, leadMode);
        }
    }

    /**
     * Callers pass only 1..9, and for digits other than 2 the built name matches the loaded clip
     * names.
     */
    private void addDigit(List<String> out, int d, boolean leadMode) {
        if (d == 2 && !leadMode) {
            if (clips.containsKey("n2")) out.add("n2");
            else out.add("n_liang");
        } else if (d == 2) {
            out.add("n_liang");
        } else {
            out.add("n" + d);
        }
    }

    // ── 加载 / 解析 ──────────────────────────────────────────────

    private Clip load(String name) {
        // getIdentifier returns 0 when there is no raw resource with that name. Any read or parse
        // failure also yields null, so the constructor just omits that clip.
        int res = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (res == 0) return null;
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(res);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return trimClip(parseWav(bo.toByteArray()));
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 去掉 WAV 两端静音并做淡入淡出。
     */
    private static Clip trimClip(Clip src) {
        // Inputs under 4 bytes or 8 frames are returned untouched. The threshold scales with the
        // loudest frame: a peak of 22000 gives 1000, a peak of 3000 gives the floor 280. If no
        // frame is above it, start stays 0 and end the last frame, so the whole clip is kept. At
        // 22050 Hz, pad is 176 frames and the fade is 88 frames. The same Clip is modified and
        // returned.
        if (src == null || src.pcm == null || src.pcm.length < 4) return src;
        int bytesPerFrame = Math.max(1, src.channels) * 2;
        int frameCount = src.pcm.length / bytesPerFrame;
        if (frameCount < 8) return src;
        int peak = 1;
        for (int f = 0; f < frameCount; f++) {
            int amp = framePeak(src.pcm, f * bytesPerFrame, bytesPerFrame);
            if (amp > peak) peak = amp;
        }
        int thresh = Math.max(280, peak / 22);
        int start = 0;
        int end = frameCount - 1;
        for (int f = 0; f < frameCount; f++) {
            if (framePeak(src.pcm, f * bytesPerFrame, bytesPerFrame) > thresh) {
                start = f;
                break;
            }
        }
        for (int f = frameCount - 1; f >= start; f--) {
            if (framePeak(src.pcm, f * bytesPerFrame, bytesPerFrame) > thresh) {
                end = f;
                break;
            }
        }
        int pad = Math.max(1, src.rate * EDGE_MS / 1000);
        start = Math.max(0, start - pad);
        end = Math.min(frameCount - 1, end + pad);
        int newFrames = Math.max(1, end - start + 1);
        byte[] out = new byte[newFrames * bytesPerFrame];
        System.arraycopy(src.pcm, start * bytesPerFrame, out, 0, out.length);
        fadeEdges(out, bytesPerFrame, Math.max(1, src.rate * 4 / 1000));
        src.pcm = out;
        return src;
    }

    /**
     * Takes the largest absolute sample across channels; negating -32768 fits in an int.
     */
    private static int framePeak(byte[] pcm, int off, int bytesPerFrame) {
        int peak = 0;
        for (int i = 0; i + 1 < bytesPerFrame; i += 2) {
            int s = (short) (pcm[off + i] & 0xff | (pcm[off + i + 1] << 8));
            int a = s < 0 ? -s : s;
            if (a > peak) peak = a;
        }
        return peak;
    }

    /**
     * Frame i from each end is scaled by (i+1)/f, so the outermost frames get 1/f. The fade is
     * capped at a quarter of the length, so the two ramps never meet.
     */
    private static void fadeEdges(byte[] pcm, int bytesPerFrame, int fadeFrames) {
        int frames = pcm.length / bytesPerFrame;
        int f = Math.min(fadeFrames, frames / 4);
        if (f < 1) return;
        for (int i = 0; i < f; i++) {
            scaleFrame(pcm, i * bytesPerFrame, bytesPerFrame, i + 1, f);
            scaleFrame(pcm, (frames - 1 - i) * bytesPerFrame, bytesPerFrame, i + 1, f);
        }
    }

    /**
     * Integer division truncates toward zero, and the result is written back little-endian.
     */
    private static void scaleFrame(byte[] pcm, int off, int bytesPerFrame, int num, int den) {
        for (int i = 0; i + 1 < bytesPerFrame; i += 2) {
            int s = (short) (pcm[off + i] & 0xff | (pcm[off + i + 1] << 8));
            s = s * num / den;
            pcm[off + i] = (byte) s;
            pcm[off + i + 1] = (byte) (s >> 8);
        }
    }

    /**
     * A linear crossfade in which the weight of the existing mix falls as the incoming clip rises;
     * with 4 samples, sample 1 becomes (3a + b) / 4. The bounds check stops at the end of either
     * array.
     */
    private static void mixOverlap(byte[] mix, int mixOff, byte[] pcm, int pcmOff, int bytes) {
        if (bytes < 2 || mixOff < 0 || pcmOff < 0) return;
        int samples = bytes / 2;
        for (int i = 0; i < samples; i++) {
            int mi = mixOff + i * 2;
            int pi = pcmOff + i * 2;
            if (mi + 1 >= mix.length || pi + 1 >= pcm.length) break;
            int a = (short) (mix[mi] & 0xff | (mix[mi + 1] << 8));
            int b = (short) (pcm[pi] & 0xff | (pcm[pi + 1] << 8));
            int m = (a * (samples - i) + b * i) / samples;
            mix[mi] = (byte) m;
            mix[mi + 1] = (byte) (m >> 8);
        }
    }

    /**
     * Skips the 12-byte RIFF header and walks chunks. Offsets +10, +12 and +22 from a fmt chunk
     * start hold the channels, sample rate and bits per sample, and the defaults apply if no fmt
     * chunk is seen. The walk stops at the data chunk, whose length is clamped to the bytes
     * actually present.
     */
    private static Clip parseWav(byte[] data) {
        if (data == null || data.length < 44) return null;
        int pos = 12;
        int rate = 22050, channels = 1, bits = 16, dataOff = -1, dataLen = 0;
        while (pos + 8 <= data.length) {
            String id = new String(data, pos, 4);
            int size = u32(data, pos + 4);
            if ("fmt ".equals(id) && pos + 24 <= data.length) {
                channels = u16(data, pos + 10);
                rate = u32(data, pos + 12);
                bits = u16(data, pos + 22);
            } else if ("data".equals(id)) {
                dataOff = pos + 8;
                dataLen = Math.min(size, data.length - dataOff);
                break;
            }
            pos += 8 + size;
        }
        if (dataOff < 0 || bits != 16 || channels < 1) return null;
        byte[] pcm = new byte[dataLen];
        System.arraycopy(data, dataOff, pcm, 0, dataLen);
        Clip c = new Clip();
        c.pcm = pcm;
        c.rate = rate;
        c.channels = channels;
        return c;
    }

    /**
     * Both helpers read little-endian; u32 puts the fourth byte in the sign bit, so values of 2^31
     * or more come back negative.
     */
    private static int u16(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8);
    }

    private static int u32(byte[] d, int o) {
        return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8) | ((d[o + 2] & 0xff) << 16) | ((d[o + 3] & 0xff) << 24);
    }
}
