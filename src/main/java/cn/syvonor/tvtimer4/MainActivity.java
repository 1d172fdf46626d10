/*
 * Pairs the TV with the server and then shows a live blinds timer. A worker thread registers the
 * token and shows the pair code, pulls one state over HTTP, then opens a WebSocket. Each state
 * goes through applyState, which switches between the pair pane and the board on the main thread.
 * A 250 ms tick redraws the board and drives the countdown and level-up sounds. wsGen numbers each
 * socket, so callbacks and reconnects from a replaced or destroyed socket do nothing. onDestroy
 * sets stopping so that no new socket or retry starts.
 */
package cn.syvonor.tvtimer4;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 盲注大屏：未绑定时显示配对码，绑定后切到大屏。
 */
public class MainActivity extends Activity {
    private BoardView board;
    private View pairPane;
    private TextView pairCodeView;
    private TextView pairHint;

    private SfxHelper sfx;
    /**
     * While true, the next state only sets the baseline for announcements. It is reset whenever
     * the pair pane is shown.
     */
    private boolean firstState = true;
    private int lastLevel = Integer.MIN_VALUE;
    /** 上次朗读去重键：事件 + 级别 + 盲注 + endsAt，用于跳过重复的 state。*/
    private String lastSpeakKey = "";
    /** 升盲提示音是否可再次触发；剩余超过 15 秒时重新就绪。*/
    private boolean blindUpgradeArmed = true;
    /** 延后朗读的任务，换级或回到配对页时取消。*/
    private Runnable pendingSpeak;
    /**
     * Running flag of the previous state. Together with lastLevel it tells a start event from a
     * level change.
     */
    private boolean lastRunning;
    /** 最近一次应用到大屏的状态，供滴答判断是否在计时。*/
    private JSONObject lastData;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebSocket socket;
    /**
     * Generation of the current socket. It is bumped by connectWs and onDestroy, and each listener
     * compares it with the generation it was created with.
     */
    private int wsGen;

    private String token = "";
    private boolean bound;
    /**
     * Set once in onDestroy. It stops new sockets and pending boot retries.
     */
    private boolean stopping;
    /** 账号到期标记：为 true 时显示到期提示。*/
    private boolean expired;

