/*
 * Robolectric tests that drive MainActivity through its views, key events and lifecycle, and that
 * call LXGame directly. launch() builds a resumed activity and reads its private engine field by
 * reflection. fromGame() then plays the game script's side by invoking the interface the activity
 * registered as "sendToNative". toGame() reads back what the activity sent through "sendToJS", in
 * order. Sign-in, registration, guest and pay requests go over HTTP to the PlatformApi server
 * whose URL startApi() puts into the "lxgame.api" property before any test runs. Each wait for an
 * answer goes through waitFor().
 */
package com.brarilio.pirate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilio.LXGame;
import com.brarilio.mxhdw.android.R;
import com.brarilio.stub.PlatformApi;

import com.sun.net.httpserver.HttpServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EgretNativeAndroid engine;

    @BeforeClass
    public static void startApi() throws Exception {
        // This runs once for the class, so every test's LXGame talks to the same in-memory account
        // server.
        System.setProperty("lxgame.api", new PlatformApi().url());
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume, so the engine is already in
        // its resumed state when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The field is found by name, so renaming nativeAndroid in MainActivity breaks every test
        // here.
        Field field = MainActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        engine = (EgretNativeAndroid) field.get(activity);
    }

    /** Lets the main looper run, in steps of 50 ms of its clock, until done holds (a Volley answer, a timer tick). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 200 rounds. That is about 4 s of real sleep and 10 s of looper
        // time, after which the assertion below fails instead of the test hanging.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // The real sleep gives background network threads time to deliver before the looper
            // runs what they posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    private void fromGame(String message) {
        // The get gives null, and this call throws, if the activity never registered
        // "sendToNative".
        engine.interfaces.get("sendToNative").callback(message);
    }

    private List<String> toGame() {
        // This is null until the activity has sent something on "sendToJS", so callers index into
        // it only after a reply is expected.
        return engine.sent.get("sendToJS");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void type(String account, String password) {
        ((TextView) view(R.id.edit_login_account)).setText(account);
        ((TextView) view(R.id.edit_login_psd)).setText(password);
    }

    private static boolean toastStartsWith(String prefix) {
        String text = ShadowToast.getTextOfLatestToast();
        return text != null && text.startsWith(prefix);
    }

    private SharedPreferences saved() {
        return activity.getSharedPreferences("lx_user_info", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsLoadingAndLoginWithSavedAccountAndRunsEngine() throws Exception {
        // The account is seeded before launch so that onCreate can prefill both fields from it.
        RuntimeEnvironment.getApplication().getSharedPreferences("lx_user_info", Context.MODE_PRIVATE).edit()
                .putString("account", "alice").putString("password", "pw-a").commit();
        launch();
        assertEquals(View.VISIBLE, view(R.id.rl_bg).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_login).getVisibility());
        assertEquals("正在初始化...", ((TextView) view(R.id.textView)).getText().toString());
        assertSame(view(R.id.rl_game), engine.getRootFrameLayout().getParent());
        assertTrue(engine.gameUrl.endsWith("index.html?isNative=1"));
        assertEquals("alice", ((TextView) view(R.id.edit_login_account)).getText().toString());
        assertEquals("pw-a", ((TextView) view(R.id.edit_login_psd)).getText().toString());
        ImageView bar = (ImageView) view(R.id.lx_pb_progress);
        // The starting level is recorded first, so the wait proves the bar moves on its own clock
        // with no progress message from the game.
        int level = bar.getDrawable().getLevel();
        waitFor(() -> bar.getDrawable().getLevel() > level);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(view(R.id.edit_login_psd), 0);
        // Tapping the login panel is expected to hide the soft keyboard opened just before.
        view(R.id.rl_login).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals("resumed", engine.state);
        controller.pause();
        assertEquals("paused", engine.state);
        controller.stop().destroy();
        // The real sleeps and idles give any leftover timer the chance to post. An unchanged level
        // afterwards shows the progress timer stopped with destroy.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        int stopped = bar.getDrawable().getLevel();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, bar.getDrawable().getLevel());
    }

    @Test
    public void backKeyToastsThenExitsOnASecondPress() throws Exception {
        launch();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No clock advances between the two presses, so the second one falls inside the activity's
        // exit window.
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals("exited", engine.state);
    }

    @Test
    public void loginChecksFieldsThenSendsUserInfoOnceTheGameStarted() throws Exception {
        launch();
        // An empty account is refused locally with a toast before any request is made.
        type("", "pw");
        view(R.id.btn_login_start).performClick();
        assertEquals("账号或密码不能为空！", ShadowToast.getTextOfLatestToast());

        boolean[] registered = new boolean[1];
        // Bob is registered straight through the LXGame singleton the activity set up, so the
        // login below has an account to match.
        LXGame.getInstance().register("bob", "pw-b", (stat, data, msg) -> registered[0] = stat == LXGame.Stat.Success);
        waitFor(() -> registered[0]);
        // game_start is sent before login, so the user_info reply can go out as soon as login
        // succeeds.
        fromGame("{\"type\":\"game_start\"}");
        type("bob", "wrong");
        view(R.id.btn_login_start).performClick();
        waitFor(() -> toastStartsWith("登录失败："));
        // A failed login leaves the panel up for another try.
        assertEquals(View.VISIBLE, view(R.id.rl_login).getVisibility());

        type("bob", "pw-b");
        view(R.id.btn_login_start).performClick();
        waitFor(() -> view(R.id.rl_login).getVisibility() == View.INVISIBLE);
        assertEquals("bob", saved().getString("account", null));
        assertEquals("pw-b", saved().getString("password", null));
        // The username here is what the server's user/info answer holds for the login token.
        JSONObject userInfo = new JSONObject(toGame().get(toGame().size() - 1));
        assertEquals("user_info", userInfo.getString("type"));
        assertEquals("bob", userInfo.getJSONObject("data").getString("username"));
    }

    @Test
    public void registerTogglesThePanelAndRefusesATakenName() throws Exception {
        launch();
        TextView start = (TextView) view(R.id.btn_login_start);
        TextView toggle = (TextView) view(R.id.btn_login_register);
        // Each toggle swaps the two button labels, so three clicks leave the panel in register
        // mode.
        toggle.performClick();
        assertEquals("完成注册", start.getText().toString());
        assertEquals("已有账号", toggle.getText().toString());
        toggle.performClick();
        assertEquals("开始游戏", start.getText().toString());
        assertEquals("立即注册", toggle.getText().toString());

        toggle.performClick();
        type("carol", "pw-c");
        start.performClick();
        waitFor(() -> view(R.id.rl_login).getVisibility() == View.INVISIBLE);
        assertEquals("carol", saved().getString("account", null));
        // The panel is invisible but still in register mode, so this sends carol again. The
        // server's putIfAbsent finds the name taken and refuses it.
        start.performClick();
        waitFor(() -> toastStartsWith("注册失败："));
    }

    @Test
    public void oneKeyPlayShowsSavesAndCapturesTheNewAccountThenClosesThePanel() throws Exception {
        launch();
        view(R.id.btn_login_onekey_play).performClick();
        TextView account = (TextView) view(R.id.edit_login_account);
        // The server names guests "guest" plus six digits, so the prefix shows its answer reached
        // the field.
        waitFor(() -> account.getText().toString().startsWith("guest"));
        assertEquals(View.VISIBLE, view(R.id.login_screen_cap).getVisibility());
        assertEquals(account.getText().toString(), saved().getString("account", null));
        assertEquals(((TextView) view(R.id.edit_login_psd)).getText().toString(), saved().getString("password", null));
        // listFiles gives null if the folder was never made, and the length check then throws,
        // failing the test.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "GameStudio/Account").listFiles();
        assertTrue(shots.length > 0 && shots[0].getName().endsWith(".png"));
        waitFor(() -> view(R.id.login_screen_cap).getVisibility() == View.GONE
                && view(R.id.rl_login).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void bridgeAnswersPlatformProgressAndNetworkErrorAndDropsNonJson() throws Exception {
        launch();
        // The non-JSON message must produce no reply, which is why the platform answer is expected
        // at index 0.
        fromGame("not json");
        fromGame("{\"type\":\"game_platform\"}");
        JSONObject platform = new JSONObject(toGame().get(0)).getJSONObject("data");
        assertEquals("lxgame", platform.getString("platform_id"));
        assertEquals("com.brarilio.mxhdw.android", platform.getString("bundle_id"));

        fromGame("{\"type\":\"progress_res\",\"data\":{\"progress\":40}}");
        // With 40 the level is 186 + (int)(0.4 × 9627) = 186 + 3850 = 4036.
        assertEquals(186 + (int) (0.4 * (9813 - 186)), ((ImageView) view(R.id.lx_pb_progress)).getDrawable().getLevel());
        assertEquals("正在加载游戏资源(40%)", ((TextView) view(R.id.textView)).getText().toString());
        fromGame("{\"type\":\"progress_res\",\"data\":{\"progress\":100}}");
        assertEquals("即将进入游戏", ((TextView) view(R.id.textView)).getText().toString());
        // At 100 the background stays until 500 ms of looper time pass.
        assertEquals(View.VISIBLE, view(R.id.rl_bg).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, view(R.id.rl_bg).getVisibility());

        fromGame("{\"type\":\"network_error\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无法连接到网络，是否重试？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"type\":\"restart\"}", toGame().get(toGame().size() - 1));
        fromGame("{\"type\":\"network_error\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exited", engine.state);
        // Only the platform answer and the restart were sent back. Progress, network_error and the
        // non-JSON message added nothing.
        assertEquals(2, toGame().size());
    }

    @Test
    public void payFromTheGameIsRefusedWhileUnpaid() throws Exception {
        launch();
        fromGame("{\"type\":\"pay\",\"data\":{\"goods_id\":\"g1\",\"amount\":6}}");
        waitFor(() -> toastStartsWith("支付失败："));
    }

    @Test
    public void successWithoutDataFailsLoginAndOneKeyPlayAndCreatesNoAccount() throws Exception {
        // Port 0 lets the system pick a free loopback port. Every path answers code 0 with no
        // data.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] body = "{\"code\":0}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The old value is restored right after init, so the test relies on init having taken the
        // URL at that point.
        String api = System.setProperty("lxgame.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        LXGame game = LXGame.getInstance().init(RuntimeEnvironment.getApplication(), "116", false, true);
        System.setProperty("lxgame.api", api);
        List<LXGame.Stat> stats = new ArrayList<>();
        game.login("dave", "pw-d", (stat, data, msg) -> stats.add(stat));
        // The second callback would add null if an account were handed out. The exact list below
        // shows it never runs.
        game.oneKeyPlay((stat, data, msg) -> stats.add(stat), (name, password) -> stats.add(null));
        // Both calls must answer before the check. Both are Fail, so the order of their answers
        // does not matter.
        waitFor(() -> stats.size() > 1);
        assertEquals(List.of(LXGame.Stat.Fail, LXGame.Stat.Fail), stats);
        server.stop(0);
    }

    @Test
    public void destroyDropsQueuedCallbacksAndGetInstanceGivesANewObject() throws Exception {
        LXGame game = LXGame.getInstance().init(RuntimeEnvironment.getApplication(), "116", false, true);
        boolean[] called = new boolean[1];
        // A null account callback is passed, and destroy comes before the request can answer.
        game.oneKeyPlay((stat, data, msg) -> called[0] = true, null);
        game.destroy();
        // The sleep lets the request finish, and the idle runs anything it posted. The callback
        // still must not run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called[0]);
        // After destroy the singleton is replaced, so later getInstance calls start from a new
        // object.
        assertNotSame(game, LXGame.getInstance());
    }
}
