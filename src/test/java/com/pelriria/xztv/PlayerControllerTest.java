/*
 * Drives PlayerController inside a Robolectric application, with lines on hosts that fail or that
 * serve live HLS, and records listener callbacks in four lists that the tests then check. setUp
 * starts the stub server, gives the controller the application context and installs a listener;
 * tearDown releases the controller after every test. The listener appends the line URL on each
 * failure and on each start of playback, and the reason on each give-up and each stall. The tests
 * expect four things: failover in list order with a single round, a preferred URL used once before
 * official lines, no stall while paused, and a rebuild with software decoders after a decoding
 * error.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 线路都指向替身服务器上的坏主机（404 或直接断开），看换线顺序和放弃。 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
    private final PlayerController player = new PlayerController();
    /**
     * URLs passed to onLineFailed, in call order; the failover test compares the list's whole
     * string form, so both order and count matter.
     */
    private final List<String> tried = new ArrayList<String>();
    private final List<String> gaveUp = new ArrayList<String>();
    private final List<String> playing = new ArrayList<String>();
    private final List<String> stalled = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppRun.startStub();
        player.setContext(RuntimeEnvironment.getApplication());
        // Only four callbacks record anything; onBuffering and onBufferingEnd are empty, so no
        // test can assert on them.
        player.setListener(new PlayerController.Listener() {
            @Override public void onBuffering(Channel c, Channel.Source s, int line, int total) {}
            @Override public void onPlaying(Channel c, Channel.Source s, int line, int total) { playing.add(s.url); }
            @Override public void onLineFailed(Channel c, Channel.Source s, int line, String reason) { tried.add(s.url); }
            @Override public void onAllFailed(Channel c, String reason) { gaveUp.add(reason); }
            @Override public void onStalled(Channel c, Channel.Source s, int line, int total, String r, boolean rec) { stalled.add(r); }
            @Override public void onBufferingEnd(Channel c, Channel.Source s, int line, int total) {}
        });
    }

    @After public void tearDown() { player.release(); }

    /**
     * Clears the failure and give-up records, plays the first channel parsed from list, and
     * returns once at least one onAllFailed has arrived (waitFor gets a limit of 20). Clearing
     * first lets a test call this twice and still read tried from index 0 for the second run;
     * playing and stalled are not cleared here.
     */
    private void playUntilGivenUp(String list) throws Exception {
        tried.clear();
        gaveUp.clear();
        player.play(Channel.parse(list).get(0));
        AppRun.waitFor("all lines failed", 20, new Callable<Boolean>() {
            @Override public Boolean call() { return !gaveUp.isEmpty(); }
        });
    }

    @Test
    public void failsOverInOrderAndGivesUpAfterOneRound() throws Exception {
        // Three sources separated by '#': the two dead hosts answer 404 and the gone host closes
        // the connection, so the lines fail in more than one way.
        playUntilGivenUp("台,http://dead.tv.example/1.m3u8#http://gone.tv.example/2.m3u8#http://dead.tv.example/3.mp4");
        assertEquals("[http://dead.tv.example/1.m3u8, http://gone.tv.example/2.m3u8, http://dead.tv.example/3.mp4]",
                tried.toString());
        // The reason must begin with the line count, 3 here, followed by a cause after a line
        // break; the reason itself is the assert message, so a mismatch prints it.
        assertTrue(gaveUp.get(0), gaveUp.get(0).startsWith("线路全部不可用（共 3 条）\n原因："));
        // Time moves on by 3000 and then the counts are checked again, so the test fails if a
        // second round of tries starts after giving up: still 3 tries and one give-up.
        AppRun.advance(3000);
        assertEquals(3, tried.size());
        assertEquals(1, gaveUp.size());
    }

    @Test
    public void preferredUrlOnceThenOfficialFirst() throws Exception {
        // Source b is marked with '$官方'; with preferOfficial on it should lead whenever no
        // preferred URL applies.
        String list = "台,http://dead.tv.example/a.m3u8#http://dead.tv.example/b.m3u8$官方#http://dead.tv.example/c.m3u8";
        player.setPreferOfficial(true);
        player.setPreferredUrl("http://dead.tv.example/c.m3u8");
        playUntilGivenUp(list);
        // On the first play the preferred URL c must be tried before the official b.
        assertEquals("http://dead.tv.example/c.m3u8", tried.get(0));
        // On a second play of the same list the preferred URL must not apply again: official b
        // comes first, then a, the first unmarked source in list order.
        playUntilGivenUp(list);
        assertEquals("http://dead.tv.example/b.m3u8", tried.get(0));
        assertEquals("http://dead.tv.example/a.m3u8", tried.get(1));
    }

    /**
     * playing is never cleared, so times counts every onPlaying since setUp; 2 means a second
     * start of playback.
     */
    private void waitPlaying(final int times) throws Exception {
        AppRun.waitFor("playing " + times + " times", 30, new Callable<Boolean>() {
            @Override public Boolean call() { return playing.size() >= times; }
        });
    }

    @Test
    public void pauseIsNoStallAndResumeAfterStopPlaysAgain() throws Exception {
        player.play(Channel.parse("台,http://hls.tv.example/live/p/index.m3u8").get(0));
        waitPlaying(1);
        player.pause();
        // Twenty one-second steps of the main looper give any stall timer posted during the pause
        // time to run; the stalled list must still be empty afterwards.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[]", stalled.toString());
        player.stop();
        // Resume after stop must start playback again, which shows as the second onPlaying.
        player.resume();
        waitPlaying(2);
    }

    @Test
    public void decoderErrorRebuildsThePlayerWithSoftwareDecoders() throws Exception {
        player.play(Channel.parse("台,http://hls.tv.example/live/d/index.m3u8").get(0));
        waitPlaying(1);
        // Reaches the private field exoListener by reflection and passes it a decoding-failure
        // PlaybackException directly; a rename of this field or of softwareVideo breaks the test
        // only at run time.
        Field listener = PlayerController.class.getDeclaredField("exoListener");
        listener.setAccessible(true);
        ((Player.Listener) listener.get(player)).onPlayerError(
                new PlaybackException("解码失败", null, PlaybackException.ERROR_CODE_DECODING_FAILED));
        // After the error a second onPlaying must arrive, softwareVideo must be true and no
        // give-up may be reported.
        waitPlaying(2);
        Field software = PlayerController.class.getDeclaredField("softwareVideo");
        software.setAccessible(true);
        assertTrue(software.getBoolean(player));
        assertTrue(gaveUp.isEmpty());
    }
}
