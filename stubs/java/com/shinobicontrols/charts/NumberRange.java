// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a range of numbers.
package com.shinobicontrols.charts;

public class NumberRange extends Range<Double> {

	public NumberRange(double minimum, double maximum) {
		super(minimum, maximum);
	}
}
