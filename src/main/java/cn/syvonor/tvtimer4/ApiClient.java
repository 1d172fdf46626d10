/*
 * Sends the TV's two HTTP calls to the board server through the shared 12-second-timeout CLIENT
 * and funnels both through parse(), which reads the whole body as JSON and turns a non-2xx status
 * or a missing or false "ok" flag into an exception carrying the server's "error" text. WS and
 * WS_CLIENT, the latter pinging every 15 seconds, are declared for a websocket link.
 */
package cn.syvonor.tvtimer4;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class ApiClient {
  static final String HOST = "http://board.example";
  static final String WS = "ws://board.example/ws";
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  static final OkHttpClient CLIENT = new OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).writeTimeout(12, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true).followSslRedirects(false).build();
  static final OkHttpClient WS_CLIENT = new OkHttpClient.Builder()
    .pingInterval(15, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
  private ApiClient() {}

  static JSONObject registerTv(String token) throws Exception {
    // A null or empty token sends "{}", so the request carries no token field; otherwise the body
    // is {"token": ...}.
    String body = token == null || token.length() == 0 ? "{}" : new JSONObject().put("token", token).toString();
    Request req = new Request.Builder().url(HOST + "/api/tv/register")
      .post(RequestBody.create(JSON, body)).build();
    return parse(req);
  }

  static JSONObject bootstrap(String token) throws Exception {
    Request req = new Request.Builder().url(HOST + "/api/tv/bootstrap?token=" + token).get().build();
    return parse(req);
  }

  private static JSONObject parse(Request req) throws Exception {
    // execute() blocks the calling thread until a response arrives or a timeout fires.
    Response res = CLIENT.newCall(req).execute();
    try {
      String text = res.body() == null ? "" : res.body().string();
      // A body that is not JSON, such as an HTML error page, throws here before the status check,
      // so the caller gets a parse error rather than the fallback message.
      JSONObject out = new JSONObject(text);
      if (!res.isSuccessful() || !out.optBoolean("ok", false)) {
        throw new Exception(out.optString("error", "服务器连接失败"));
      }
      return out;
    } finally {
      if (res != null) {
        res.close();
      }
    }
  }
}
