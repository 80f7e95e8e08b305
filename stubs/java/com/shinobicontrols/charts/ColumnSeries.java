// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a series drawn as columns.
package com.shinobicontrols.charts;

public class ColumnSeries extends Series<ColumnSeriesStyle> {

	public ColumnSeries() {
		super(new ColumnSeriesStyle());
	}
}
