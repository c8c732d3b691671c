/*
 * Checks BlinkController's timing on the paused main looper, with the runnable counting ticks and
 * idle moving the clock one tick per 500 ms. 1500 ms gives 3 ticks, and none follow stop. Three
 * starts across 1250 ms must still give 2 ticks, not a count raised by overlapping series.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    private int ticks;

    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            ticks++;
        }
    });

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ticksEveryHalfSecondUntilStopped() {
        blinker.start();
        idle(1500);
        assertEquals(3, ticks);

        blinker.stop();
        idle(2000);
        assertEquals(3, ticks);
    }

    @Test
    public void repeatedStartKeepsOneSeriesOfTicks() {
        blinker.start();
        blinker.start();
        idle(250);
        blinker.start();
        idle(1000);
        assertEquals(2, ticks);
    }
}
