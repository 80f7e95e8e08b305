// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a range of dates.
package com.shinobicontrols.charts;

import java.util.Date;

public class DateRange extends Range<Date> {

	public DateRange(Date minimum, Date maximum) {
		super(minimum, maximum);
	}
}
