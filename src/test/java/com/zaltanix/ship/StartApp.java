package com.zaltanix.ship;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltanix.ship.activity.GuideActivity;
import com.zaltanix.ship.constant.Constant;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import shore.ShoreServer;

/**
 * The start command (see README): starts the shore stand-in, launches the launcher activity with
 * its Application, prints the screen's visible text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShoreServer shore = new ShoreServer().start(80, 8115).socket(9999);
        try {
            SharedPreferencesUtils.setString(RuntimeEnvironment.getApplication(), Constant.SERVER_HOST, "127.0.0.1");
            Activity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // EXACTLY specs force the window to 720×1280 whatever the emulated display is, so the
            // layout matches the bitmap created below. measure has to run before layout.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            StringBuilder text = new StringBuilder();
            collect(root, text);
            System.out.println("Screen " + activity.getClass().getSimpleName() + ":\n"
                    + (text.length() == 0 ? "(no text: the guide pages are images)\n" : text));
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target directory does not exist. Try-with-resources closes the stream even when
            // compress fails.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } finally {
            shore.stop();
        }
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text inside a
        // hidden or gone group is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out, so the printout has no blank lines from them.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
