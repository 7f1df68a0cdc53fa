/*
 * Drives a single ExoPlayer through a channel's list of sources, with all scheduled work posted to
 * the main-looper handler. play() orders the sources and startCurrent() prepares the one at index.
 * ExoPlayer callbacks and the once-a-second tick then decide whether that source succeeded,
 * stalled or failed. failCurrent() moves index round-robin and counts failures in failStreak until
 * every source has failed once, then sets gaveUp and reports onAllFailed. The player is destroyed
 * and rebuilt whenever softwareVideo must change or a decoder error occurs. userStopped, gaveUp
 * and prepared are gates that every callback and task checks, and setContext must be called before
 * play or nothing starts.
 */
package com.pelriria.xztv;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 播放器控制器（ExoPlayer 版）。
 *
 *  - HLS（.m3u8）与 TS 流都交给 ExoPlayer；
 *  - 按顺序循环尝试频道的各条线路，每条线路在超时时间内给出成败；
 *  - 第一帧出来时回调 onBufferingEnd；缓冲状态与分辨率变化透传给调用方；
 *  - 卡顿检测：BUFFERING 持续过久，或 currentPosition 长时间不动，都会重连当前线路；
 *  - 解码错误：先用软解重试一次，仍失败则把频道记入黑名单。
 */
public class PlayerController {

    public interface Listener {
        /**
         * The line argument here and in the other callbacks is the zero-based index into
         * sources(), and total is sources().size().
         */
        void onBuffering(Channel c, Channel.Source src, int line, int total);
        void onPlaying(Channel c, Channel.Source src, int line, int total);
        /**
         * Fired from failCurrent before index advances, so src and line still describe the source
         * that just failed.
         */
        void onLineFailed(Channel c, Channel.Source src, int line, String reason);
        /**
         * Fired when failStreak reaches the number of sources, or at once from play() for a
         * channel already in badChannels.
         */
        void onAllFailed(Channel c, String reason);
        /** 播放中途卡住、正在重连时回调（recovering=true）；
         *  之后会重新走 onBuffering/onPlaying。 */
        void onStalled(Channel c, Channel.Source src, int line, int total,
                       String reason, boolean recovering);
        /** 真正出第一帧时回调。 */
        void onBufferingEnd(Channel c, Channel.Source src, int line, int total);
    }

    /** ExoPlayer 报出新的视频尺寸时回调。 */
    public interface SizeListener {
        /**
         * Only called with width and height both above zero.
         */
        void onVideoSize(int width, int height);
    }

    /**
     * Measured from the end of startCurrent; if prepared is still false when it expires,
     * failCurrent("连接超时") moves to the next source.
     */
    private static final long CONNECT_TIMEOUT_MS    = 15000L;   // 起播后多久未进入 READY 视为连接失败
    /**
     * Gives the released player time to let go of its codec before a new one is built.
     */
    private static final long REBUILD_DELAY_MS      = 600L;     // 销毁 player 后重新起播的延迟
    private static final long REBUILD_DELAY_ERR_MS  = 2000L;    // 解码报错后等久一点再重连
    // 卡顿判定阈值：BUFFERING 持续、或 position 超过该值未推进 → 判定为已卡，重连当前线路。
    // TS 流用更短的窗口（12s），HLS 用 15s。
    private static final long STALL_LIMIT_MS        = 15000L;
    /**
     * The tick runs about every second, so a stall is detected roughly one second after this
     * window passes.
     */
    private static final long STALL_LIMIT_TS_MS     = 12000L;
    /**
     * Chosen over CONNECT_TIMEOUT_MS when isTsSource matched the current URL.
     */
    private static final long CONNECT_TIMEOUT_TS_MS = 22000L;  // TS 流起播等待更久
    /**
     * Because the tick runs every second, a log line appears on every third or fourth pass.
     */
    private static final long TICK_MS               = 3000L;    // tick 日志的输出间隔

    /** play() 时优先尝试的线路 URL，只使用一次。 */
    private String preferredUrl;
    /** 为 true 时官方线路排在前面。 */
    private boolean preferOfficial;
    /**
     * When false, recoverStall returns at once, so stalls are detected and logged but the source
     * is never reconnected.
     */
    private boolean autoRecover = true;
    /** 每渲染一帧 +1，tick 日志里用它算本周期的帧数。 */
    private long frameCount;
    /**
     * frameCount at the previous tick log; the difference is the number of frames rendered since
     * that line.
     */
    private long lastFrameCount;

