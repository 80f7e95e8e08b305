// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a series keeps its data
// adapter and its style.
package com.shinobicontrols.charts;

public abstract class Series<T extends SeriesStyle> {

	private DataAdapter<?, ?> dataAdapter;
	private final T style;

	Series(T style) {
		this.style = style;
	}

	public void setDataAdapter(DataAdapter<?, ?> adapter) {
		dataAdapter = adapter;
	}

	public DataAdapter<?, ?> getDataAdapter() {
		return dataAdapter;
	}

	public T getStyle() {
		return style;
	}
}
