/*
 * Tests LogoLoader: filling URL templates, and showing either a served logo or a letter tile, with
 * files cached under files/logo.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoLoaderTest {
    private static final String TEMPLATE = "http://logo.tv.example/logo/{name}.png";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void placeholdersAreFilledAndEncoded() {
        // Upper-case, lower-case and plain forms are each form-encoded, so "Cctv 5+" gives
        // "CCTV+5%2B", "cctv+5%2B" and "Cctv+5%2B".
        assertEquals("http://l/CCTV+5%2B/cctv+5%2B/Cctv+5%2B.png",
                LogoLoader.buildUrl("http://l/{name|uppercase}/{name|lower}/{name}.png", "Cctv 5+"));
    }

    /** 后台结果贴回的是未挂到窗口上的 ImageView，这里再 load 一次，从缓存读出现在的结果。 */
    private Bitmap shown(String name) {
        ImageView iv = new ImageView(ctx);
        LogoLoader.load(iv, TEMPLATE, name);
        // The cast holds for served logos and letter tiles alike.
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    @Test
    public void servedLogoBySimplifiedNameElseLetterTile() throws Exception {
        AppRun.startStub();
        // Clearing first keeps files from an earlier run from satisfying the wait.
        LogoLoader.clearCache(ctx);
        LogoLoader.load(new ImageView(ctx), TEMPLATE, "CCTV-5 高清");      // 简化名 CCTV-5 有台标
        LogoLoader.load(new ImageView(ctx), TEMPLATE, "无台标频道");
        final File dir = new File(ctx.getFilesDir(), "logo");
        // Waits up to 20 for exactly two files on disk and for the pixel at (48,48) of the served
        // logo to be 0xFF188038.
        AppRun.waitFor("logo and marker on disk", 20, new Callable<Boolean>() {
            @Override public Boolean call() {
                String[] files = dir.list();
                return files != null && files.length == 2 && shown("CCTV-5 高清").getPixel(48, 48) == 0xFF188038;
            }
        });
        // assertSame: the shown tile is the very bitmap letter returns for that name.
        assertSame(LogoLoader.letter("无台标频道"), shown("无台标频道"));
        LogoLoader.clearCache(ctx);
        // clearCache also empties the logo directory.
        assertEquals(0, dir.list().length);
    }
}
