// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; one x, y data point.
package com.shinobicontrols.charts;

public class DataPoint<Tx, Ty> {

	private final Tx x;
	private final Ty y;

	public DataPoint(Tx x, Ty y) {
		this.x = x;
		this.y = y;
	}

	public Tx getX() {
		return x;
	}

	public Ty getY() {
		return y;
	}
}
