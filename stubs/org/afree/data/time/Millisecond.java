// Stand-in for AFreeChart's Millisecond (charting library not served by any registry): one millisecond in the default time zone; month is 1-based.
package org.afree.data.time;

import java.util.Calendar;

public class Millisecond {
	private final long time;

	public Millisecond(int millisecond, int second, int minute, int hour, int day, int month, int year) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, millisecond);
		time = cal.getTimeInMillis();
	}

	public long getFirstMillisecond() {
		return time;
	}
}
