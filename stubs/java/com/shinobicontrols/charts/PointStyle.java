// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a point style keeps whether
// points are shown, their radius and colour.
package com.shinobicontrols.charts;

public class PointStyle {

	private boolean pointsShown;
	private float radius;
	private int color;

	PointStyle() {
	}

	public void setPointsShown(boolean shown) {
		pointsShown = shown;
	}

	public boolean arePointsShown() {
		return pointsShown;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
