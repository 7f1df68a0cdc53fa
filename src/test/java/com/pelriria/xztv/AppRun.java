/*
 * Test helper that runs MainActivity under Robolectric against a local stub server. startStub
 * starts the server once per JVM and points the JVM-wide http and https proxy properties at it;
 * after that, constructing an AppRun sets up the activity. Background threads run in real time
 * while the main looper only moves when idled, so advance and waitFor step the looper in 100 ms
 * slices with matching sleeps. screenText, click and key read and drive the activity window and
 * the latest dialog that is showing.
 */
package com.pelriria.xztv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** 测试和启动器共用：替身服务器、启动 MainActivity、按真实时间推进主线程、读屏幕文字、点击和按键。 */
final class AppRun {
    /**
     * Shared by every AppRun in the JVM; startStub is synchronized so only one server is started.
     */
    private static StubServer stub;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** 启动（每个 JVM 一次）替身服务器，并让 http/https 都经它代理。 */
    static synchronized void startStub() throws Exception {
        // The port proxied to is read back from stub.port() instead of the 0 passed in.
        if (stub == null) stub = StubServer.start(new File("stubs/data"), 0);
        proxyTo(stub.port());
    }

    /** http 和 https 都经 127.0.0.1:port 代理。 */
    static void proxyTo(int port) {
        // These are JVM-wide system properties, so they affect all code in the process that
        // honours the standard proxy settings, not just this activity.
        for (String scheme : new String[]{ "http", "https" }) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
    }

    /** 先调用 startStub（或让代理指向别处），再启动。 */
    AppRun() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // begun loadInterface when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void close() {
        // Runs pause, stop and destroy, so onDestroy releases the player and stops the proxy
        // between tests.
        controller.pause().stop().destroy();
    }

    /** 主线程的假时钟与真实时间同步推进：每 100 ms 推进一次，后台线程照常运行。 */
    static void advance(long ms) throws InterruptedException {
        // Rounds up to whole 100 ms steps: advance(250) runs steps at 0, 100 and 200, which is 300
        // ms in total.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** 推进直到条件成立；超时则失败。 */
    static void waitFor(String what, long seconds, Callable<Boolean> cond) throws Exception {
        // The condition is checked before each step, so a condition that already holds returns
        // without advancing; otherwise it gets seconds*10 checks before failing.
        for (long t = 0; t < seconds * 1000; t += 100) {
            if (cond.call()) return;
            advance(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    void waitForText(final String text, long seconds) throws Exception {
        waitFor("\"" + text + "\" on screen", seconds, new Callable<Boolean>() {
            @Override public Boolean call() { return screenText().contains(text); }
        });
    }

    /** 活动的窗口，以及正在显示的对话框的窗口。 */
    View[] roots() {
        // Only the most recent dialog is considered, and only while it is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        View main = activity.getWindow().getDecorView();
        return d != null && d.isShowing() ? new View[]{ main, d.getWindow().getDecorView() } : new View[]{ main };
    }

    /** 屏幕上可见的文字，每个控件一行（对话框在后）。 */
    String screenText() {
        StringBuilder sb = new StringBuilder();
        for (View root : roots()) collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** 按 id 名称或文字（先找完全相同的，再找包含它的）点击；列表行按条目点击。 */
    void click(String target) {
        // Resolves the target in order: resource id name, then exact text in any root, then
        // substring text. From the found view upward, the first ancestor whose parent is an
        // AdapterView gets an item click, so list rows reach onItemClick. Otherwise the first
        // clickable ancestor, starting with the view itself, is clicked.
        int id = activity.getResources().getIdentifier(target, "id", activity.getPackageName());
        View v = id != 0 ? activity.findViewById(id) : null;
        for (View root : roots()) if (v == null) v = findText(root, target, true);
        for (View root : roots()) if (v == null) v = findText(root, target, false);
        if (v == null) throw new AssertionError("nothing to click: " + target);
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c.isClickable()) { c.performClick(); return; }
        }
        v.performClick();
    }

    private static View findText(View v, String text, boolean exact) {
        // Depth-first in child order, returning the first shown match; views other than TextViews
        // are compared as empty text.
        if (!v.isShown()) return null;
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (exact ? s.equals(text) : s.contains(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text, exact);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** 按键，名称如 DPAD_UP、KEYCODE_MENU。 */
    void key(String name) {
        // Accepts names with or without the KEYCODE_ prefix and dispatches a down then an up
        // event, so onKeyDown runs as it does for a real press.
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
}
