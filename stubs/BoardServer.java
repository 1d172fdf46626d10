// Stand-in for the board server at http://board.example (ApiClient.HOST); it is not the real server.
// It serves what the TV app calls (register, bootstrap, the /ws socket), the phone's side (bind a
// pair code, post the board's state, unbind), the admin's side (renew an account's time) and the
// pictures in stubs/img, on okhttp's mockwebserver at 127.0.0.1:80. stubs/hosts, given to the JVM
// with -Djdk.net.hosts.file, points board.example at this machine.
package cn.syvonor.tvtimer4;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

public final class BoardServer {
    private static final File IMAGES = new File("stubs/img");
    private static final long DAY_MS = 24L * 3600 * 1000;

    private static final class Tv {
        String token;
        String pairCode;
        boolean bound;
        long paidUntil;
        JSONObject state = new JSONObject();
        WebSocket socket;
    }

    private final Map<String, Tv> byToken = new HashMap<>();
    private final Map<String, Tv> byCode = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private MockWebServer http;
    private int hellos;

    /** Starts serving; the accounts outlive a stop, so a restart keeps them. */
    public synchronized void start() throws IOException {
        http = new MockWebServer();
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        http.start(InetAddress.getByName("127.0.0.1"), 80);
    }

    /** How many TV sockets have said hello. */
    public synchronized int hellos() {
        return hellos;
    }

    /** Stops serving and drops every open socket. */
    public void stop() throws IOException {
        http.shutdown();
    }

    private MockResponse handle(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/ws")) {
            return new MockResponse().withWebSocketUpgrade(new TvSocket());
        }
        if (path.startsWith("/img/")) {
            return image(path.substring(5));
        }
        try {
            JSONObject in = request.getBodySize() > 0
                    ? new JSONObject(request.getBody().readUtf8()) : new JSONObject();
            String code = in.optString("pairCode");
            JSONObject out;
            switch (path) {
                case "/api/tv/register": out = register(in.optString("token")); break;
                case "/api/tv/bootstrap": out = bootstrap(request.getRequestUrl().queryParameter("token")); break;
                case "/api/phone/bind": out = bind(code); break;
                case "/api/phone/state": out = post(code, in.optJSONObject("state")); break;
                case "/api/phone/unbind": out = unbind(code); break;
                case "/api/admin/renew": out = renew(code, in.optInt("days", 30)); break;
                default: return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(out.toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody("{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private synchronized JSONObject register(String token) throws Exception {
        Tv tv = byToken.get(token);
        if (tv == null) {
            tv = new Tv();
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder hex = new StringBuilder();
            for (byte x : b) {
                hex.append(String.format("%02x", x));
            }
            tv.token = hex.toString();
            do {
                tv.pairCode = String.format("%06d", random.nextInt(1000000));
            } while (byCode.containsKey(tv.pairCode));
            byToken.put(tv.token, tv);
            byCode.put(tv.pairCode, tv);
        }
        return new JSONObject().put("ok", true).put("token", tv.token).put("pairCode", tv.pairCode)
                .put("bound", tv.bound).put("expired", expired(tv));
    }

    private synchronized JSONObject bootstrap(String token) throws Exception {
        Tv tv = find(byToken, token);
        return new JSONObject().put("ok", true).put("bound", tv.bound).put("data", data(tv));
    }

    private synchronized JSONObject bind(String code) throws Exception {
        Tv tv = find(byCode, code);
        tv.bound = true;
        return push(tv);
    }

    private synchronized JSONObject post(String code, JSONObject state) throws Exception {
        Tv tv = find(byCode, code);
        if (!tv.bound) {
            throw new IllegalStateException("配对码未绑定");
        }
        tv.state = state == null ? new JSONObject() : state;
        JSONObject timer = tv.state.optJSONObject("timer");
        if (timer != null && timer.optBoolean("running") && !timer.has("endsAt")) {
            timer.put("endsAt", System.currentTimeMillis() + timer.optLong("remainSec") * 1000L);
        }
        return push(tv);
    }

    private synchronized JSONObject unbind(String code) throws Exception {
        Tv tv = find(byCode, code);
        byCode.remove(tv.pairCode);
        byToken.remove(tv.token);
        if (tv.socket != null) {
            tv.socket.send("{\"type\":\"unbound\"}");
        }
        return new JSONObject().put("ok", true);
    }

    private synchronized JSONObject renew(String code, int days) throws Exception {
        Tv tv = find(byCode, code);
        tv.paidUntil = Math.max(tv.paidUntil, System.currentTimeMillis()) + days * DAY_MS;
        return push(tv);
    }

    private static Tv find(Map<String, Tv> map, String key) {
        Tv tv = map.get(key);
        if (tv == null) {
            throw new IllegalArgumentException("设备未注册：" + key);
        }
        return tv;
    }

    /** A bound account is expired until an admin renews it. */
    private static boolean expired(Tv tv) {
        return tv.bound && System.currentTimeMillis() >= tv.paidUntil;
    }

    private static JSONObject data(Tv tv) throws Exception {
        return new JSONObject(tv.state.toString()).put("serverNow", System.currentTimeMillis())
                .put("expired", expired(tv));
    }

    private static String message(String type, Tv tv) throws Exception {
        return new JSONObject().put("type", type).put("bound", tv.bound).put("pairCode", tv.pairCode)
                .put("data", data(tv)).toString();
    }

    private static JSONObject push(Tv tv) throws Exception {
        if (tv.socket != null) {
            tv.socket.send(message("state", tv));
        }
        return new JSONObject().put("ok", true).put("data", data(tv));
    }

    private final class TvSocket extends WebSocketListener {
        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (BoardServer.this) {
                try {
                    JSONObject hello = new JSONObject(text);
                    Tv tv = byToken.get(hello.optString("token"));
                    if (!"tv".equals(hello.optString("type"))) {
                        return;
                    }
                    hellos++;
                    if (tv == null) {
                        ws.send(new JSONObject().put("type", "error").put("error", "设备未注册，请重新配对").toString());
                        return;
                    }
                    tv.socket = ws;
                    ws.send(message("ready", tv));
                } catch (Exception e) {
                    ws.close(1003, "bad message");
                }
            }
        }
    }

    private static MockResponse image(String name) {
        File file = new File(IMAGES, name);
        if (!name.matches("[\\w.-]+") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
