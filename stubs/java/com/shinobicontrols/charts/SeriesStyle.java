// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; the style a series keeps.
package com.shinobicontrols.charts;

public abstract class SeriesStyle {

	public enum FillStyle { FLAT }

	SeriesStyle() {
	}
}
