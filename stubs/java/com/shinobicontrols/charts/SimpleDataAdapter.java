// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a data adapter filled with
// add().
package com.shinobicontrols.charts;

public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {

	public SimpleDataAdapter() {
	}

	public void add(DataPoint<Tx, Ty> point) {
		points.add(point);
	}
}