    /** 请求使用的 User-Agent。 */
    private static final String DEFAULT_UA =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) XZTV/V1.2.9";

    /**
     * Bound to the main looper, so startTask, tick and the connect-timeout task all run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Listener listener;
    private SizeListener sizeListener;
    private Context context;

    /**
     * Null until startCurrent builds it, and set back to null by destroyPlayer and release.
     */
    private ExoPlayer player;
    private Surface currentSurface;         // 当前绑到 player 的 surface
    /**
     * Stored but not read again; attach compares and binds through currentSurface.
     */
    private SurfaceHolder pendingHolder;    // 最近一次 attach 传入的 holder

    private Channel channel;
    private final List<Channel.Source> sources = new ArrayList<>();
    /**
     * Zero-based position in sources of the source being played.
     */
    private int index;
    /**
     * Counts failures since the last play, playSource or nextSource; a successful start does not
     * reset it.
     */
    private int failStreak;                 // 一圈下来仍没成功就放弃
    private boolean prepared;               // 当前源是否已经进入 STATE_READY
    /**
     * Also makes onPlaybackStateChanged, failCurrent, recoverStall and the connect-timeout task
     * return without acting.
     */
    private boolean userStopped;            // stop/release 以后为 true，阻止后续自动重试
    /**
     * While true the tick stops rescheduling itself; play() clears it and rebuilds the player.
     */
    private boolean gaveUp;                 // 所有源尝试完毕，等用户再按一次才重试
    /**
     * The reason text is kept even when failCurrent is blocked by userStopped.
     */
    private String lastFailReason;
    // 为 true 时视频解码器列表里软件解码器排在前面；TS 流和解码失败后的重试使用。
    private boolean softwareVideo;
    // 上一次因解码错误而触发软解重试的 URL；同一 URL 只重试一次。
    private String swTriedForUrl;

    /** 当前播放源是否为 TS 流，用于选择卡顿判定窗口和超时。 */
    private boolean currentIsTs;
    /** 本次会话中解不了的频道：不再自动重试。 */
    private final HashSet<String> badChannels = new HashSet<>();

    private long lastTickAt;
    private long lastPosMoveAt;    // currentPosition 上次增长的时刻
    /**
     * -1 means no position has been seen since the last startCurrent.
     */
    private long lastPos = -1;
    /**
     * Only the tick sets this, so buffering is measured in whole tick periods.
     */
    private long bufferingSince;   // 连续处于 BUFFERING 的起始时刻（0=当前未在缓冲）

    /**
     * Posted only through scheduleStart, which keeps at most one start pending.
     */
    private final Runnable startTask = new Runnable() {
        @Override public void run() { startCurrent(); }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the polling loop until startCurrent posts it
            // again.
            if (userStopped || gaveUp || channel == null) return;
            long now = SystemClock.elapsedRealtime();

            if (player != null) {
                int state = player.getPlaybackState();
                // 卡顿判定 1：BUFFERING。第一次进入时只记时间，累计超过阈值才重连；用户暂停时不算。
                if (state == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
                    // For example, with the first BUFFERING tick at 0 ms on a TS source, the tick
                    // at about 13000 ms sees more than 12000 ms and reconnects.
                    if (bufferingSince == 0L) bufferingSince = now;
                    else {
                        long limit = currentIsTs ? STALL_LIMIT_TS_MS : STALL_LIMIT_MS;
                        if (now - bufferingSince > limit) {
                            // Cleared before recoverStall, so the restarted source measures
                            // buffering from zero.
                            bufferingSince = 0;
                            recoverStall();
                            // recoverStall has already run startCurrent, which cleared the handler
                            // and posted a fresh tick.
                            handler.postDelayed(this, 1000L);
                            return;
                        }
                    }
                } else {
                    // Any other state, or a pause, breaks the run, so short buffering spells never
                    // add up.
                    bufferingSince = 0;
                }

                // 卡顿判定 2：currentPosition 长时间不动（没有报错、也没进 BUFFERING 的卡顿）。
                long pos = player.getCurrentPosition();
                // A zero position is ignored, so a stream that never advances past 0 is not
                // counted as moving.
                if (pos > 0 && pos != lastPos) {
                    lastPos = pos;
                    lastPosMoveAt = now;
                }
                // 用户暂停时位置本就不动，不算卡顿。
                if (!player.getPlayWhenReady()) lastPosMoveAt = now;
                // Only after READY; before that, the connect timeout is the only guard. For
                // example, READY at 10 s with the position stuck afterwards reconnects an HLS
                // source at about 25 s.
                if (prepared && now - lastPosMoveAt > (currentIsTs ? STALL_LIMIT_TS_MS : STALL_LIMIT_MS)) {
                    // Resetting here also stops a second trigger on the next tick if recoverStall
                    // returned early because autoRecover is false.
                    lastPosMoveAt = now;  // 防抖，短周期内不重复 recover
                    recoverStall();
                    handler.postDelayed(this, 1000L);
                    return;
                }

                // tick 一行日志：卡顿 / 换线失败时看 logcat 即可判断。
                if (now - lastTickAt > TICK_MS) {
                    // The delta is computed from frameCount, which the frame-metadata listener set
                    // in buildPlayer increments.
                    lastTickAt = now;
                    long vf = frameCount;
                    Log.i("XZTV", "tick " + channel.name
                            + " ts=" + currentIsTs
                            + " state=" + state
                            + " pos=" + pos + " buf=" + player.getBufferedPosition()
                            + " frames=+" + (vf - lastFrameCount)
                            + " still=" + (now - lastPosMoveAt) + "ms");
                    lastFrameCount = vf;
                }
            }
            // Reposting every second keeps the loop alive until startCurrent, stop or gaveUp ends
            // it.
            handler.postDelayed(this, 1000L);
        }
    };

    // —— ExoPlayer Listener ——
    private final Player.Listener exoListener = new Player.Listener() {
        // Registered on every player that buildPlayer makes, so its state changes always refer to
        // the current source.
        @Override public void onPlaybackStateChanged(int state) {
            // Once stop or release has run, late events from the player are dropped.
            if (channel == null || userStopped) return;
            // 进入 READY 才算起播成功；连接超时由 handler.postDelayed 任务兜底。
            if (state == Player.STATE_BUFFERING) {
                // BUFFERING that occurs after READY is not reported here; the tick handles it as a
                // possible stall.
                if (listener != null && !prepared) {
                    listener.onBuffering(channel, currentSource(), index, sources.size());
                }
            } else if (state == Player.STATE_READY) {
                // 把视频格式和各轨道信息打到 logcat，方便排查解码问题。
                if (player != null) {
                    // The dump is only diagnostic, and any exception is logged so that
                    // onPreparedOk still runs.
                    try {
                        Format vf = player.getVideoFormat();
                        Log.i("XZTV", "video format: " + (vf == null ? "null"
                            : vf.sampleMimeType + " " + vf.width + "x" + vf.height
                            + " fps=" + vf.frameRate + " codecs=" + vf.codecs));
                        // 列举所有轨道及其支持 / 选中状态。
                        Tracks td = player.getCurrentTracks();
                        // Lists every track in every group, including tracks that were not
                        // selected or are not supported.
                        for (Tracks.Group g : td.getGroups()) {
                            for (int i = 0; i < g.length; i++) {
                                Format f = g.getTrackFormat(i);
                                Log.i("XZTV", "track " + f.sampleMimeType
                                        + " supported=" + g.isTrackSupported(i)
                                        + " selected=" + g.isTrackSelected(i)
                                        + " " + f.width + "x" + f.height);
                            }
                        }
                    } catch (Throwable t) {
                        Log.w("XZTV", "track dump failed: " + t);
                    }
                }
                // READY can arrive again after rebuffering; onPreparedOk ignores every READY after
                // the first one for a source.
                onPreparedOk();
            } else if (state == Player.STATE_ENDED) {
                // 直播流不该结束；当失败处理
                failCurrent("流已结束");
            }
        }
        /** 出第一帧时通知上层。 */
        @Override public void onRenderedFirstFrame() {
            // This event can fire again after a surface change or a new source, so onBufferingEnd
            // may be called more than once per channel.
            Log.i("XZTV", "first frame " + (channel == null ? "" : channel.name));
            if (listener != null && channel != null) {
                listener.onBufferingEnd(channel, currentSource(), index, sources.size());
            }
        }
        /** 解码器给出的实际视频尺寸。 */
        @Override public void onVideoSizeChanged(VideoSize size) {
            // ExoPlayer reports a 0x0 size when it is unknown, and those calls are not passed on.
            if (sizeListener != null && size.width > 0 && size.height > 0) {
                sizeListener.onVideoSize(size.width, size.height);
            }
        }
        // Decoder errors are handled first; every other error, and a decoder error that falls
        // through, ends in failCurrent.
        @Override public void onPlayerError(PlaybackException error) {
            // The code name rather than the number is used, so isDecoderError and the DECODER
            // check in failCurrent can match on text.
            String code = error == null ? "" : error.getErrorCodeName();
            Log.w("XZTV", "exo error: " + code);
            Channel.Source src = currentSource();
            // 解码错误：还没用软解重试过这个 URL 时，重建 player 再试一次。
            if (isDecoderError(code) && src != null) {
                String bk = badKey(channel);
                // For a TS source softwareVideo is already true, so its first decoder error goes
                // straight to the blacklist.
                if (!softwareVideo && !badChannels.contains(bk)
                        && (swTriedForUrl == null || !swTriedForUrl.equals(src.url))) {
                    // A second decoder error on the same URL fails this test, so that channel is
                    // added to badChannels.
                    swTriedForUrl = src.url;
                    softwareVideo = true;
                    Log.w("XZTV", "decoder failed (" + code
                            + "), retry with software decoder");
                    // 先销毁 player，startCurrent 才会重新 build。
                    destroyPlayer();
                    // The longer delay is used here; startCurrent then finds the player null and
                    // builds a new one.
                    scheduleStart(REBUILD_DELAY_ERR_MS);
                    return;
                }
                // 重试过仍解码失败：记住这个频道，以后不再试。
                if (!badChannels.contains(bk)) {
                    // The key is the channel name, so every channel with the same name is blocked
                    // until this object is gone.
                    badChannels.add(bk);
                    Log.w("XZTV", "channel cannot be decoded on this device: " + bk);
                }
            }
            // 频道名里带 4K 的：给个更确切的提示。
            if (channel != null && channel.name != null
                    && channel.name.toUpperCase(Locale.US).contains("4K")) {
                // Any error on a channel whose name contains 4K gets this message, whether or not
                // it was a decoder error.
                failCurrent("该频道是 4K 视频，这台电视的解码器不支持，请换普通频道（" + code + "）");
            } else if (channel != null && badChannels.contains(badKey(channel))) {
                failCurrent("这台电视解不了这个频道（" + code + "），请换普通频道");
            } else {
                // For example, "播放错误 ERROR_CODE_DECODER_INIT_FAILED" contains DECODER, so
                // failCurrent rebuilds the player; ERROR_CODE_DECODING_FAILED does not, and
                // startCurrent reuses the player.
                failCurrent("播放错误 " + code);
            }
        }
    };

    /**
     * Removing startTask before posting it makes the last call win, so two quick calls start only
     * once.
     */
    private void scheduleStart(long delayMs) {
        handler.removeCallbacks(startTask);
        handler.postDelayed(startTask, delayMs);
    }

    /**
     * Matches the five decoding codes in PlaybackException; the names compared are those returned
     * by getErrorCodeName.
     */
    private static boolean isDecoderError(String code) {
        return "ERROR_CODE_DECODING_FAILED".equals(code)
                || "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES".equals(code)
                || "ERROR_CODE_DECODER_INIT_FAILED".equals(code)
                || "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED".equals(code)
                || "ERROR_CODE_DECODER_QUERY_FAILED".equals(code);
    }

    /** 频道的黑名单键：频道名，无名时为空串。 */
    private static String badKey(Channel c) { return c != null && c.name != null ? c.name : ""; }

    /**
     * Callbacks are made on the thread that delivers the player and handler events.
     */
    public void setListener(Listener l) { this.listener = l; }
    public void setSizeListener(SizeListener l) { this.sizeListener = l; }
    /** Exo 需要 Application Context；调用方务必在首次 play 前注入。 */
    public void setContext(Context ctx) { this.context = ctx == null ? null : ctx.getApplicationContext(); }
    /** 为 true 时官方线路排在前面。 */
    public void setPreferOfficial(boolean v) { this.preferOfficial = v; }
    /**
     * Read only by recoverStall; connect-timeout and error handling are not affected.
     */
    public void setAutoRecover(boolean v) { this.autoRecover = v; }

    /** 在 play 前设置优先尝试的 URL；只在下一次 play 时生效。 */
    public void setPreferredUrl(String url) { this.preferredUrl = url; }

    /** 把 Exo 输出渲染到 holder 的 surface。holder 为 null 时会解绑。 */
    public void attach(SurfaceHolder holder) {
        // Stored before the comparison, so a holder that yields the same surface is still
        // recorded.
        this.pendingHolder = holder;
        Surface s = (holder == null) ? null : holder.getSurface();
        // The comparison is by reference; it also stops a repeated null from clearing the surface
        // again.
        if (s == currentSurface) return;   // 已经一样，不重复动作
        currentSurface = s;
        if (player != null) {
            // With no player yet, the surface is only stored, and buildPlayer binds it when it
            // creates the player.
            player.setVideoSurface(s);
        }
    }

    public Channel channel() { return channel; }
    /**
     * This is the live list; it is cleared and refilled by each play call.
     */
    public List<Channel.Source> sources() { return sources; }
    public int index() { return index; }
    public boolean isPlaying() { return player != null && player.isPlaying(); }

    /** 暂停播放，资源保留。 */
    public void pause() {
        // The tick keeps running while paused, but a position that stops moving while paused is
        // not counted as a stall.
        if (player != null) player.setPlayWhenReady(false);
    }

    /** 恢复播放。 */
    public void resume() {
        if (player != null) {
            // After stop the player is idle and the tick and timeout are gone, so the current
            // source is started again, which prepares it and posts both.
            if (userStopped) { userStopped = false; startCurrent(); return; }  // 仍保留原线路列表
            player.setPlayWhenReady(true);
        }
    }

    /** 播放指定频道。 */
    public void play(Channel c) {
        // State is reset before the blacklist check, so a blocked channel still clears gaveUp and
        // softwareVideo.
        userStopped = false;
        // 记住是否是放弃之后再按的，这种情况要重建 player。
        boolean wasGaveUp = gaveUp;
        gaveUp = false;
        lastFailReason = null;
        softwareVideo = false;
        handler.removeCallbacks(startTask);

        // 黑名单频道：这台设备解不了，直接销毁 player 并返回失败。
        if (badChannels.contains(badKey(c))) {
            // Removing the tick stops polling the old channel; channel still points to the
            // previous one.
            handler.removeCallbacks(tick);
            destroyPlayer();
            lastFailReason = "这台电视解不了这个频道，请换普通频道";
            if (listener != null) listener.onAllFailed(c, "该频道在这台设备上无法解码，请换普通频道。");
            return;
        }

        if (wasGaveUp) {
            // 放弃后手动重试：销毁 player，下次 startCurrent 才会重新 buildPlayer。
            destroyPlayer();
        }

        // 线路顺序：开启官方优先时官方线路排前
        Collections.sort(c.sources, new Comparator<Channel.Source>() {
            @Override public int compare(Channel.Source o1, Channel.Source o2) {
                if (preferOfficial) {
                    if (o1.isOfficial() != o2.isOfficial()) return o1.isOfficial() ? -1 : 1;
                }
                return 0;
            }
        });

        String target = preferredUrl;
        // 有优先 URL：把匹配的源换到最前面。
        if (target != null && target.length() > 0) {
            for (int i = 0; i < c.sources.size(); i++) {
                if (target.equals(c.sources.get(i).url)) {
                    // For example, a match at i = 3 is moved to position 0 and the sources that
                    // were at 0 to 2 shift down by one.
                    if (i > 0) c.sources.add(0, c.sources.remove(i));
                    break;
                }
            }
        }
        // Cleared even when no source matched, so a stale URL cannot affect a later channel.
        preferredUrl = null;  // 仅消费一次

        channel = c;
        sources.clear();
        // Copies the references into this object's own list, so index stays valid even if
        // c.sources is changed later.
        sources.addAll(c.sources);
        index = 0;
        failStreak = 0;
        // Each new play allows one more decoder-error retry per URL.
        swTriedForUrl = null;
        if (wasGaveUp) {
            // 刚销毁过 player，稍等再 build。
            scheduleStart(REBUILD_DELAY_MS);
        } else {
            // No delay is needed here because the existing player, if any, is reused or replaced
            // by startCurrent itself.
            startCurrent();
        }
    }

    /** 手动切到指定线路。 */
    public void playSource(int i) {
        if (sources.isEmpty()) return;
        gaveUp = false;
        userStopped = false;
        // Wraps the index; with 4 sources, -1 becomes 3 and 5 becomes 1.
        index = (i + sources.size()) % sources.size();
        failStreak = 0;
        lastFailReason = null;
        startCurrent();
    }

    /** 下一条线路。 */
    public void nextSource() {
        if (sources.isEmpty()) return;
        gaveUp = false;
        userStopped = false;
        lastFailReason = null;
        // failStreak is reset, so a manual switch gets a full new round of automatic retries.
        index = (index + 1) % sources.size();
        failStreak = 0;
        startCurrent();
    }

    /** 停止当前播放，保留线路列表。 */
    public void stop() {
        userStopped = true;
        // Clears the tick, the connect timeout and any pending startTask in one call.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // The player is kept, so play or playSource can reuse it without a rebuild.
            try { player.stop(); } catch (Exception ignored) {}
        }
        prepared = false;
        bufferingSince = 0;
    }

    /** 释放所有资源。下次再调 play() 会重新 build。 */
    public void release() {
        stop();
        if (player != null) {
            try {
                // The surface is detached before release; currentSurface is kept, so the next
                // buildPlayer binds it again.
                player.clearVideoSurface();
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }
    }

    // ===== Exo 实现细节 =====

    private void destroyPlayer() {
        if (player != null) {
            // Used before every rebuild; callers schedule startCurrent afterwards so that it
            // builds a new player.
            try { player.clearVideoSurface(); player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private Channel.Source currentSource() {
        // Returns null for an empty list or an index outside the list, for example after
        // playSource is given a value below -size.
        if (sources.isEmpty() || index < 0 || index >= sources.size()) return null;
        return sources.get(index);
    }

    /** URL 含 /rtp/、udpxy、mpegts 或 .ts 的判为 TS；含 .m3u8 的一律不是。 */
    private static boolean isTsSource(Channel.Source s) {
        if (s == null || s.url == null) return false;
        String u = s.url.toLowerCase();
        // The .m3u8 test comes first, so an HLS playlist served through a udpxy or /rtp/ path is
        // still treated as HLS.
        if (u.contains(".m3u8")) return false;
        // These are plain substring tests, so ".ts" anywhere in the URL counts.
        return u.contains("/rtp/") || u.contains("udpxy") || u.contains("mpegts") || u.contains(".ts");
    }

    private String label(Channel.Source s) {
        return s == null ? "" : s.label();
    }

    /**
     * Every start passes through here: it resets the per-source state, cancels all pending tasks,
     * then prepares the source and posts a new tick and timeout.
     */
    private void startCurrent() {
        if (channel == null || sources.isEmpty()) return;
        if (context == null) {
            // Returns without failing or notifying the listener, so playback stays idle until play
            // is called again after setContext.
            return;
        }
        final Channel.Source src = currentSource();
        if (src == null) { failCurrent("线路地址为空"); return; }

        prepared = false;
        lastPos = -1;
        bufferingSince = 0;
        currentIsTs = isTsSource(src);
        // 重置 position 推进时刻，避免新连接第一次 tick 就被判为卡死。
        lastPosMoveAt = SystemClock.elapsedRealtime();
        // Cancelling here is what keeps an earlier source's connect timeout from failing the new
        // one.
        handler.removeCallbacksAndMessages(null);

        Log.i("XZTV", "start " + channel.name
                + " line=" + (index + 1) + "/" + sources.size()
                + " " + label(src)
                + " ts=" + currentIsTs
                + " url=" + src.url);

        // TS 源和解码出错后重试的 URL 用软解优先，其余用硬解；现有 player 的模式不一致时要销毁重建。
        boolean wantSoftware = currentIsTs || (swTriedForUrl != null && swTriedForUrl.equals(src.url));
        if (player != null && (wantSoftware != softwareVideo)) {
            destroyPlayer();
            softwareVideo = wantSoftware;
            scheduleStart(REBUILD_DELAY_MS);
            return;
        }

        // Keeps the true value that onPlayerError set for the URL it retries, so the rebuilt
        // player chooses software decoders.
        softwareVideo = wantSoftware;
        if (player == null) {
            try {
                // The new player reads softwareVideo through its codec selector, so the flag must
                // be set before this call.
                buildPlayer();
            } catch (Throwable t) {
                // build 本身失败时不让应用崩溃，交给 failCurrent 的常规换线流程。
                Log.e("XZTV", "buildPlayer failed: " + t, t);
                destroyPlayer();
                String msg = t.getClass().getSimpleName()
                        + (t.getMessage() == null ? "" : ": " + t.getMessage());
                // The failure counts toward failStreak like any other source failure.
                failCurrent("播放器初始化失败 " + msg);
                return;
            }
        }

        try {
            // A new data-source factory is made for each start; the choice between HLS and
            // progressive depends only on the URL.
            MediaSource ms = buildMediaSource(currentIsTs ? StreamProxy.get().proxyUrl(src.url) : src.url);
            player.setMediaSource(ms);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            // Only the exception's class name is reported, not its message.
            failCurrent("起播失败 " + e.getClass().getSimpleName());
            return;
        }

        // tick 轮询卡顿
        handler.postDelayed(tick, 1500);

        // 连接超时：起播后 N 秒内没进入 READY 就当失败处理；TS 流给更长的窗口。
        long timeout = currentIsTs ? CONNECT_TIMEOUT_TS_MS : CONNECT_TIMEOUT_MS;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // prepared is set only by onPreparedOk, so a source that buffers forever without
                // reaching READY fails here.
                if (userStopped || prepared || gaveUp) return;   // 早已进入成功态或已放弃则忽略
                failCurrent("连接超时");
            }
        }, timeout);
    }

    private void onPreparedOk() {
        // Keeps onPlaying to one call per source, however many times READY repeats.
        if (prepared || userStopped) return;
        prepared = true;
        // Starts the stalled-position window at READY rather than at connection time.
        lastPosMoveAt = SystemClock.elapsedRealtime();
        Channel.Source src = currentSource();
        Log.i("XZTV", "playing " + channel.name + " line=" + (index + 1) + "/" + sources.size()
                + " " + label(src) + " (exo)");
        if (listener != null) listener.onPlaying(channel, src, index, sources.size());
    }

    private void failCurrent(String reason) {
        // Clearing prepared first means the tick's position check is off until the next READY.
        prepared = false;
        lastFailReason = reason;
        // lastFailReason is still recorded when this early return is taken.
        if (userStopped || channel == null || sources.isEmpty()) return;
        failStreak++;
        Log.w("XZTV", "line failed: " + channel.name
                + " line=" + (index + 1) + "/" + sources.size()
                + " reason=" + reason + " streak=" + failStreak);
        if (listener != null) listener.onLineFailed(channel, currentSource(), index, reason);

        // For example, with 3 sources, the third failure since play stops the player and reports
        // all failed instead of trying again.
        if (failStreak >= sources.size()) {
            // 一圈都试过了：停播，保留 player，交调用方提示用户。
            if (player != null) try { player.stop(); } catch (Exception ignored) {}
            gaveUp = true;
            if (listener != null) listener.onAllFailed(channel,
                    "线路全部不可用（共 " + sources.size() + " 条）"
                            + (lastFailReason == null ? "" : "\n原因：" + lastFailReason));
            return;
        }

        // 换下一条线路：原因里带 DECODER 的先销毁 player，延迟 REBUILD_DELAY_MS 再起播；
        // 其余直接 startCurrent。
        index = (index + 1) % sources.size();
        boolean likelyDecoder = reason != null && reason.contains("DECODER");
        if (likelyDecoder) {
            destroyPlayer();
            scheduleStart(REBUILD_DELAY_MS);
        } else {
            startCurrent();
        }
    }

    /**
     * 播放中途判定已卡死时重连当前线路：先通知调用方，再 startCurrent。
     */
    private void recoverStall() {
        if (!autoRecover || userStopped || channel == null) return;
        Log.w("XZTV", "stall detected: " + channel.name
                + " line=" + (index + 1) + "/" + sources.size()
                + " ts=" + currentIsTs
                + " pos=" + currentPosition()
                + " idle=" + (SystemClock.elapsedRealtime() - lastPosMoveAt) + "ms");
        if (listener != null) {
            listener.onStalled(channel, currentSource(), index, sources.size(),
                    "卡顿，正在重连线路", true);
        }
        // The same source is restarted; failStreak and index are not changed.
        startCurrent();
    }

    private long currentPosition() {
        // Returns -1 when there is no player or it throws.
        try { return player != null ? player.getCurrentPosition() : -1; }
        catch (Exception e) { return -1; }
    }

    private static boolean isSoftware(String name) {
        if (name == null) return false;
        // These prefixes mark the platform's built-in software codecs; every other codec is
        // treated as hardware.
        return name.startsWith("c2.android.") || name.startsWith("OMX.google.");
    }

    // ===== ExoPlayer 构造 + MediaSource 分发 =====

    private void buildPlayer() {
        // Decoder fallback lets ExoPlayer try the next codec in this list when the first one fails
        // to start.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(new MediaCodecSelector() {
                    // 软解模式下，视频解码器列表里软件解码器排到前面。
                    @Override public List<MediaCodecInfo> getDecoderInfos(
                            String mimeType, boolean secure, boolean tunneling)
                            throws MediaCodecUtil.DecoderQueryException {
                        // softwareVideo is read when the codec is chosen, so its value at that
                        // moment decides the order.
                        List<MediaCodecInfo> infos = MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling);
                        if (!softwareVideo || mimeType == null || !mimeType.startsWith("video/")
                                || infos.size() <= 1) return infos;
                        List<MediaCodecInfo> ordered = new ArrayList<>(infos);
                        // Collections.sort is stable, so each group keeps its order; for example
                        // [hwA, c2.android.avc, hwB] becomes [c2.android.avc, hwA, hwB].
                        Collections.sort(ordered, new Comparator<MediaCodecInfo>() {
                            @Override public int compare(MediaCodecInfo a, MediaCodecInfo b) {
                                boolean softA = isSoftware(a.name), softB = isSoftware(b.name);
                                return softA == softB ? 0 : (softA ? -1 : 1);
                            }
                        });
                        // logcat 打出最终的解码器顺序。
                        StringBuilder sb = new StringBuilder();
                        for (MediaCodecInfo i : ordered) {
                            if (sb.length() > 0) sb.append(", ");
                            sb.append(i.name);
                        }
                        Log.i("XZTV", "video decoders: " + sb);
                        return ordered;
                    }
                })
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        // The track selector uses its default parameters.
        DefaultTrackSelector ts = new DefaultTrackSelector(context);
        // 缓冲策略：API 21 以下最小/最大缓冲 15s/30s，其余 20s/60s；
        // 起播需缓冲 2.5s，卡顿后恢复需缓冲 5s。
        int minBufMs = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? 15000 : 20000;
        int maxBufMs = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? 30000 : 60000;
        // The last two values are how much media must be buffered before playback starts (2.5 s)
        // and before it resumes after a rebuffer (5 s).
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufMs, maxBufMs, 2500, 5000)
                .build();
        player = new ExoPlayer.Builder(context, rf)
                .setTrackSelector(ts)
                .setLoadControl(lc)
                .build();
        player.addListener(exoListener);
        // ExoPlayer pauses playback when audio output switches back to the device speaker.
        player.setHandleAudioBecomingNoisy(true);
        // 每渲染一帧就 +1，tick 日志里据此算帧数。
        player.setVideoFrameMetadataListener(new VideoFrameMetadataListener() {
            @Override public void onVideoFrameAboutToBeRendered(long presentationTimeUs,
                                                                long releaseTimeNs,
                                                                Format format,
                                                                MediaFormat mediaFormat) {
                // Runs on the player's internal thread, and the tick reads the count on the main
                // thread.
                frameCount++;
            }
        });
        // A failure here is ignored, so playback continues without the network wake lock.
        try { player.setWakeMode(C.WAKE_MODE_NETWORK); } catch (Exception ignored) {}

        // Binds the surface that attach saved, so a rebuilt player draws to the same view.
        if (currentSurface != null) player.setVideoSurface(currentSurface);
    }

    private MediaSource buildMediaSource(String url) {
        // Connections time out at 15 s and reads at 25 s; redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(DEFAULT_UA)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000)
                .setAllowCrossProtocolRedirects(true);
        // DefaultDataSource also handles file, asset and content URIs, and passes http and https
        // to httpFactory.
        DefaultDataSource.Factory dsFactory = new DefaultDataSource.Factory(context, httpFactory);

        MediaItem mi = MediaItem.fromUri(url);
        String lower = url.toLowerCase();
        // Only .m3u8 URLs use the HLS pipeline; TS and everything else use progressive loading,
        // where the default extractors detect the container.
        if (lower.contains(".m3u8")) {
            return new HlsMediaSource.Factory(dsFactory).createMediaSource(mi);
        }
        return new ProgressiveMediaSource.Factory(dsFactory, new DefaultExtractorsFactory())
                .createMediaSource(mi);
    }
}
