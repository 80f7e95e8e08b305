// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a column series style keeps
// its area colour, fill style and line width.
package com.shinobicontrols.charts;

public class ColumnSeriesStyle extends SeriesStyle {

	private int areaColor;
	private FillStyle fillStyle;
	private float lineWidth;

	ColumnSeriesStyle() {
	}

	public void setAreaColor(int color) {
		areaColor = color;
	}

	public int getAreaColor() {
		return areaColor;
	}

	public void setFillStyle(FillStyle fillStyle) {
		this.fillStyle = fillStyle;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}
}
