// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a line series style keeps
// its line colour and width and its point style.
package com.shinobicontrols.charts;

public class LineSeriesStyle extends SeriesStyle {

	private int lineColor;
	private float lineWidth;
	private final PointStyle pointStyle = new PointStyle();

	LineSeriesStyle() {
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	public int getLineColor() {
		return lineColor;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}
}
