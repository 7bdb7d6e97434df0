package net.calretor.share.battery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import net.calretor.share.battery.view.monitor.MonitorActivity;
import net.calretor.share.battery.view.offline.BatteryActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H5ShotTmp extends GraphsTest {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/h5/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void shots() throws Exception {
        setUp();
        java.lang.reflect.Method cpu = GraphsTest.class.getDeclaredMethod("cpuRows", String[].class);
        cpu.setAccessible(true);
        cpu.invoke(this, (Object) new String[] { "Clock", "Mail", "Maps" });
        java.lang.reflect.Method h = GraphsTest.class.getDeclaredMethod("history");
        h.setAccessible(true);
        BatteryActivity a = (BatteryActivity) h.invoke(this);
        a.findViewById(R.id.btnGraphView).performClick();
        Idle.until(() -> a.findViewById(R.id.btnListView).getVisibility() == View.VISIBLE);
        shot(a, "history");
        java.lang.reflect.Method o = GraphsTest.class.getDeclaredMethod("open", Class.class, android.content.Intent.class);
        o.setAccessible(true);
        MonitorActivity m = (MonitorActivity) o.invoke(null, MonitorActivity.class, null);
        Idle.until(() -> true);
        shot(m, "monitor");
    }
}
