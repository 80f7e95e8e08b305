// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a date axis keeps its
// default range and tick frequency.
package com.shinobicontrols.charts;

import java.util.Date;

public class DateTimeAxis extends Axis<Date, DateFrequency> {

	public DateTimeAxis(DateRange defaultRange) {
		super(defaultRange);
	}

	public void setMajorTickFrequency(DateFrequency frequency) {
		majorTickFrequency = frequency;
	}
}
