// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a range from minimum to maximum.
package com.shinobicontrols.charts;

public abstract class Range<T extends Comparable<T>> {

	private final T minimum;
	private final T maximum;

	Range(T minimum, T maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public T getMinimum() {
		return minimum;
	}

	public T getMaximum() {
		return maximum;
	}
}
