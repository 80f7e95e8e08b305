// Stand-in for the charts library (a renderer, not rebuilt): draws nothing; a fragment holding one
// ShinobiChart, usable as <fragment android:name="com.shinobicontrols.charts.ChartFragment"> in
// a layout; its view is an empty FrameLayout.
package com.shinobicontrols.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ChartFragment extends Fragment {

	private final ShinobiChart chart = new ShinobiChart();

	public ChartFragment() {
	}

	public ShinobiChart getShinobiChart() {
		return chart;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}
}
