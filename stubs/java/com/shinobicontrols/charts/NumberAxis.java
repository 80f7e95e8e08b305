// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a number axis keeps its
// ranges (default, requested displayed), padding and tick frequency.
package com.shinobicontrols.charts;

public class NumberAxis extends Axis<Double, Double> {

	private NumberRange currentDisplayedRange;
	private double rangePaddingLow;
	private double rangePaddingHigh;

	public NumberAxis() {
		super(null);
	}

	public NumberAxis(NumberRange defaultRange) {
		super(defaultRange);
	}

	public void setMajorTickFrequency(double frequency) {
		majorTickFrequency = frequency;
	}

	public void setRangePaddingLow(double padding) {
		rangePaddingLow = padding;
	}

	public void setRangePaddingHigh(double padding) {
		rangePaddingHigh = padding;
	}

	/** Kept as the displayed range; animation and bouncing do not apply. */
	public void requestCurrentDisplayedRange(double minimum, double maximum, boolean animate, boolean bounceAtLimits) {
		currentDisplayedRange = new NumberRange(minimum, maximum);
	}

	public NumberRange getCurrentDisplayedRange() {
		return currentDisplayedRange;
	}
}
