// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a tick interval of a
// number of date units.
package com.shinobicontrols.charts;

public class DateFrequency {

	public enum Denomination { DAYS }

	private final int count;
	private final Denomination denomination;

	public DateFrequency(int count, Denomination denomination) {
		this.count = count;
		this.denomination = denomination;
	}

	public int getCount() {
		return count;
	}

	public Denomination getDenomination() {
		return denomination;
	}
}
