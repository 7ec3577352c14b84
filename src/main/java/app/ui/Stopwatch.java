package app.ui;

import android.text.format.DateUtils;

import com.service.common.DateTimeHelper.TimeDuration;

/**
 * A stopwatch used to measure elapsed times.
 */
public class Stopwatch {
	public enum State {
		 PAUSED, RUNNING
	}

	private State state = State.PAUSED;

	/** The wall-clock (system time, not {@link System#nanoTime()} time) at which this timer was started. */
	private long startTime;

	/** The time at which it was stopped, in wall-clock time. */
	private long pausedAt;

	public Stopwatch() {
		super();
		reset();
	}

	/** Returns the number of milliseconds that this timer has been running. Can be called while the timer is still going. */
	private long elapsedMillis() {
		// While paused, the result is frozen at pausedAt minus startTime.
		return (state == State.PAUSED ? pausedAt : now()) - startTime;
	}

	/** Returns the current wall-clock value as a number of milliseconds. */
	private long now() {
		return System.currentTimeMillis();
	}

	public static TimeDuration toDuration(long durationMillis) {

		long hours = 0, minutes = 0, seconds = 0, tenths = 0;
		// Values are split into hours, minutes, seconds and tenths. For example, 750 gives 7
		// tenths; 12345 gives 12 s and 3 tenths; 3723456 gives 1 h 2 min 3 s and 4 tenths.
		if (durationMillis < DateUtils.SECOND_IN_MILLIS) {
			tenths = (durationMillis / 100);
		} else if (durationMillis < DateUtils.MINUTE_IN_MILLIS) {
			seconds = (durationMillis / DateUtils.SECOND_IN_MILLIS);
			tenths = ((durationMillis - seconds * DateUtils.SECOND_IN_MILLIS) / 100);
		} else {
			hours = (durationMillis / DateUtils.HOUR_IN_MILLIS);
			durationMillis -= (hours * DateUtils.HOUR_IN_MILLIS);
			minutes = (durationMillis / DateUtils.MINUTE_IN_MILLIS);
			durationMillis -= (minutes * DateUtils.MINUTE_IN_MILLIS);
			seconds = (durationMillis / DateUtils.SECOND_IN_MILLIS);
			durationMillis -= (seconds * DateUtils.SECOND_IN_MILLIS);
			tenths = (durationMillis / 100);
		}

		return new TimeDuration((int) hours, (int) minutes, (int) seconds, (int) tenths * 100);
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return this.startTime;
	}

	public TimeDuration getElapsed() {
		return toDuration(elapsedMillis());
	}

	public boolean isRunning() {
		return state == State.RUNNING;
	}

	public void pause() {
		if (state != State.PAUSED) {
			pausedAt = now();
			state = State.PAUSED;
		}
	}

	/**
	 * Only the state changes. startTime and pausedAt are kept, so the elapsed time survives. A new
	 * instance starts paused with 0 elapsed, because both fields default to 0.
	 */
	public void reset() {
		// NOTE: don't clear the historic duration : cumulated
		state = State.PAUSED;
	}

	public void setHoursMinutes(int hours, int minutes) {
		final TimeDuration duration = getElapsed();
		// Keeps the current seconds; tenths are dropped.
		setHoursMinutesSeconds(hours, minutes, duration.seconds);
	}

	/**
	 * Set the new elapsed time
	 * 
	 * @param hours
	 *            hours
	 * @param minutes
	 *            minutes
	 * @param seconds
	 *            seconds
	 */
	public void setHoursMinutesSeconds(int hours, int minutes, int seconds) {
		final TimeDuration newDuration = new TimeDuration(hours, minutes, seconds);
		startTime = now() - newDuration.toMillis();

		if (state == State.PAUSED) {
			// When paused, the time is anchored to pausedAt so getElapsed returns the new value at
			// once, and start() resumes from it.
			startTime = pausedAt - newDuration.toMillis();
		} else {
			startTime = now() - newDuration.toMillis();
		}
	}

	public void start() {
		if (state != State.RUNNING) {
			// Shifts startTime back by the time already accumulated, so running continues from the
			// paused total instead of restarting at zero.
			startTime = now() - elapsedMillis();
			state = State.RUNNING;
		}
	}

}
