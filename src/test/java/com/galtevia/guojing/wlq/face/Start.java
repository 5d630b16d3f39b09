/*
 * Runs either as a plain program or as a JUnit test. main hands the class to JUnitCore and exits
 * with 0 or 1. launch starts the stub server, builds the launcher activity, lets background work
 * finish, and renders the decor view at 1080x1920. It then walks the view tree to print the
 * visible texts.
 */
package com.galtevia.guojing.wlq.face;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stand-in server on 127.0.0.1, then the manifest's launcher activity under
 * Robolectric (the host). Saves the screen as target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Failures print full stack traces to stderr, and the exit code lets scripts tell a pass
        // from a fail.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StubServer.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity, so the class is loaded by name
        // instead of being fixed here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends android.app.Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        Thread.sleep(1000); // 后台线程（检查更新）
        // Idling the main looper then runs what the background work posted back, so the screen
        // shows its results.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at a fixed 1080x1920, so the views have a size before they
        // are drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + launcher.getSimpleName() + " saved as " + png.getPath());
        printTexts(root);
        StubServer.stop();
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree. A hint is printed in brackets only
        // when the text is empty and a hint exists.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println(text);
            } else if (hint != null) {
                System.out.println("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
