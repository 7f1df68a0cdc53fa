/*
 * Drives MainActivity by hand rather than asserting, on a 960x540 landscape screen. It starts
 * AppRun's stub, applies each step from the steps property, prints the screen text after every
 * step, and draws all window roots into target/screen.png.
 */
package com.pelriria.xztv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动器（不是测试）：在 Robolectric 里运行 MainActivity，替身服务器在同一进程里应答。
 * 步骤来自 -Dsteps，空格分隔：click:ID名或文字、key:按键名、wait:秒数。每步之后打印屏幕文字，
 * 最后把屏幕存成 PNG 并打印路径。见 README 的启动命令。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void run() throws Exception {
        AppRun.startStub();
        AppRun app = new AppRun();
        // AppRun.advance takes milliseconds, as the wait step's seconds times 1000 shows.
        AppRun.advance(6000);
        print("start", app);
        String steps = System.getProperty("steps", "").trim();
        // An empty property means no steps; otherwise steps are split on runs of whitespace.
        for (String step : steps.length() == 0 ? new String[0] : steps.split("\\s+")) {
            int colon = step.indexOf(':');
            // Without a colon, colon + 1 is 0, so arg is the whole step too ("click" gives arg
            // "click").
            String verb = colon < 0 ? step : step.substring(0, colon), arg = step.substring(colon + 1);
            if (verb.equals("click")) app.click(arg);
            else if (verb.equals("key")) app.key(arg);
            else if (verb.equals("wait")) AppRun.advance((long) (Double.parseDouble(arg) * 1000));
            else throw new IllegalArgumentException("unknown step " + step);
            AppRun.advance(1000);
            print(step, app);
        }
        View[] roots = app.roots();
        // The bitmap takes the first root's size; every root, including later dialog roots, is
        // centred on it.
        Bitmap shot = Bitmap.createBitmap(roots[0].getWidth(), roots[0].getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View root : roots) {                  // 对话框画在屏幕正中
            canvas.save();
            canvas.translate((shot.getWidth() - root.getWidth()) / 2f, (shot.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        // Relative to the working directory, and overwritten on each run.
        File png = new File("target/screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png);
        app.close();
    }

    private static void print(String step, AppRun app) {
        System.out.println("==== " + step + " ====\n" + app.screenText());
    }
}
