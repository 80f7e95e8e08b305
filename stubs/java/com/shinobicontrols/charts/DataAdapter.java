// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; the data points of a series,
// in the order they were added.
package com.shinobicontrols.charts;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAdapter<Tx, Ty> {

	final List<DataPoint<Tx, Ty>> points = new ArrayList<DataPoint<Tx, Ty>>();

	DataAdapter() {
	}

	public int size() {
		return points.size();
	}

	public DataPoint<Tx, Ty> get(int index) {
		return points.get(index);
	}
}
