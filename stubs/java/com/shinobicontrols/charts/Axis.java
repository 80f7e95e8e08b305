// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; an axis keeps its default
// range, tick frequency, label format, gesture flags and style.
package com.shinobicontrols.charts;

import java.text.Format;

public abstract class Axis<T extends Comparable<T>, U> {

	private Range<T> defaultRange;
	protected U majorTickFrequency;
	private Format labelFormat;
	private boolean gesturePanning;
	private boolean gestureZooming;
	private final AxisStyle style = new AxisStyle();

	Axis(Range<T> defaultRange) {
		this.defaultRange = defaultRange;
	}

	public void setDefaultRange(Range<T> range) {
		defaultRange = range;
	}

	public Range<T> getDefaultRange() {
		return defaultRange;
	}

	public U getMajorTickFrequency() {
		return majorTickFrequency;
	}

	public void setLabelFormat(Format format) {
		labelFormat = format;
	}

	public Format getLabelFormat() {
		return labelFormat;
	}

	public void enableGesturePanning(boolean enable) {
		gesturePanning = enable;
	}

	public void enableGestureZooming(boolean enable) {
		gestureZooming = enable;
	}

	public AxisStyle getStyle() {
		return style;
	}
}
