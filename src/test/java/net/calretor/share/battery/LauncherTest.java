/*
 * Starts whatever activity the package manager's launch intent names, waits until its empty view
 * shows, checks that the list is hidden and the graph button is disabled, then prints every
 * visible text and draws the decor view into a PNG. The Choreographer is paused before the test so
 * that Idle can step the looper while the wait dialog's animation is not running. Native graphics
 * mode lets the drawn bitmap hold real pixels.
 */
package net.calretor.share.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** Starts the app as the launcher does; also the README's start command (texts and a screenshot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // see Idle
    }

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensWithItsNoDataState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved launch intent, so the test follows whatever activity
        // the manifest marks as the launcher; this unchecked cast is the reason for the suppressed
        // warning.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        View empty = activity.findViewById(android.R.id.empty);
        // The empty view becomes visible only after the background load has returned to the main
        // thread, so Idle steps the looper until then, or fails after ten seconds.
        Idle.until(() -> empty.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
        assertFalse(activity.findViewById(R.id.btnGraphView).isEnabled());

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A fixed 480 by 800 measure and layout gives the drawing a known size that does not
        // depend on the emulated display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * This is a depth-first walk. A hidden view is skipped along with its whole subtree, and only
     * TextViews with non-empty text are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