    /** 每 250ms 重绘大屏并检查倒数音效。*/
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (board != null && board.getVisibility() == View.VISIBLE) {
                board.invalidate();
                tickVoice();
            }
            // Reposts itself every time, even while the board is hidden, until onDestroy removes
            // it.
            ui.postDelayed(this, 250L);
        }
    };

    private final Runnable retryBoot = new Runnable() {
        @Override
        public void run() {
            if (stopping) {
                return;
            }
            // bootstrap does blocking network calls, so it runs on a new thread and never on the
            // main looper.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bootstrap(false);
                }
            }).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮。
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        pairPane = findViewById(R.id.pairPane);
        board = findViewById(R.id.board);
        pairCodeView = findViewById(R.id.pairCode);
        pairHint = findViewById(R.id.pairHint);

        // Shows the last saved pair code before the server answers.
        String last = AppPrefs.pairCode(this);
        if (last.length() > 0) {
            pairCodeView.setText(last);
        }

        Button recover = findViewById(R.id.pairRecover);
        recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reconnectNow(false);
            }
        });
        // A long press does a hard reconnect: saved prefs and the token are cleared, so the server
        // issues a new pairing.
        recover.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                reconnectNow(true);
                return true;
            }
        });

        voice = new VoicePack(this);
        sfx = new SfxHelper(this);
        token = AppPrefs.token(this);
        // Starts the tick loop. It runs for the activity's whole life.
        ui.post(tick);
        reconnectNow(false);
    }

    private void reconnectNow(boolean hard) {
        if (hard) {
            AppPrefs.clear(this);
            token = "";
        }
        hint("正在连接服务器…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                bootstrap(hard);
            }
        }).start();
    }

    /**
     * Runs on a worker thread. If registration fails, the pair pane shows an error and a retry is
     * scheduled after 5 s. If only the HTTP state fetch fails, the WebSocket is still opened.
     */
    private void bootstrap(boolean forceNew) {
        try {
            // Sending an empty old token asks the server for a new registration.
            String old = forceNew ? "" : token;
            JSONObject reg = ApiClient.registerTv(old);
            token = reg.optString("token");
            final String code = reg.optString("pairCode", "------");
            bound = reg.optBoolean("bound", false);
            expired = reg.optBoolean("expired", false);
            AppPrefs.save(this, token, code);

            ui.post(new Runnable() {
                @Override
                public void run() {
                    pairCodeView.setText(code);
                    if (expired) {
                        showPair("账号已到期，请管理员续时");
                    } else if (bound) {
                        hint("已绑定，正在进入大屏…");
                    } else {
                        showPair("打开手机网页，输入这对号码");
                    }
                }
            });

            // 先通过 HTTP 拉取一次状态，再连 WebSocket。
            try {
                JSONObject boot = ApiClient.bootstrap(token);
                bound = boot.optBoolean("bound", bound);
                JSONObject data = boot.optJSONObject("data");
                if (data != null) {
                    applyState(data, bound);
                }
            } catch (Exception ignored) {
                // 失败时由 WebSocket 补上。
            }

            connectWs(token);
        } catch (Exception e) {
            ui.post(new Runnable() {
                @Override
                public void run() {
                    showPair("连不上服务器，5 秒后重试");
                }
            });
            // Removing before posting keeps at most one retry pending.
            ui.removeCallbacks(retryBoot);
            ui.postDelayed(retryBoot, 5000L);
        }
    }

    private synchronized void connectWs(final String tvToken) {
        // A bootstrap still on its way when the activity is destroyed opens no socket.
        if (stopping) {
            return;
        }
        // The generation is bumped before the old socket is cancelled, so its onClosed or
        // onFailure sees a mismatch and does not start a reconnect.
        final int gen = ++wsGen;
        WebSocket old = socket;
        socket = null;
        if (old != null) {
            old.cancel();
        }
        Request request = new Request.Builder().url(ApiClient.WS).build();
        socket = ApiClient.WS_CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (gen != wsGen) {
                    return;
                }
                // The first message identifies this TV by its token. Until it is sent, the server
                // has no state to push.
                ws.send("{\"type\":\"tv\",\"token\":\"" + tvToken + "\"}");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                if (gen != wsGen) {
                    return;
                }
                try {
                    JSONObject msg = new JSONObject(text);
                    String type = msg.optString("type");
                    final JSONObject data = msg.optJSONObject("data");
                    if ("error".equals(type)) {
                        final String err = msg.optString("error", "连接失败");
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                showPair(err);
                            }
                        });
                        return;
                    }
                    if ("unbound".equals(type)) {
                        ui.post(new Runnable() {
                            @Override
                            public void run() {
                                // A hard reconnect clears the token, so bootstrap registers afresh
                                // and a new pair code appears.
                                reconnectNow(true);
                                showPair("已解绑，正在重新生成配对码…");
                            }
                        });
                        return;
                    }
                    if ("ready".equals(type) || "state".equals(type)) {
                        bound = msg.optBoolean("bound", bound);
                        final String code = msg.optString("pairCode", "");
                        if (code.length() > 0) {
                            ui.post(new Runnable() {
                                @Override
                                public void run() {
                                    pairCodeView.setText(code);
                                }
                            });
                        }
                        // A message with no data object makes applyState return without changing
                        // the screen.
                        applyState(data, bound);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (gen != wsGen) {
                    return;
                }
                // The socket closed on its own, so a new one is tried after the 1.5 s delay in
                // reconnectWs.
                reconnectWs(tvToken, gen);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (gen != wsGen) {
                    return;
                }
                reconnectWs(tvToken, gen);
            }
        });
    }

    /**
     * Waits 1.5 s on the main thread, then reconnects only if nothing newer happened. For example,
     * if socket 3 fails but bootstrap opens socket 4 meanwhile, the queued run sees 3 != 4 and
     * returns.
     */
    private void reconnectWs(final String tvToken, final int gen) {
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopping || gen != wsGen) {
                    return;
                }
                connectWs(tvToken);
            }
        }, 1500L);
    }

    private void applyState(final JSONObject data, final boolean nowBound) {
        if (data == null) {
            return;
        }
        // 先记录到期状态，再在主线程决定显示配对页还是大屏。
        expired = data.optBoolean("expired", false);
        // expired is written on the calling thread; the posted runnable reads it when it runs on
        // the main thread.
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (expired) {
                    // 已到期：回到带提示的配对页。
                    showPair("账号已到期，请管理员续时");
                    return;
                }
                if (!nowBound) {
                    showPair("打开手机网页，输入这对号码");
                    return;
                }
                // The board takes the new state before lastData and the announcement check see it,
                // so the next tick reads a matching remainSec.
                board.apply(data);
                lastData = data;
                maybeAnnounce(data);
                pairPane.setVisibility(View.GONE);
                board.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 语音包：朗读盲注并播放升盲提示音。*/
    private VoicePack voice;

    private void tickVoice() {
        if (board == null || lastData == null) {
            return;
        }
        JSONObject timer = lastData.optJSONObject("timer");
        // running comes from the last applied state, while remain is computed by the board and
        // changes between server messages.
        boolean running = timer != null && timer.optBoolean("running", false);
        long remain = board.remainSec();
        if (sfx != null) {
            sfx.maybeTick(running, remain);
        }
        maybeBlindUpgrade(running, remain);
    }

    private void maybeBlindUpgrade(boolean running, long remain) {
        // The level-up sound fires once inside the 1–15 s window. It is re-armed only when more
        // than 15 s remain, for example at the start of the next level. A pause inside the window
        // leaves the flag as it is.
        if (running && remain <= 15L && remain >= 1L) {
            // 有待播朗读时不播升盲提示音。
            if (blindUpgradeArmed && pendingSpeak == null) {
                blindUpgradeArmed = false;
                if (voice != null) {
                    voice.playBlindUpgrade();
                }
            }
        } else if (remain > 15L) {
            blindUpgradeArmed = true;
        }
    }

    /**
     * 计时开始或级别变化时先播提示音，延后朗读本级与下级盲注。
     */
    private void maybeAnnounce(JSONObject data) {
        JSONObject timer = data.optJSONObject("timer");
        JSONArray blinds = data.optJSONArray("blinds");
        if (timer == null || blinds == null) {
            return;
        }
        int level = timer.optInt("level", 0);
        boolean running = timer.optBoolean("running", false);
        // The first state after start or after the pair pane only sets the baseline.
        if (firstState) {
            firstState = false;
            lastLevel = level;
            lastRunning = running;
            return; // 首个状态只记录基线，不朗读。
        }
        String event = null;
        // If the timer starts and the level changes in the same state, the event is "start".
        if (running && !lastRunning) {
            event = "start";
        } else if (level != lastLevel) {
            event = "next";
        }
        lastLevel = level;
        lastRunning = running;
        if (event == null) {
            return;
        }
        // level indexes blinds from 0, but the spoken level is 1-based: index 0 becomes level 1.
        // next is null at the last level.
        JSONObject cur = blinds.optJSONObject(level);
        JSONObject next = blinds.optJSONObject(level + 1);
        if (cur == null) {
            return;
        }

        JSONObject lv = new JSONObject();
        try {
            lv.put("level", level + 1);
            lv.put("sb", cur.optInt("sb", 0));
            lv.put("bb", cur.optInt("bb", 0));
            lv.put("ante", cur.optInt("ante", 0));
        } catch (Exception e) {
            return;
        }

        // 朗读去重键 = 事件 + 级别 + 盲注 + endsAt。
        String speakKey = event + ":" + level + ":" + cur.optInt("sb") + "/" + cur.optInt("bb")
                + ":" + timer.opt("endsAt");
        if (speakKey.equals(lastSpeakKey)) {
            return;
        }
        lastSpeakKey = speakKey;
        // Only one spoken announcement is ever queued. A newer event replaces one that has not
        // played yet.
        cancelPendingSpeak();
        pendingSpeak = new Runnable() {
            @Override
            public void run() {
                pendingSpeak = null;
                if (voice != null) {
                    voice.announce("next", lv, next);
                }
            }
        };
        if (sfx != null) {
            sfx.playLevelStart();
        }
        // Speech waits for the start sound plus 1 s, or 800 ms if there is no sound helper.
        ui.postDelayed(pendingSpeak, sfx == null ? 800L : sfx.startFollowDelayMs());
    }

    private void cancelPendingSpeak() {
        if (pendingSpeak != null) {
            ui.removeCallbacks(pendingSpeak);
            pendingSpeak = null;
        }
    }

    private void hint(String text) {
        pairHint.setText(text);
    }

    private void showPair(String text) {
        // Marks the TV unbound and clears every announcement baseline. The next bound state then
        // starts again as the first state.
        bound = false;
        // 回到配对页：重置朗读基线；lastRunning 不归零。
        firstState = true;
        lastLevel = Integer.MIN_VALUE;
        lastSpeakKey = "";
        cancelPendingSpeak();
        lastData = null;
        board.setVisibility(View.GONE);
        pairPane.setVisibility(View.VISIBLE);
        pairHint.setText(text);
    }

    @Override
    protected void onDestroy() {
        // Locks the same monitor as connectWs. A connect already running on a worker either
        // finishes first, and its socket is cancelled below, or it sees stopping and returns.
        synchronized (this) {
            stopping = true;
            // Bumping the generation makes the live socket's listener and any queued reconnect
            // ignore everything that follows.
            wsGen++;
        }
        cancelPendingSpeak();
        ui.removeCallbacks(tick);
        ui.removeCallbacks(retryBoot);
        if (socket != null) {
            socket.cancel();
        }
        if (voice != null) {
            voice.release();
        }
        if (sfx != null) {
            sfx.release();
        }
        super.onDestroy();
    }
}
