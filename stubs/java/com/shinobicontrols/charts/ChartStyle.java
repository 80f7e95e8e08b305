// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a chart style keeps its
// background colour.
package com.shinobicontrols.charts;

public class ChartStyle {

	private int backgroundColor;

	public ChartStyle() {
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
}
