/*
 * Plays two effects from raw resources looked up by name. A SoundPool sample marks the start of a
 * level, and a MediaPlayer clip ticks each second of the final countdown. The activity calls
 * playLevelStart on a level event, uses startFollowDelayMs to delay speech until the sound ends,
 * and feeds maybeTick on every tick. release frees both players, after which playLevelStart does
 * nothing.
 */
package cn.syvonor.tvtimer4;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * 轻量音效：开级提示音与倒数滴答。
 */
final class SfxHelper {
    private final Context context;
    private SoundPool pool;
    private int startSoundId;
    /**
     * Becomes true when the sample id is non-zero or the pool reports a load with status 0.
     */
    private boolean startReady;
    /**
     * Kept at 2000 ms when the resource is missing or the duration probe fails.
     */
    private int startDurationMs = 2000;
    /** 倒数滴答播放器。*/
    private MediaPlayer tickPlayer;
    /** 上次已播滴答的整秒数，用于同一秒只响一次。*/
    private int lastTickSec = -1;

    SfxHelper(Context context) {
        this.context = context.getApplicationContext();
        // At most 2 streams play at once, on the music stream.
        pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means success. Loads of other samples are ignored.
                if (status == 0 && sampleId == startSoundId) {
                    startReady = true;
                }
            }
        });
        int startRes = rawId("disdis123");
        if (startRes != 0) {
            startSoundId = pool.load(this.context, startRes, 1);
            startReady = startSoundId != 0;
            // SoundPool does not report durations, so a short-lived MediaPlayer reads the length
            // and is released at once. The minimum is 400 ms, so a 250 ms clip gives a follow
            // delay of 1400 ms.
            MediaPlayer probe = MediaPlayer.create(this.context, startRes);
            if (probe != null) {
                startDurationMs = Math.max(400, probe.getDuration());
                probe.release();
            }
        }
        // 滴答音取自 raw/disdis。
        int tickRes = rawId("disdis");
        if (tickRes != 0) {
            tickPlayer = MediaPlayer.create(this.context, tickRes);
            if (tickPlayer != null) {
                tickPlayer.setVolume(1f, 1f);
            }
        }
    }

    /**
     * 开级提示音时长再加 1 秒，作为后续朗读的延后时间。
     */
    int startFollowDelayMs() { return startDurationMs + 1000; }

    void playLevelStart() {
        if (pool == null || !startReady || startSoundId == 0) {
            return;
        }
        pool.play(startSoundId, 1f, 1f, 1, 0, 1f);
    }

    /** 计时中剩余 10..1 秒时每秒响一声滴答，同一秒只响一次。*/
    void maybeTick(boolean running, long remainSec) {
        // Resetting outside the window lets the next countdown tick again at the same seconds.
        if (!running || remainSec < 1 || remainSec > 10) {
            lastTickSec = -1; // 离开倒数区间时重置
            return;
        }
        // With 250 ms ticks, remain reads 10 four times in a row but ticks once; the next tick
        // comes at 9.
        int sec = (int) remainSec;
        if (sec == lastTickSec) {
            return;
        }
        lastTickSec = sec;
        playTick();
    }

    /** 从头播放滴答音。*/
    private void playTick() {
        if (tickPlayer == null) {
            return;
        }
        try {
            // Pausing and rewinding to 0 restarts a tick that is still sounding instead of letting
            // it overlap.
            if (tickPlayer.isPlaying()) {
                tickPlayer.pause();
            }
            tickPlayer.seekTo(0);
            tickPlayer.start();
        } catch (Exception ignored) {
        }
    }

    void release() {
        if (pool != null) {
            pool.release();
            // Nulling the pool makes later playLevelStart calls return at once.
            pool = null;
        }
        startReady = false;
        startSoundId = 0;
        if (tickPlayer != null) {
            try {
                tickPlayer.release();
            } catch (Exception ignored) {
            }
            tickPlayer = null;
        }
    }

    private int rawId(String name) {
        // Returns 0 when the package has no raw resource with that name. Callers then skip that
        // sound.
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
