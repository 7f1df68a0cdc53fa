/*
 * Drives the whole app through AppRun, with AppRun.startStub run before each test. start waits for
 * the row "1  CCTV-1", pick opens the drawer and chooses a group then a channel, and waitForLine
 * treats Prefs.lastGoodLine as the sign that a line played. Each test works on one app, and
 * tearDown closes it if one was created.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** 从应用启动开始、经替身服务器走完每项功能。频道见 stubs/data/www/list.tv.example/channels.txt。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class MainActivityTest {
    private static final String CCTV1_HLS = "http://hls.tv.example/live/cctv1/index.m3u8";
    private static final String CCTV1_TS = "http://iptv.tv.example:4022/rtp/239.3.1.1:8000";
    private AppRun app;
    private Prefs prefs;

    @Before
    public void setUp() throws Exception {
        AppRun.startStub();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /**
     * Replaces app and prefs, so a test that calls it twice closes the first app beforehand.
     */
    private void start() throws Exception {
        app = new AppRun();
        prefs = new Prefs(app.activity);
        app.waitForText("1  CCTV-1", 20);
    }

    private void waitForLine(final String channel, final String url) throws Exception {
        // Polls for up to 40 until Prefs records url as channel's last good line.
        AppRun.waitFor(channel + " playing " + url, 40, new Callable<Boolean>() {
            @Override public Boolean call() { return url.equals(prefs.lastGoodLine(channel)); }
        });
    }

    private void pick(String group, String channel) throws Exception {
        app.click("btnChannels");
        app.click(group);
        // 300 ms lets the group's rows appear before the channel is clicked.
        AppRun.advance(300);
        app.click(channel);
    }

    private View view(int id) { return app.activity.findViewById(id); }

    @Test
    public void startLoadsTheInterfaceAndPlaysTheFirstChannel() throws Exception {
        start();
        waitForLine("CCTV-1", CCTV1_HLS);
        assertFalse(view(R.id.loadingBox).isShown());
    }

    @Test
    public void brokenInterfaceShowsItsErrorAndRetryRecovers() throws Exception {
        // Created after setUp's startStub, so it is the last server handed to AppRun.proxyTo, and
        // the app reads an empty lives list from it.
        FakeHosts broken = new FakeHosts().serve(Const.ifaceUrl(0), "{\"lives\":[]}");
        app = new AppRun();
        app.waitForText("接口未提供 lives 直播列表", 20);
        assertTrue(view(R.id.statusPanel).isShown());
        broken.stop();
        // The stub is started again so that the retry from statusBtn loads the interface.
        AppRun.startStub();
        app.click("statusBtn");
        app.waitForText("1  CCTV-1", 20);
    }

    @Test
    public void drawerListsGroupsAndPickingARowPlaysIt() throws Exception {
        start();
        app.key("DPAD_CENTER");
        AppRun.advance(300);
        String text = app.screenText();
        // Groups are listed first, then for each row its number, name and line count.
        assertTrue(text, text.contains("央视频道\n卫视频道\n1\nCCTV-1\n2 条线路\n2\nCCTV-2"));
        app.click("卫视频道");
        AppRun.advance(300);
        app.click("浙江卫视");
        app.waitForText("5  浙江卫视", 5);
        assertFalse(view(R.id.drawer).isShown());
        waitForLine("浙江卫视", "http://hls.tv.example/live/zhejiang/index.m3u8");
    }

    @Test
    public void deadLineFailsOverAndAllDeadChannelGivesUp() throws Exception {
        start();
        app.click("btnNext");
        // CCTV-2's first line fails, and the app moves on to its HLS line.
        app.waitForText("线路 1 不可用", 20);
        waitForLine("CCTV-2", "http://hls.tv.example/live/cctv2/index.m3u8");
        pick("卫视频道", "停播频道");
        app.waitForText("停播频道 无法播放\n线路全部不可用（共 2 条）", 30);
        app.click("statusBtn");
        app.waitForText("线路 1 不可用", 10);
    }

    @Test
    public void linesSwitchByKeyAndThePlayedLineComesFirstNextTime() throws Exception {
        start();
        waitForLine("CCTV-1", CCTV1_HLS);
        app.key("DPAD_RIGHT");
        app.waitForText("线路 2/2  组播", 2);
        waitForLine("CCTV-1", CCTV1_TS);
        app.key("DPAD_LEFT");
        app.waitForText("线路 1/2  官方", 2);
        waitForLine("CCTV-1", CCTV1_HLS);
        // With the TS line saved as last good, leaving CCTV-1 and coming back puts it first, so
        // the official line is now 2/2.
        prefs.setLastGoodLine("CCTV-1", CCTV1_TS);
        app.click("btnNext");
        app.click("btnPrev");
        app.key("DPAD_RIGHT");
        app.waitForText("线路 2/2  官方", 2);
    }

    @Test
    public void zappingFollowsCrossGroupFlipAndSkipsBadChannels() throws Exception {
        start();
        // 播放器报告解不了的频道记为坏频道，普通的全部失败不记
        app.activity.onAllFailed(Channel.parse("CCTV-5 高清,http://x/5").get(0), "该频道在这台设备上无法解码，请换普通频道。");
        app.activity.onAllFailed(Channel.parse("CCTV-2,http://x/2").get(0), "线路全部不可用（共 2 条）");
        assertTrue(prefs.isBadChannel("CCTV-5 高清"));
        assertFalse(prefs.isBadChannel("CCTV-2"));
        app.key("DPAD_UP");                    // 反向（默认）：上键是下一台
        // Channels run 1 CCTV-1, 2 CCTV-2, 3 CCTV-5 高清 (bad), 4 湖南卫视, 5 浙江卫视, 6 停播频道.
        app.waitForText("2  CCTV-2", 2);
        app.key("CHANNEL_UP");
        app.waitForText("4  湖南卫视", 2);      // 跳过坏频道，跨到下一个分组
        prefs.setCrossZap(false);
        // Channel 4 is the first in 卫视频道, so previous wraps to 6.
        app.click("btnPrev");
        app.waitForText("6  停播频道", 2);      // 分组内循环
        prefs.setFlipZap(false);
        // With flip off, the up key means previous: 6 goes to 5.
        app.key("DPAD_UP");
        app.waitForText("5  浙江卫视", 2);
    }

    @Test
    public void tsLineIsServedThroughTheStreamProxy() throws Exception {
        start();
        // Only bytes served after this snapshot count, because StreamProxy.get() is read again
        // after the line plays.
        final long before = StreamProxy.get().servedTotal();
        pick("卫视频道", "湖南卫视");
        // With official-first off, 湖南卫视 plays its multicast line first.
        waitForLine("湖南卫视", "http://iptv.tv.example:4022/rtp/239.3.1.20:8000");
        AppRun.waitFor("bytes through the proxy", 10, new Callable<Boolean>() {
            @Override public Boolean call() { return StreamProxy.get().servedTotal() > before; }
        });
    }

    @Test
    public void epgBarFollowsTheChannelAndTheDayIsListed() throws Exception {
        start();
        app.waitForText("正在播出", 10);      // CCTV-1：默认的 JSON 接口
        app.click("btnNext");
        app.click("btnNext");
        app.waitForText("3  CCTV-5 高清", 2);
        app.waitForText("正在播出", 10);      // 名称带「高清」：JSON 接口没有，改用接口的 XMLTV
        app.click("btnEpg");
        // The day dialog opens with "今日节目" in its title and a "▶ " marker somewhere in the list.
        app.waitForText("3  CCTV-5 高清  今日节目", 10);
        assertTrue(app.screenText().contains("▶ "));
        AlertDialog day = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third list entry, indented by four spaces.
        assertEquals("    10:00  足球之夜", day.getListView().getAdapter().getItem(2));
    }

    private String rowText(int i) {
        // Each child of settingsRows is a TextView, and index 0 is the time row.
        return ((TextView) ((ViewGroup) view(R.id.settingsRows)).getChildAt(i)).getText().toString();
    }

    @Test
    public void settingsRowsSaveAndTakeEffect() throws Exception {
        start();
        app.key("MENU");
        assertTrue(view(R.id.settingsPanel).isShown());
        // Rows are clicked by their current text; the row, the preference and timeText all change
        // at once.
        app.click("显示时间：开");
        assertEquals("显示时间：关", rowText(0));
        assertFalse(prefs.showTime());
        assertFalse(view(R.id.timeText).isShown());
        app.click("官方线路优先：关");
        assertTrue(prefs.preferOfficial());
        // The 直播接口 row stays hidden until admin mode is on.
        assertFalse(app.screenText().contains("直播接口"));
        app.click("管理模式：关");
        // Switches to interface 1, whose M3U list has the groups 央视 and 卫视.
        app.click("直播接口：1/2");
        assertEquals(1, prefs.getIface());
        app.click("btnChannels");
        app.waitForText("央视\n卫视\n", 20);        // 第二个接口的 M3U 列表
        app.key("MENU");
        app.click("管理模式：开");
        // Turning admin mode off resets the interface to 0 and hides the row again.
        assertEquals(0, prefs.getIface());
        assertFalse(app.screenText().contains("直播接口"));
        app.click("btnChannels");
        app.waitForText("央视频道\n卫视频道\n", 20);
        app.click("卫视频道");
        AppRun.advance(300);
        // Official-first puts the HLS line ahead of the multicast one.
        app.click("湖南卫视");                          // 官方线路排在组播前
        waitForLine("湖南卫视", "http://hls.tv.example/live/hunan/index.m3u8");
    }

    @Test
    public void speedShowsBytesServedWhileATsChannelPlays() throws Exception {
        start();
        app.key("DPAD_RIGHT");
        waitForLine("CCTV-1", CCTV1_TS);
        // The speed readout appears once the TS line is playing.
        app.waitForText("KB/s", 10);
        prefs.setShowSpeed(false);
        // 1100 ms lets the readout pick up the changed setting.
        AppRun.advance(1100);
        assertFalse(view(R.id.speedText).isShown());
    }

    @Test
    public void aspectKeepsTheVideoRatioOrFills() throws Exception {
        start();
        View box = view(R.id.playerBox);
        app.activity.onVideoSize(1920, 800);
        ViewGroup.LayoutParams lp = view(R.id.surface).getLayoutParams();
        assertEquals(box.getWidth(), lp.width);
        // The surface keeps 1920:800: the width equals the box width and the height is that width
        // times 800 / 1920 with integer division, so a 960 px box gives 400.
        assertEquals(box.getWidth() * 800 / 1920, lp.height);
        app.key("MENU");
        // The row shows the current mode; clicking it fills the box, so the height becomes
        // MATCH_PARENT.
        app.click("画面比例：原始比例");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view(R.id.surface).getLayoutParams().height);
    }

    @Test
    public void updateCheckDownloadsBacksUpAndOpensAnInstallerSession() throws Exception {
        start();
        app.key("MENU");
        app.click("检查更新");
        app.waitForText("发现新版本 V1.3.0", 10);
        app.waitForText("安装包大小 6.0 KB", 1);
        app.click("下载并安装");
        // The download goes to cache/update and is named after the version.
        final File apk = new File(app.activity.getCacheDir(), "update/XZTV-V1.3.0-debug.apk");
        AppRun.waitFor("installer session", 10, new Callable<Boolean>() {
            @Override public Boolean call() {
                return !app.activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty();
            }
        });
        // The downloaded bytes must equal the served APK exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/data/repo/XZTV-V1.3.0-debug.apk").toPath()),
                Files.readAllBytes(apk.toPath())));
        assertTrue(new File(app.activity.getFilesDir(), "update_backup.txt").exists());
    }

    @Test
    public void dailyCheckRunsAtStartWhenAutoUpdateIsOn() throws Exception {
        // Built on the application before start, so the settings are already stored when the
        // activity starts.
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        prefs.setAutoUpdate(true);
        prefs.setLastUpdateCheck(System.currentTimeMillis() - 23 * 3600 * 1000L);
        start();
        AppRun.advance(2000);
        // 23 hours since the last check is under a day, so no check runs.
        assertFalse(app.screenText().contains("发现新版本"));   // 不到一天：不检查
        app.close();
        prefs.setLastUpdateCheck(System.currentTimeMillis() - 25 * 3600 * 1000L);
        start();
        app.waitForText("发现新版本 V1.3.0", 10);
        // The check ran and recorded its time within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.lastUpdateCheck() < 60000);
    }
}
