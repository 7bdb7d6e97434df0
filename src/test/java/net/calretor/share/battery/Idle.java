package net.calretor.share.battery;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, a frame at a time, until the app's background work has handed its result back.
 * Tests pause the Choreographer (ShadowChoreographer.setPaused) since the wait dialog spins forever.
 */
public final class Idle {
    private Idle() {
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting for the app");
    }
}
