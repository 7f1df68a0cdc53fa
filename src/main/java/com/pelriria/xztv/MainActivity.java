/*
 * Runs the single TV screen. onCreate wires the views, preferences, the local stream proxy and a
 * PlayerController. loadInterface then fetches the interface info and the channel list on a
 * background thread and plays the first channel. All view and field updates happen on the main
 * thread: work started by bg posts its results back through the ui Handler. PlayerController
 * reports through the Listener callbacks, which drive the loading box, the OSD, the remembered
 * good line for each channel, the bad-channel list and the retry panel. Keys and buttons lead to
 * the drawer, zapping, line switching, settings and the update flow. The update flow stages a
 * downloaded APK in a PackageInstaller session and continues in onNewIntent.
 */
package com.pelriria.xztv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 主界面：加载接口和频道列表并播放；频道抽屉、换台、换线路、节目单、设置面板、顶栏时间网速和应用内更新。
 */
public class MainActivity extends Activity implements PlayerController.Listener, PlayerController.SizeListener {
    /**
     * Limits automatic update checks to at most one per 24 hours, compared against
     * prefs.lastUpdateCheck.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    /**
     * Every result from a background thread is posted here, so views and the fields below are
     * touched only on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    private PlayerController player;
    /**
     * Assigned together with channels before the first play. The EPG and logo code reads info.epg
     * and info.logo, and that code is reachable only after a load has succeeded.
     */
    private LiveApi.Info info;
    private List<Channel> channels = new ArrayList<Channel>();
    /**
     * The channel last passed to play. zap, switchLine, the drawer highlight and the EPG staleness
     * check all compare against it by identity.
     */
    private Channel current;
    /** 抽屉里选中的分组 */
    private String group;
    /** 状态面板「重试」按钮要做的事 */
    private Runnable retry;
    /**
     * Last size reported by the player; while either is 0, applyAspect leaves the surface filling
     * the box.
     */
    private int videoW, videoH;
    /**
     * Proxy byte total seen on the previous clock tick; the one-second difference is shown as the
     * speed.
     */
    private long lastServed;

