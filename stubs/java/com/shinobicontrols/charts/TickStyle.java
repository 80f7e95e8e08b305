// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a tick style keeps whether
// labels are shown.
package com.shinobicontrols.charts;

public class TickStyle {

	private boolean labelsShown = true;

	TickStyle() {
	}

	public void setLabelsShown(boolean shown) {
		labelsShown = shown;
	}

	public boolean areLabelsShown() {
		return labelsShown;
	}
}
