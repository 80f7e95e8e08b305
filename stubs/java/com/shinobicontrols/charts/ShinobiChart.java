// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; keeps the axes,
// series and style the app gives a chart so that a test can read them back. The licence key is
// kept as given and grants nothing.
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

public class ShinobiChart {

	private String licenseKey;
	private Axis<?, ?> xAxis;
	private Axis<?, ?> yAxis;
	private ChartStyle style;
	private final List<Series<?>> series = new ArrayList<Series<?>>();

	ShinobiChart() {
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setXAxis(Axis<?, ?> axis) {
		xAxis = axis;
	}

	public Axis<?, ?> getXAxis() {
		return xAxis;
	}

	public void removeXAxis(Axis<?, ?> axis) {
		if (xAxis == axis) xAxis = null;
	}

	public void setYAxis(Axis<?, ?> axis) {
		yAxis = axis;
	}

	public Axis<?, ?> getYAxis() {
		return yAxis;
	}

	public void setStyle(ChartStyle style) {
		this.style = style;
	}

	public ChartStyle getStyle() {
		return style;
	}

	/** The series in the order they were added. */
	public List<Series<?>> getSeries() {
		return new ArrayList<Series<?>>(series);
	}

	public void addSeries(Series<?> s) {
		series.add(s);
	}

	public void removeSeries(Series<?> s) {
		series.remove(s);
	}

	/** Nothing is drawn. */
	public void redrawChart() {
	}
}