    private View drawer, settingsPanel, statusPanel, loadingBox, epgBar, surface, playerBox;
    private TextView osdText, loadingText, statusTitle, statusMsg, timeText, speedText, epgTitle, epgNow, epgNext;
    private LinearLayout groupChips, settingsRows;
    private ListView channelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer);
        settingsPanel = findViewById(R.id.settingsPanel);
        statusPanel = findViewById(R.id.statusPanel);
        loadingBox = findViewById(R.id.loadingBox);
        epgBar = findViewById(R.id.epgBar);
        surface = findViewById(R.id.surface);
        playerBox = findViewById(R.id.playerBox);
        osdText = (TextView) findViewById(R.id.osdText);
        loadingText = (TextView) findViewById(R.id.loadingText);
        statusTitle = (TextView) findViewById(R.id.statusTitle);
        statusMsg = (TextView) findViewById(R.id.statusMsg);
        timeText = (TextView) findViewById(R.id.timeText);
        speedText = (TextView) findViewById(R.id.speedText);
        epgTitle = (TextView) findViewById(R.id.epgTitle);
        epgNow = (TextView) findViewById(R.id.epgNow);
        epgNext = (TextView) findViewById(R.id.epgNext);
        groupChips = (LinearLayout) findViewById(R.id.groupChips);
        settingsRows = (LinearLayout) findViewById(R.id.settingsRows);
        channelList = (ListView) findViewById(R.id.channelList);

        // Tls12 and Prefs are set up before any network or settings use; restoreAfterUpdate runs
        // before the player reads preferOfficial and autoRecover below.
        Tls12.install();
        prefs = new Prefs(this);
        prefs.restoreAfterUpdate(this);
        // The proxy is started here and stopped in onDestroy, matching the activity's lifetime.
        StreamProxy.get().start();
        player = new PlayerController();
        player.setContext(this);
        player.setListener(this);
        player.setSizeListener(this);
        player.setPreferOfficial(prefs.preferOfficial());
        player.setAutoRecover(prefs.autoRecover());
        ((SurfaceView) surface).getHolder().addCallback(new SurfaceHolder.Callback() {
            // The player gets the holder when the surface is created and null when it is
            // destroyed, so it is never left holding a surface that no longer exists.
            @Override public void surfaceCreated(SurfaceHolder h) { player.attach(h); }
            @Override public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) { player.attach(null); }
        });

        // A single listener dispatches by view id. statusBtn acts only once showStatus has stored
        // a retry. The panel is hidden before the retry runs, so the retry can show it again.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnChannels) openDrawer();
                else if (id == R.id.btnEpg) showDay();
                else if (id == R.id.btnLines) switchLine(true);
                else if (id == R.id.btnPrev) zap(-1);
                else if (id == R.id.btnNext) zap(1);
                else if (id == R.id.btnSettings) openSettings();
                else if (id == R.id.statusBtn && retry != null) {
                    statusPanel.setVisibility(View.GONE);
                    retry.run();
                }
            }
        };
        int[] buttons = { R.id.btnChannels, R.id.btnEpg, R.id.btnLines, R.id.btnPrev, R.id.btnNext,
                R.id.btnSettings, R.id.statusBtn };
        for (int id : buttons) findViewById(id).setOnClickListener(clicks);
        // The drawer is hidden before play, so failures reported by the new playback are not
        // covered by it.
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.setVisibility(View.GONE);
                play((Channel) parent.getItemAtPosition(position));
            }
        });

        loadInterface();
        // The timestamp is saved before the check starts, so a failed check is not repeated until
        // another full day has passed.
        if (prefs.autoUpdate() && System.currentTimeMillis() - prefs.lastUpdateCheck() > DAY_MS) {
            prefs.setLastUpdateCheck(System.currentTimeMillis());
            checkUpdate(false);
        }
        // Starts the one-second clock loop, which reposts itself until onDestroy clears the
        // handler.
        ui.post(clock);
    }

    @Override protected void onPause() { super.onPause(); player.pause(); }
    @Override protected void onResume() { super.onResume(); player.resume(); }

    @Override
    protected void onDestroy() {
        // Clears the clock loop, the pending OSD hide and any results already queued but not yet
        // run.
        ui.removeCallbacksAndMessages(null);
        player.release();
        StreamProxy.get().stop();
        super.onDestroy();
    }

    /**
     * Each call starts a new, unpooled thread; callers must post back through ui before touching
     * views.
     */
    private static void bg(Runnable r) { new Thread(r, "xztv-bg").start(); }

    /**
     * Falls back to the class name, so an exception without a message still shows something, such
     * as NullPointerException.
     */
    private static String msg(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    // ────────────── 接口与频道列表 ──────────────

    private void loadInterface() {
        // Loads the interface and then the channel list it names on a background thread. Any
        // failure, including an empty list, shows the status panel, and its retry calls
        // loadInterface again.
        statusPanel.setVisibility(View.GONE);
        showLoading("正在加载接口…");
        // The interface index is read on the main thread before the background work starts, so a
        // settings change afterwards does not affect this load.
        final int iface = prefs.getIface();
        bg(new Runnable() {
            @Override public void run() {
                try {
                    final LiveApi.Info in = LiveApi.loadInfo(iface);
                    final List<Channel> list = Channel.parse(HttpUtil.getText(in.liveUrl));
                    // Turning an empty list into an error guarantees that list.get(0) below always
                    // has an element.
                    if (list.isEmpty()) throw new IOException("频道列表为空");
                    ui.post(new Runnable() {
                        @Override public void run() {
                            info = in;
                            channels = list;
                            // Chips are rebuilt from the new list before playing; the drawer later
                            // reads group names from them.
                            buildGroups();
                            play(list.get(0));
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() {
                            loadingBox.setVisibility(View.GONE);
                            showStatus("接口加载失败", msg(e), new Runnable() {
                                @Override public void run() { loadInterface(); }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * current is set first so that EPG results still arriving for the previous channel are
     * discarded. The line remembered from onPlaying for this channel name is given to the player
     * as its preferred url before playback starts.
     */
    private void play(Channel c) {
        current = c;
        statusPanel.setVisibility(View.GONE);
        osd(c.number + "  " + c.name);
        loadEpgBar(c);
        player.setPreferredUrl(prefs.lastGoodLine(c.name));
        player.play(c);
    }

    /** 上一台 / 下一台：跨分组时在全部频道里循环，否则在当前分组里循环；跳过坏频道。 */
    private void zap(int step) {
        // Builds the ring in channel-list order. With 5 channels, the current at 0 and step -1,
        // i=1 picks ((0-1)%5+5)%5 = 4, the last one. At most n-1 steps are tried, so current is
        // never replayed, and if every other channel is bad nothing happens.
        if (current == null) return;
        List<Channel> ring = new ArrayList<Channel>();
        for (Channel c : channels) {
            // The current channel's own group always matches itself, so current is in the ring
            // whenever it is in channels.
            if (prefs.crossZap() || c.group.equals(current.group)) ring.add(c);
        }
        int at = ring.indexOf(current), n = ring.size();
        for (int i = 1; i < n; i++) {
            Channel c = ring.get(((at + i * step) % n + n) % n);
            if (!prefs.isBadChannel(c.name)) { play(c); return; }
        }
    }

    /**
     * next asks the player to advance; otherwise it asks for the previous index. The OSD then
     * reads the index back from the player, so it shows the line actually chosen, 1-based, with
     * its label.
     */
    private void switchLine(boolean next) {
        if (current == null || player.sources().isEmpty()) return;
        statusPanel.setVisibility(View.GONE);
        if (next) player.nextSource();
        else player.playSource(player.index() - 1);
        Channel.Source src = player.sources().get(player.index());
        osd("线路 " + (player.index() + 1) + "/" + player.sources().size() + "  " + src.label());
    }

    // ────────────── 频道抽屉 ──────────────

    private void openDrawer() {
        // Does nothing before a list has loaded. Hides settings so that only one panel is open,
        // and opens on the playing channel's group.
        if (channels.isEmpty()) return;
        settingsPanel.setVisibility(View.GONE);
        if (current != null) group = current.group;
        showGroup();
        drawer.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    /**
     * LinkedHashSet keeps groups in order of first appearance and drops duplicates. Each chip
     * stores its group only as its text, which showGroup matches to highlight it.
     */
    private void buildGroups() {
        groupChips.removeAllViews();
        Set<String> groups = new LinkedHashSet<String>();
        for (Channel c : channels) groups.add(c.group);
        for (final String g : groups) {
            TextView chip = new TextView(this);
            chip.setText(g);
            chip.setTextSize(16);
            chip.setPadding(20, 10, 20, 10);
            chip.setFocusable(true);
            chip.setBackgroundResource(android.R.drawable.list_selector_background);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { group = g; showGroup(); }
            });
            groupChips.addView(chip);
        }
    }

    /**
     * Highlights the chip whose text equals group, fills the list with that group's channels
     * through a new adapter, and checks and scrolls to current when it is among them.
     */
    private void showGroup() {
        for (int i = 0; i < groupChips.getChildCount(); i++) {
            TextView chip = (TextView) groupChips.getChildAt(i);
            boolean sel = chip.getText().toString().equals(group);
            chip.setTextColor(getResources().getColor(sel ? R.color.blue : R.color.text));
        }
        final List<Channel> rows = new ArrayList<Channel>();
        for (Channel c : channels) if (c.group.equals(group)) rows.add(c);
        channelList.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup parent) {
                // A recycled row is reused, and every field is set on each call so that no text
                // from the row's previous channel remains.
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_channel, parent, false);
                Channel c = rows.get(i);
                ((TextView) v.findViewById(R.id.chNumber)).setText(String.valueOf(c.number));
                ((TextView) v.findViewById(R.id.chName)).setText(c.name);
                ((TextView) v.findViewById(R.id.chLines)).setText(c.sources.size() + " 条线路");
                LogoLoader.load((ImageView) v.findViewById(R.id.logoImg), info.logo, c.name);
                return v;
            }
        });
        // indexOf returns -1 when current belongs to another group, and then no row is selected.
        int at = rows.indexOf(current);
        if (at >= 0) {
            channelList.setItemChecked(at, true);
            channelList.setSelection(at);
        }
    }

    // ────────────── 节目单 ──────────────

    private void loadEpgBar(final Channel c) {
        // Shows a placeholder at once and fetches now/next for the channel name off the main
        // thread; a null result shows the no-information text and clears the next line.
        epgTitle.setText(c.number + "  " + c.name);
        epgNow.setText("节目信息加载中…");
        epgNext.setText("");
        epgBar.setVisibility(View.VISIBLE);
        // The EPG url is read here on the main thread rather than inside the background thread.
        final String url = info.epg;
        bg(new Runnable() {
            @Override public void run() {
                final String[] nn = Epg.nowNext(url, c.name);
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (c != current) return;   // 已经换台，丢弃迟到的结果
                        epgNow.setText(nn == null ? "暂无节目信息" : nn[0]);
                        epgNext.setText(nn == null ? "" : nn[1]);
                    }
                });
            }
        });
    }

    /**
     * Copies current into c, so the dialog title and the fetch refer to the same channel even if
     * the user zaps meanwhile.
     */
    private void showDay() {
        final Channel c = current;
        if (c == null) return;
        final String url = info.epg;
        bg(new Runnable() {
            @Override public void run() {
                final List<Epg.Program> list = Epg.fetchDay(url, c.name);
                ui.post(new Runnable() {
                    @Override public void run() {
                        Calendar cal = Calendar.getInstance();
                        // Current time in minutes since midnight: 20:35 gives 1235, and a program
                        // counts as airing when startMin <= 1235 < endMin.
                        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                        String[] rows = new String[list.size()];
                        int nowAt = -1;
                        for (int i = 0; i < rows.length; i++) {
                            Epg.Program p = list.get(i);
                            boolean airing = p.startMin <= now && now < p.endMin;
                            // If ranges overlap, the last airing program wins, and that row is the
                            // one scrolled to.
                            if (airing) nowAt = i;
                            rows[i] = (airing ? "▶ " : "    ") + p.line();
                        }
                        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(c.number + "  " + c.name + "  今日节目");
                        // An empty day shows a message instead of an empty list, and nowAt stays
                        // -1, so no scrolling is done.
                        if (rows.length == 0) b.setMessage("暂无今日节目单");
                        else b.setItems(rows, null);
                        AlertDialog d = b.show();
                        if (nowAt >= 0) d.getListView().setSelection(nowAt);
                    }
                });
            }
        });
    }

    // ────────────── 设置 ──────────────

    private void openSettings() {
        // Closes the drawer, rebuilds rows from the current prefs so each label shows its live
        // value, and focuses the first row for remote navigation.
        drawer.setVisibility(View.GONE);
        buildSettings();
        settingsPanel.setVisibility(View.VISIBLE);
        settingsRows.getChildAt(0).requestFocus();
    }

    private static String onOff(boolean on) { return on ? "开" : "关"; }

    /**
     * Each row's label shows the current value and its action toggles or cycles one preference.
     * addRow rebuilds the whole list after every action, so the actions never update labels
     * themselves. Settings the player holds a copy of are pushed to it right after they change.
     */
    private void buildSettings() {
        settingsRows.removeAllViews();
        addRow("显示时间：" + onOff(prefs.showTime()), new Runnable() {
            @Override public void run() { prefs.setShowTime(!prefs.showTime()); applyTopBar(); }
        });
        addRow("显示网速：" + onOff(prefs.showSpeed()), new Runnable() {
            @Override public void run() { prefs.setShowSpeed(!prefs.showSpeed()); applyTopBar(); }
        });
        addRow("画面比例：" + (prefs.getAspect() == 0 ? "原始比例" : "铺满屏幕"), new Runnable() {
            @Override public void run() { prefs.setAspect(prefs.getAspect() == 0 ? 1 : 0); applyAspect(); }
        });
        addRow("官方线路优先：" + onOff(prefs.preferOfficial()), new Runnable() {
            @Override public void run() {
                prefs.setPreferOfficial(!prefs.preferOfficial());
                player.setPreferOfficial(prefs.preferOfficial());
            }
        });
        addRow("跨分组换台：" + onOff(prefs.crossZap()), new Runnable() {
            @Override public void run() { prefs.setCrossZap(!prefs.crossZap()); }
        });
        addRow("换台键反向：" + onOff(prefs.flipZap()), new Runnable() {
            @Override public void run() { prefs.setFlipZap(!prefs.flipZap()); }
        });
        addRow("卡顿自动重连：" + onOff(prefs.autoRecover()), new Runnable() {
            @Override public void run() {
                prefs.setAutoRecover(!prefs.autoRecover());
                player.setAutoRecover(prefs.autoRecover());
            }
        });
        addRow("自动检查更新：" + onOff(prefs.autoUpdate()), new Runnable() {
            @Override public void run() { prefs.setAutoUpdate(!prefs.autoUpdate()); }
        });
        addRow("管理模式：" + onOff(prefs.isAdmin()), new Runnable() {
            @Override public void run() {
                int before = prefs.getIface();
                prefs.setAdmin(!prefs.isAdmin());
                // getIface depends on admin mode, so the interface is reloaded only when toggling
                // admin actually changed the index in use.
                if (prefs.getIface() != before) loadInterface();
            }
        });
        if (prefs.isAdmin()) {
            // Shown only in admin mode. The label is 1-based, and with 2 interfaces index 1 cycles
            // to (1+1)%2 = 0, followed by a reload.
            addRow("直播接口：" + (prefs.getIface() + 1) + "/" + Const.IFACES.length, new Runnable() {
                @Override public void run() {
                    prefs.setIface((prefs.getIface() + 1) % Const.IFACES.length);
                    loadInterface();
                }
            });
        }
        addRow("清除坏频道记录", new Runnable() {
            @Override public void run() { prefs.clearBadChannels(); osd("已清除坏频道记录"); }
        });
        addRow("清除缓存（台标、节目单）", new Runnable() {
            @Override public void run() {
                LogoLoader.clearCache(MainActivity.this);
                Epg.clearCache();
                osd("缓存已清除");
            }
        });
        addRow("检查更新", new Runnable() {
            @Override public void run() { checkUpdate(true); }
        });
    }

    /**
     * Records the clicked row's position before its action runs, then rebuilds and refocuses the
     * same position. The position is clamped to the last row because turning admin off removes a
     * row and shifts the rows after it up by one.
     */
    private void addRow(String text, final Runnable action) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(18);
        row.setTextColor(getResources().getColor(R.color.text));
        row.setPadding(24, 18, 24, 18);
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int at = settingsRows.indexOfChild(v);
                action.run();
                buildSettings();
                settingsRows.getChildAt(Math.min(at, settingsRows.getChildCount() - 1)).requestFocus();
            }
        });
        settingsRows.addView(row);
    }

    // ────────────── 顶栏与画面比例 ──────────────

    private final Runnable clock = new Runnable() {
        // Runs every second on the main thread. It updates the time, shows the bytes served since
        // the previous tick as the rate together with the proxy's reconnect count when that is
        // above zero, and reapplies the top-bar visibility.
        @Override public void run() {
            timeText.setText(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
            long served = StreamProxy.get().servedTotal();
            int reconnects = StreamProxy.get().upstreamReconnects();
            speedText.setText(HttpUtil.fmtSize(served - lastServed) + "/s"
                    + (reconnects > 0 ? "  重连 " + reconnects : ""));
            lastServed = served;
            applyTopBar();
            ui.postDelayed(this, 1000L);
        }
    };

    /**
     * Called from the clock and from the settings toggles, so a change shows at once rather than
     * on the next tick.
     */
    private void applyTopBar() {
        timeText.setVisibility(prefs.showTime() ? View.VISIBLE : View.GONE);
        speedText.setVisibility(prefs.showSpeed() ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the new size and lays the surface out again at once.
     */
    @Override
    public void onVideoSize(int width, int height) {
        videoW = width;
        videoH = height;
        applyAspect();
    }

    /** 比例 0：在 playerBox 里保持视频比例；比例 1：铺满 playerBox。 */
    private void applyAspect() {
        // Starts from MATCH_PARENT so that fill mode, or an unknown video or box size, fills the
        // box.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        int bw = playerBox.getWidth(), bh = playerBox.getHeight();
        lp.width = lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (prefs.getAspect() == 0 && videoW > 0 && videoH > 0 && bw > 0 && bh > 0) {
            // Compares ratios by cross-multiplying in long. For a 1920x1080 box and 640x480 video,
            // 1920*480=921600 is greater than 1080*640=691200, so the box is wider: the height
            // becomes 1080 and the width 1080*640/480=1440.
            if ((long) bw * videoH > (long) bh * videoW) {
                lp.height = bh;
                lp.width = (int) ((long) bh * videoW / videoH);
            } else {
                lp.width = bw;
                lp.height = (int) ((long) bw * videoH / videoW);
            }
        }
        lp.gravity = Gravity.CENTER;
        surface.setLayoutParams(lp);
    }

    // ────────────── 播放回调 ──────────────

    @Override
    public void onBuffering(Channel c, Channel.Source src, int line, int total) {
        // line is 0-based from the player and shown 1-based together with the total.
        showLoading(c.name + "  线路 " + (line + 1) + "/" + total + "  连接中…");
    }

    /**
     * Saves the working url under the channel name; play hands it back as the preferred url next
     * time.
     */
    @Override
    public void onPlaying(Channel c, Channel.Source src, int line, int total) {
        loadingBox.setVisibility(View.GONE);
        prefs.setLastGoodLine(c.name, src.url);
    }

    @Override
    public void onBufferingEnd(Channel c, Channel.Source src, int line, int total) {
        loadingBox.setVisibility(View.GONE);
    }

    @Override
    public void onLineFailed(Channel c, Channel.Source src, int line, String reason) {
        // Only reports the failure; whether to try another line is left to the player.
        osd("线路 " + (line + 1) + " 不可用：" + reason);
    }

    @Override
    public void onStalled(Channel c, Channel.Source src, int line, int total, String reason, boolean recovering) {
        osd(reason + "（线路 " + (line + 1) + "/" + total + "）");
    }

    /**
     * Channels are marked bad only for the decode-related reasons checked below. zap skips them,
     * but picking one from the drawer still plays it. The retry replays the same channel.
     */
    @Override
    public void onAllFailed(final Channel c, String reason) {
        loadingBox.setVisibility(View.GONE);
        // 这台设备解不了的频道记下来，换台时跳过
        if (reason.contains("无法解码") || reason.contains("解不了")) prefs.addBadChannel(c.name);
        showStatus(c.name + " 无法播放", reason, new Runnable() {
            @Override public void run() { play(c); }
        });
    }

    private void showLoading(String text) {
        loadingText.setText(text);
        loadingBox.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the retry run by statusBtn and moves focus to the button so the remote can reach it.
     */
    private void showStatus(String title, String message, Runnable onRetry) {
        statusTitle.setText(title);
        statusMsg.setText(message);
        retry = onRetry;
        statusPanel.setVisibility(View.VISIBLE);
        findViewById(R.id.statusBtn).requestFocus();
    }

    private final Runnable hideOsd = new Runnable() {
        @Override public void run() { osdText.setVisibility(View.GONE); }
    };

    /**
     * Each call restarts the 4 s timer, so the newest message always stays up for the full 4 s.
     */
    private void osd(String text) {
        osdText.setText(text);
        osdText.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideOsd);
        ui.postDelayed(hideOsd, 4000L);
    }

    // ────────────── 按键 ──────────────

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes any open panel. Menu always opens settings. While a panel is open, other
        // keys get default handling so the D-pad moves through it. Otherwise up and down zap, with
        // the direction flipped by flipZap, and left and right switch lines.
        if (keyCode == KeyEvent.KEYCODE_BACK && (drawer.isShown() || settingsPanel.isShown())) {
            drawer.setVisibility(View.GONE);
            settingsPanel.setVisibility(View.GONE);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) { openSettings(); return true; }
        if (drawer.isShown() || settingsPanel.isShown()) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                openDrawer();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                zap(prefs.flipZap() ? 1 : -1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                zap(prefs.flipZap() ? -1 : 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switchLine(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switchLine(true);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // ────────────── 应用内更新 ──────────────

    private String versionName() {
        // Returns an empty string if the lookup fails, and that string is what isNewer compares
        // against.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** manual 为 false 是启动时的自动检查：已是最新时不提示。 */
    private void checkUpdate(final boolean manual) {
        // Only manual checks show the in-progress and up-to-date messages; a failure is reported
        // in both modes.
        if (manual) osd("正在检查更新…");
        bg(new Runnable() {
            @Override public void run() {
                try {
                    final UpdateChecker.Info u = UpdateChecker.check();
                    // The version comparison runs on the background thread; only the decision is
                    // posted to the UI.
                    final boolean newer = UpdateChecker.isNewer(u, versionName());
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (newer) promptUpdate(u);
                            else if (manual) osd("已是最新版本（" + versionName() + "）");
                        }
                    });
                } catch (final Exception e) {
                    ui.post(new Runnable() {
                        @Override public void run() { osd("检查更新失败：" + msg(e)); }
                    });
                }
            }
        });
    }

    private void promptUpdate(final UpdateChecker.Info u) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + u.version)
                .setMessage("当前版本 " + versionName() + "，安装包大小 " + HttpUtil.fmtSize(u.size))
                .setPositiveButton("下载并安装", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { downloadUpdate(u); }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * Downloads into the cache directory's update folder, then calls backupForUpdate and starts
     * the install. Any Throwable becomes an OSD message. Success here means the session was
     * committed, not that installation finished.
     */
    private void downloadUpdate(final UpdateChecker.Info u) {
        osd("正在下载 " + u.version + "…");
        bg(new Runnable() {
            @Override public void run() {
                String result;
                try {
                    File apk = UpdateChecker.download(u, new File(getCacheDir(), "update"));
                    prefs.backupForUpdate(MainActivity.this);
                    install(apk);
                    result = "下载完成，正在安装 " + u.version;
                } catch (Throwable e) {
                    result = "更新失败：" + msg(e);
                }
                final String text = result;
                ui.post(new Runnable() {
                    @Override public void run() { osd(text); }
                });
            }
        });
    }

    /** 写入一个安装会话并提交，系统安装器的确认界面经 onNewIntent 打开。 */
    private void install(File apk) throws IOException {
        // Creates a full-install session, streams the APK into it with its size declared, and
        // fsyncs before the streams close. The session is closed in every case after commit.
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        int id = pi.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        PackageInstaller.Session session = pi.openSession(id);
        try {
            OutputStream out = session.openWrite("update.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            // The status comes back to this activity with a custom action. Using the session id as
            // the request code gives each session its own PendingIntent, and FLAG_MUTABLE lets the
            // installer add its status extras.
            Intent status = new Intent(this, MainActivity.class).setAction("install-status");
            session.commit(PendingIntent.getActivity(this, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } finally {
            session.close();
        }
    }

    /**
     * A missing status defaults to success, so intents without installer extras are ignored.
     * STATUS_PENDING_USER_ACTION launches the confirmation intent the installer supplied, and any
     * other failure shows the installer's message.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (st != PackageInstaller.STATUS_SUCCESS) {
            osd("安装失败：" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
