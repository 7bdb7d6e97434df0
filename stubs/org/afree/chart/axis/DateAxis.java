// Stand-in for AFreeChart's DateAxis (charting library not served by any registry): its minimum and maximum dates are its range in ms.
package org.afree.chart.axis;

import java.text.DateFormat;
import java.util.Date;

public class DateAxis extends ValueAxis {
	public void setDateFormatOverride(DateFormat format) {
	}

	public void setVerticalTickLabels(boolean flag) {
	}

	public void setMinimumDate(Date date) {
		setBound(0, date.getTime());
	}

	public void setMaximumDate(Date date) {
		setBound(1, date.getTime());
	}
}
