/*
 * Checks that Stopwatch.toDuration splits 3,723,456 ms into 1 h 2 min 3 s and keeps the tenths, so
 * toMillis returns 3,723,400 with only the last 56 ms dropped.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import com.service.common.DateTimeHelper.TimeDuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    @Test
    public void elapsedTimeKeepsItsTenthsOfASecond() {
        TimeDuration time = Stopwatch.toDuration(3723456);
        assertEquals(1, time.hours);
        assertEquals(2, time.minutes);
        assertEquals(3, time.seconds);
        assertEquals(3723400, time.toMillis());
    }
}
