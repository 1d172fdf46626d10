/*
 * Robolectric tests of pairing between MainActivity and BoardServer. They cover registration and
 * its saved token and code, the recover button, retries while the server is down, expiry and
 * renewal, unbinding, socket errors, reconnection, and a destroyed activity staying silent. Timing
 * is checked by stepping the paused main looper through advance and by sleeping in real time so
 * network threads can catch up. The server's hello count shows whether the app opened a new
 * socket.
 */
package cn.syvonor.tvtimer4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends ServerTestBase {
    /**
     * A paused, single-level state, just enough for the board to become visible.
     */
    private static final String STATE = "{\"timer\":{\"running\":false,\"level\":0,\"remainSec\":600},"
            + "\"blinds\":[{\"sb\":100,\"bb\":200}]}";

    @Test
    public void startShowsAndSavesThePairCodeAndARestartKeepsIt() throws Exception {
        startServer();
        MainActivity a = startApp();
        String code = pairedCode(a);
        String token = AppPrefs.token(a);
        assertEquals(code, AppPrefs.pairCode(a));
        // BoardServer makes a token from 16 random bytes written as hex, which gives 32
        // characters.
        assertEquals(32, token.length());

        // The second activity shares the same preferences. Its code is read before any wait, so
        // the saved code must show at once, and registering with the saved token must return the
        // same code.
        MainActivity b = startApp();
        assertEquals(code, text(b, R.id.pairCode));
        assertEquals(code, pairedCode(b));
        assertEquals(token, AppPrefs.token(b));
    }

    @Test
    public void recoverReconnectsOnTapAndRegistersAfreshOnLongPress() throws Exception {
        startServer();
        MainActivity a = startApp();
        String code = pairedCode(a);
        Button recover = a.findViewById(R.id.pairRecover);

        // A tap shows the connecting hint at once, then pairs again under the same code.
        recover.performClick();
        assertEquals("正在连接服务器…", text(a, R.id.pairHint));
        assertEquals(code, pairedCode(a));

        // A long press drops the saved token; the server hands out a new code, and that code must
        // be saved.
        recover.performLongClick();
        waitUntil(() -> !code.equals(text(a, R.id.pairCode)) && PAIR.equals(text(a, R.id.pairHint)));
        assertEquals(text(a, R.id.pairCode), AppPrefs.pairCode(a));
    }

    @Test
    public void unreachableServerIsRetriedEveryFiveSeconds() throws Exception {
        // No server is running yet, so registration fails and the retry hint appears.
        MainActivity a = startApp();
        waitUntil(() -> "连不上服务器，5 秒后重试".equals(text(a, R.id.pairHint)));
        startServer();
        // The server is now up, but only 4800 ms of looper time have passed, so the 5 s retry must
        // not have run yet.
        advance(4800);
        // The real-time sleep lets any early network call finish, and advance(0) runs whatever it
        // posted, so an early retry would change the hint.
        Thread.sleep(300);
        advance(0);
        assertEquals("连不上服务器，5 秒后重试", text(a, R.id.pairHint));
        // The last 200 ms reach the 5 s mark, and this time the retry pairs.
        advance(200);
        pairedCode(a);
    }

    @Test
    public void expiredAccountShowsTheRenewalHintInsteadOfTheBoard() throws Exception {
        startServer();
        MainActivity a = startApp();
        String code = pairedCode(a);
        // Binding without renewing leaves paidUntil at zero, so BoardServer reports the account as
        // expired.
        phone("/api/phone/bind", "{\"pairCode\":\"" + code + "\"}");
        waitUntil(() -> "账号已到期，请管理员续时".equals(text(a, R.id.pairHint)));
        assertEquals(View.GONE, a.findViewById(R.id.board).getVisibility());

        // Renewing pushes a state with expired false over the socket, and the board must then
        // appear.
        phone("/api/admin/renew", "{\"pairCode\":\"" + code + "\",\"days\":1}");
        waitUntil(() -> a.findViewById(R.id.board).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unbindFromThePhoneRegistersAfreshWithANewCode() throws Exception {
        startServer();
        MainActivity a = startApp();
        String code = pairedCode(a);
        showBoard(code, STATE);
        waitUntil(() -> a.findViewById(R.id.board).getVisibility() == View.VISIBLE);

        // Records every pair-hint text and marks any set off the main thread, to show that the
        // unbind handling reaches the views through the main looper.
        List<String> hints = new ArrayList<>();
        ((TextView) a.findViewById(R.id.pairHint)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                hints.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off the main thread: ") + s);
            }
        });
        // BoardServer removes both the token and the code, then sends "unbound" on the open
        // socket.
        phone("/api/phone/unbind", "{\"pairCode\":\"" + code + "\"}");
        waitUntil(() -> !code.equals(text(a, R.id.pairCode)));
        String fresh = pairedCode(a);
        assertEquals(fresh, AppPrefs.pairCode(a));
        assertEquals(View.GONE, a.findViewById(R.id.board).getVisibility());
        assertTrue(hints.toString(), hints.indexOf("已解绑，正在重新生成配对码…") >= 0);
        assertFalse(hints.toString(), hints.toString().contains("off the main thread"));
    }

    @Test
    public void aDestroyedActivityNeitherRetriesNorOpensASocket() throws Exception {
        // This activity fails to register and is destroyed while its 5 s retry is pending.
        ActivityController<MainActivity> failed = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> "连不上服务器，5 秒后重试".equals(text(failed.get(), R.id.pairHint)));
        failed.pause().stop().destroy();
        startServer();
        // This one is destroyed while its registration is still on the way.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        // Steps past the retry delay, gives the network threads real time, then runs anything they
        // posted.
        advance(5000);
        Thread.sleep(1500);
        advance(2000);
        // hellos counts only socket hello messages, so zero means neither activity opened a
        // socket.
        assertEquals(0, server.hellos());
    }

    @Test
    public void socketErrorTextShowsOnThePairPane() throws Exception {
        startServer();
        MainActivity a = startApp();
        pairedCode(a);
        // A server that has lost its accounts refuses the saved token on the socket.
        stopServer();
        BoardServer blank = new BoardServer();
        blank.start();
        try {
            waitUntil(() -> "设备未注册，请重新配对".equals(text(a, R.id.pairHint)));
        } finally {
            // tearDown stops only the field server, so this one must be stopped here.
            blank.stop();
        }
    }

    @Test
    public void droppedSocketReconnectsAfterOneAndAHalfSeconds() throws Exception {
        startServer();
        MainActivity a = startApp();
        String code = pairedCode(a);
        waitUntil(() -> server.hellos() == 1);
        // A restarted BoardServer keeps its accounts, so the saved token is still valid.
        stopServer();
        startServer();
        // Gives the client real time to see that the socket dropped.
        Thread.sleep(500);
        // 1400 ms of looper time is short of the 1.5 s delay, so the hello count must still be
        // one.
        advance(1400);
        Thread.sleep(300);
        assertEquals(1, server.hellos());
        // The last 100 ms reaches 1500 ms and the app reconnects.
        advance(100);
        waitUntil(() -> server.hellos() == 2);

        // A state posted after the reconnect must reach the board, so the server holds the new
        // socket.
        showBoard(code, STATE);
        waitUntil(() -> a.findViewById(R.id.board).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aReplacedSocketDoesNotReconnect() throws Exception {
        startServer();
        MainActivity a = startApp();
        pairedCode(a);
        waitUntil(() -> server.hellos() == 1);
        // A tap opens a second socket, which replaces the first.
        a.findViewById(R.id.pairRecover).performClick();
        waitUntil(() -> server.hellos() == 2);
        // Steps well past the 1.5 s reconnect delay twice. If the replaced socket's closing caused
        // a reconnect, the count would reach 3.
        Thread.sleep(300);
        advance(3000);
        Thread.sleep(300);
        advance(3000);
        assertEquals(2, server.hellos());
    }

    @Test
    public void placeholderCodeIsNotSaved() {
        Context c = RuntimeEnvironment.getApplication();
        // "------" must not overwrite the saved pair code, but its token is still stored.
        AppPrefs.save(c, "t1", "123456");
        AppPrefs.save(c, "t2", "------");
        assertEquals("123456", AppPrefs.pairCode(c));
        assertEquals("t2", AppPrefs.token(c));
    }
}
