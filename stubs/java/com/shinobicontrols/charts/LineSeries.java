// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a series drawn as a line.
package com.shinobicontrols.charts;

public class LineSeries extends Series<LineSeriesStyle> {

	public LineSeries() {
		super(new LineSeriesStyle());
	}
}
