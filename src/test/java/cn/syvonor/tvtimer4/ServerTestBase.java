/*
 * Shared setup for tests that run MainActivity against BoardServer. It starts and stops the server
 * and launches activities, which are all destroyed after each test. Its helpers read views, make
 * phone and admin HTTP calls, and step Robolectric's paused main looper in line with real time. A
 * test must call startServer before it waits for a pair code. BoardServer keeps its accounts
 * across a stop, so calling startServer again restores the same tokens.
 */
package cn.syvonor.tvtimer4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs MainActivity against the board server stand-in, which board.example reaches through stubs/hosts. */
abstract class ServerTestBase {
    /**
     * The hint pairedCode waits for, together with a six-digit code.
     */
    static final String PAIR = "打开手机网页，输入这对号码";

    final BoardServer server = new BoardServer();
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * Tracks whether the server is running, so stopServer skips a server that was never started or
     * was already stopped in the test.
     */
    private boolean serving;

    @After
    public void tearDown() throws Exception {
        // Destroying every launched activity stops its retries and sockets before the next test
        // starts.
        for (ActivityController<MainActivity> c : started) {
            c.pause().stop().destroy();
        }
        stopServer();
    }

    void startServer() throws Exception {
        server.start();
        serving = true;
    }

    void stopServer() throws Exception {
        if (serving) {
            server.stop();
            serving = false;
        }
    }

    MainActivity startApp() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /** Starts the app and waits for its pair code; returns the code. */
    String pairedCode(MainActivity a) {
        waitUntil(() -> PAIR.equals(text(a, R.id.pairHint)) && text(a, R.id.pairCode).matches("\\d{6}"));
        return text(a, R.id.pairCode);
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper in step with real time until the condition holds (15 s at most). */
    static void waitUntil(BooleanSupplier condition) {
        // The loop compares wall-clock time with looper uptime, both taken at the start.
        long start = System.currentTimeMillis();
        long uptime = SystemClock.uptimeMillis();
        while (System.currentTimeMillis() - start < 15000) {
            // Advances the looper by however far real time has run ahead of it. For example, 1000
            // ms real against 980 ms looper gives an advance of 20, so delayed posts fire about
            // when they would on a device; max keeps the step from going negative.
            advance(Math.max(0, System.currentTimeMillis() - start - (SystemClock.uptimeMillis() - uptime)));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives OkHttp and socket threads time to deliver between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 15 s");
    }

    static void advance(long ms) {
        // Runs every main-looper task due within ms and moves the looper clock forward by that
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A call of the phone's or the admin's side, as a person would make it. */
    static JSONObject phone(String path, String json) throws Exception {
        // A new OkHttpClient posts JSON to ApiClient.HOST plus path. BoardServer also sends a JSON
        // body with its 400 errors, so a refused call returns ok false and does not throw.
        Request req = new Request.Builder().url(ApiClient.HOST + path)
                .post(RequestBody.create(json, MediaType.parse("application/json"))).build();
        try (Response res = new OkHttpClient().newCall(req).execute()) {
            return new JSONObject(res.body().string());
        }
    }

    /** Binds the code, renews the account and posts the state. */
    static void showBoard(String code, String state) throws Exception {
        // The order matters: BoardServer refuses a state for an unbound code, and renewing clears
        // the expiry so the board can show.
        phone("/api/phone/bind", "{\"pairCode\":\"" + code + "\"}");
        phone("/api/admin/renew", "{\"pairCode\":\"" + code + "\",\"days\":1}");
        phone("/api/phone/state", "{\"pairCode\":\"" + code + "\",\"state\":" + state + "}");
    }
}
