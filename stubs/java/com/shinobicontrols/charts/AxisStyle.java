// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; an axis style keeps its
// line colour and tick style.
package com.shinobicontrols.charts;

public class AxisStyle {

	private int lineColor;
	private final TickStyle tickStyle = new TickStyle();

	AxisStyle() {
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	public int getLineColor() {
		return lineColor;
	}

	public TickStyle getTickStyle() {
		return tickStyle;
	}
}
