/*
 * Checks that TimeFormatter turns milliseconds into unpadded minutes and two-digit seconds.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Part-seconds are dropped: 999 gives 0:00.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:30", TimeFormatter.format(90000));
        assertEquals("60:00", TimeFormatter.format(3600000));
    }
}
