/*
 * Shows irrigation history in two charts from the Shinobi charts library: one plots each data line
 * against date, the other against a numeric quality setting, and only one is visible at a time.
 * onCreate builds both charts through setupCharts only when GraphDataProvider reports a latest
 * irrigation date; otherwise the chart, button and list fields stay null and the button handlers
 * ignore presses. The showQualitySeries flag picks which chart, which list of GraphLine entries
 * and which list rows are in play. Toggling a row or pressing a segment button first changes
 * shared state, then reloads data points or replaces the x axis, and then calls updateChart to
 * rebuild the series of the visible chart.
 */
package com.calrevia.smart.graphs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.MyActionBar;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.ChartStyle;
import com.shinobicontrols.charts.ColumnSeries;
import com.shinobicontrols.charts.ColumnSeriesStyle;
import com.shinobicontrols.charts.DateFrequency;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.LineSeriesStyle;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.PointStyle;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.SeriesStyle;
import com.shinobicontrols.charts.ShinobiChart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class GraphsActivity extends SmartActivity {
	/**
	 * Tag used for this class's error logs.
	 */
	private final String CLASS_NAME = getClass().getName();
	/**
	 * Line set for the time chart, filled by setupCharts from allGraphLines; each entry carries
	 * its own active flag and its loaded data points, and both are changed in place.
	 */
	private ArrayList<GraphLine> timeLines;
	/**
	 * Line set for the quality chart, loaded by its own allGraphLines call and read whenever
	 * showQualitySeries is true.
	 */
	private ArrayList<GraphLine> qualityLines;
    private Button byTimeButton;
    private Button bySettingButton;
	private ViewGroup timePeriodButtonView;
	private ViewGroup settingButtonView;
	private ListView lineListView;
	/**
	 * False until the user switches to the quality chart; it selects the chart, line list and rows
	 * used by updateChart, graphLineForSeriesIndex and LineAdapter.
	 */
	private boolean showQualitySeries;
	/**
	 * Selected time period; it only drives the x-axis span in updateTimeChartAxis, because time
	 * data is always loaded for the full history.
	 */
	private GraphDataProvider.TimeSeriesType timeSeriesType;
	/**
	 * Selected quality measure; it is passed to dataForQualitySetting and used to size the quality
	 * x axis.
	 */
	private GraphDataProvider.QualitySeriesType qualitySeriesType;
    private static final String licenseKey = "YOUR-SHINOBI-LICENSE-KEY";
	/**
	 * Chart and fragment fields stay null unless setupCharts ran, which the fallback branch of
	 * timePeriodButtonPressed checks.
	 */
	private ShinobiChart timeChart = null;
	private ShinobiChart qualityChart = null;
	private ChartFragment timeFragment = null;
	private ChartFragment qualityFragment = null;

	/**
	 * Builds the action bar and layout, then sets up charts, list and segment buttons only on a
	 * fresh start that has at least one irrigation; analytics records the open in every case.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Set up action bar programatically: */
		Intent intent = getIntent();
        // The launching intent must carry an extras bundle, since it is dereferenced directly; its
        // parentTitle and title fill the action bar.
        Bundle keys = intent.getExtras();
		MyActionBar.init(this, keys.getString("parentTitle"),keys.getString("title"));
		TextView parentTitle = (TextView) findViewById(R.id.actionbar_parent_title);
		// Tapping the parent title closes the screen, the same as the home item in
		// onOptionsItemSelected.
		parentTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		/* layout: */
		setContentView(R.layout.activity_graphs);
		// On recreation from saved state this block is skipped, so the charts, list and button
		// fields stay null and the handlers that check them do nothing.
		if (savedInstanceState == null) {
			timeSeriesType = GraphDataProvider.TimeSeriesType.TimeSeriesTypeOneWeek;
			qualitySeriesType = GraphDataProvider.QualitySeriesType.QualitySeriesTypeWaterAmount;
			GraphDataProvider data = new GraphDataProvider();
			// A null latest date means there is no irrigation data; setupCharts is then not run,
			// because it derives its date ranges from this date.
			Date latestDate = data.dateOfLatestIrrigation(this);
			if(latestDate != null) {
			setupCharts();
			lineListView = (ListView)findViewById(R.id.lineList);
			// The adapter holds no strings of its own; it reads the current line list through its
			// overrides and registers the row click listener on this ListView.
			lineListView.setAdapter(new LineAdapter(this, 0,
				lineListView));
			byTimeButton = (Button) findViewById(R.id.byTimeButton);
			// Initial selections match the defaults set above: by-time mode, one week and water
			// amount.
			byTimeButton.setSelected(true);
			bySettingButton = (Button) findViewById(R.id.bySettingButton);
			timePeriodButtonView = (ViewGroup) findViewById(R.id.timePeriodButtonView);
			Button seg = (Button) timePeriodButtonView.findViewById(R.id.buttonOneWeek);
			seg.setSelected(true);
			settingButtonView = (ViewGroup) findViewById(R.id.settingButtonView);
			seg = (Button) settingButtonView.findViewById(R.id.buttonWaterAmout);
			seg.setSelected(true);
			}
		}

        Context context = getBaseContext();

        // Recorded even when no charts were set up.
        AnalyticsManager mgr = AnalyticsManager.getInstance(context);
        mgr.Track(AnalyticsManager.View.Graphs, AnalyticsManager.Action.Open);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.graphs, menu);
		return true;
	}
	/**
	 * Home in the action bar closes the activity; other items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Configures both charts: a date x axis spanning the last week before the latest irrigation,
	 * and a numeric 0 to 1600 x axis for the quality chart, each with pannable, zoomable axes. The
	 * first line of each list is made active and its data loaded, and then updateChart draws only
	 * the time chart, so the quality chart gets no series until the user switches to it.
	 */
	private void setupCharts() {
		timeFragment = (ChartFragment) getFragmentManager().findFragmentById(
				R.id.timeChart);
		timeChart = timeFragment.getShinobiChart();
		timeChart.setLicenseKey(licenseKey);
		GraphDataProvider data = new GraphDataProvider();
		/* Setup time axis: */
		Date latestDate = data.dateOfLatestIrrigation(this);
		/* Set default to one week... */
		Date oneWeekAgo = new Date(latestDate.getTime()-7L*24L*60L*60L*1000L);
		Date firstDate = data.dateOfFirstIrrigation(this);
		// Seven days is 604,800,000 ms. If the latest irrigation is only 3 days after the first,
		// the start is clamped to the first irrigation, so the axis never begins before the data.
		if (oneWeekAgo.getTime() <= firstDate.getTime() ) {
			oneWeekAgo = firstDate;
		}
		DateRange dateRange = new DateRange(oneWeekAgo,latestDate);
		DateTimeAxis timeAxis = new DateTimeAxis(dateRange);
		timeAxis.enableGesturePanning(true);
		timeAxis.enableGestureZooming(true);
		// Major ticks every 2 days, the same spacing updateTimeChartAxis uses for the one-week
		// period.
		DateFrequency dayFrequency = new DateFrequency(2,DateFrequency.Denomination.DAYS);
		timeAxis.setMajorTickFrequency(dayFrequency);
		timeAxis.getStyle().setLineColor(Color.BLACK);
		timeChart.setXAxis(timeAxis);
		NumberAxis yAxis = new NumberAxis();
		yAxis.enableGesturePanning(true);
		yAxis.enableGestureZooming(true);
		yAxis.setRangePaddingHigh(0.1);
		yAxis.setRangePaddingLow(0.1);
		DecimalFormat fmt = new DecimalFormat();
		// Pattern with no decimal places and no grouping: a label value of 3.7 prints as 4, and
		// 1234 prints as 1234.
		fmt.applyPattern("###");
		yAxis.setLabelFormat(fmt);
		// One tick per unit to start; updateTimeChartData replaces this frequency according to
		// which lines are active.
		yAxis.setMajorTickFrequency(1);
		yAxis.getStyle().setLineColor(Color.BLACK);
		timeChart.setYAxis(yAxis);
		ChartStyle chartStyle = new ChartStyle();
		chartStyle.setBackgroundColor(Color.WHITE);
		timeChart.setStyle(chartStyle);
		// Only the first line starts active; updateTimeChartData must run after this so that its
		// data points exist before updateChart adds series.
		timeLines = data.allGraphLines(this);
		GraphLine gline = timeLines.get(0);
		gline.active = true;
		updateTimeChartData();
		/* Setup quality chart: */
		qualityFragment = (ChartFragment) getFragmentManager().findFragmentById(
				R.id.qualityChart);
		qualityChart = qualityFragment.getShinobiChart();
		qualityChart.setLicenseKey(licenseKey);
		// The same 0 to 1600 span that updateQualityChartAxis assigns for the default water-amount
		// measure, but without its 500 tick spacing.
		NumberRange xRange = new NumberRange(0,1600);
		NumberAxis xAxis = new NumberAxis(xRange);
		xAxis.enableGesturePanning(true);
		xAxis.enableGestureZooming(true);
		xAxis.getStyle().setLineColor(Color.BLACK);
		qualityChart.setXAxis(xAxis);
		NumberAxis yAxisQuality = new NumberAxis();
		yAxisQuality.setRangePaddingHigh(0.1);
		yAxisQuality.setRangePaddingLow(0.1);
		yAxisQuality.enableGesturePanning(true);
		yAxisQuality.enableGestureZooming(true);
		// The same DecimalFormat instance is shared by both y axes.
		fmt.applyPattern("###");
		yAxisQuality.setLabelFormat(fmt);
		yAxisQuality.setMajorTickFrequency(1);
		yAxisQuality.getStyle().setLineColor(Color.BLACK);
		qualityChart.setYAxis(yAxisQuality);
		// Both charts share one ChartStyle object.
		qualityChart.setStyle(chartStyle);
		qualityLines = data.allGraphLines(this);
		gline = qualityLines.get(0);
		gline.active = true;
		// Runs while showQualitySeries is still false, so only the time chart receives series
		// here.
		updateQualityChartData();
		updateChart();
	}
	
	/**
	 * Shows one chart fragment and removes the other from the layout; callers still need
	 * updateChart to fill the chart that is now visible.
	 */
	public void showTimeChart() {
		showQualitySeries = false;
		timeFragment.getView().setVisibility(View.VISIBLE);
		qualityFragment.getView().setVisibility(View.GONE);
	}
	
	public void showQualityChart() {
		showQualitySeries = true;
		timeFragment.getView().setVisibility(View.GONE);
		qualityFragment.getView().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Rebuilds every series of the visible chart from the active lines of the matching list, then
	 * redraws. The other chart is not touched, which is why mode switches call this after flipping
	 * showQualitySeries.
	 */
	private void updateChart() {
		ShinobiChart chart;
		if (showQualitySeries) {
			chart = qualityChart;
		} 
		else {
			chart = timeChart;
		}
		/* Remove all series: */
		ArrayList<Series> seriesToRemove = new ArrayList<Series>();
		// Series are first copied to a separate list, so removeSeries is never called while
		// iterating the chart's own collection.
		for (Series series : chart.getSeries()) {
			seriesToRemove.add(series);
		};
		for (Series series : seriesToRemove) {
			chart.removeSeries(series);
		}
		int numberOfLines = showQualitySeries? activeQualityLineCount():activeTimeLineCount();
		for(int i =0; i < numberOfLines;i++) {
			// Series are added in reverse list order; graphLineForSeriesIndex maps each position
			// to the matching active line.
			GraphLine gline =  graphLineForSeriesIndex(i);
			// A line without loaded points is logged and skipped, which leaves fewer series than
			// active lines.
			if (gline.dataPoints != null) {
			switch (gline.type) {
				case GraphLineTypeBar:
					ColumnSeries columnSeries = new ColumnSeries();
					columnSeries.setDataAdapter(gline.dataPoints);
					ColumnSeriesStyle colStyle = columnSeries.getStyle();
					// The color string is six hex digits of RGB, and subtracting 16777216
					// (0x1000000) makes it an opaque ARGB int: for example, FF0000 is 16711680 and
					// becomes -65536, which is 0xFFFF0000.
					colStyle.setAreaColor(Integer.parseInt(gline.color,16) -16777216);
					colStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
					// Bars are flat fills with no outline.
					colStyle.setLineWidth(0f);
					chart.addSeries(columnSeries);
					break;
				case GraphLineTypeLine:
					LineSeries series1 = new LineSeries();
                    series1.setDataAdapter(gline.dataPoints);
                    LineSeriesStyle seriesStyle = series1.getStyle();
                    seriesStyle.setLineColor(Integer.parseInt(gline.color,16) -16777216);
                    // Line series draw width-2 lines with visible points of radius 4 in the same
                    // color.
                    seriesStyle.setLineWidth(2);
                    PointStyle pointStyle = seriesStyle.getPointStyle();
                    pointStyle.setPointsShown(true);
                    pointStyle.setRadius(4);
                    pointStyle.setColor(Integer.parseInt(gline.color,16) -16777216);
                    chart.addSeries(series1);
					break;
				default:
					break;
				}
			}
			else {
				Log.e(CLASS_NAME,"gline dataPoints null!");
			}
		}
		chart.redrawChart();
	}
	
	/**
	 * Returns the active line for series position i, counted from the end: with active lines A, B
	 * and C, i = 0 yields C and i = 2 yields A. The counter only advances on active lines, so
	 * inactive entries are skipped, and an i outside 0 to count minus 1 yields null.
	 */
	private GraphLine graphLineForSeriesIndex(int i) {
		ArrayList<GraphLine> lines = showQualitySeries? qualityLines: timeLines;
		GraphLine retLine = null;
		int numberOfLines = showQualitySeries? activeQualityLineCount():activeTimeLineCount();
		/* Order of shinobi chart is reversed... */
		int index = 0;
		for (GraphLine gline : lines) {
			if (gline.active) {
				if (index == (numberOfLines - i - 1)) {
					retLine = gline;
					break;
				}
				index += gline.active?1:0;
			}
		}
		return retLine;
	}

	/**
	 * Number of entries in timeLines with active set, recomputed on every call.
	 */
	private int activeTimeLineCount() {
		int count = 0;
		for (GraphLine gline : timeLines) {
			count += gline.active?1:0;
		}
		return count;
	}
	
	/**
	 * True only when exactly two lines are active and both are titled problemsduring or
	 * problemsafter; that pair is then treated like a single numeric line when labels and range
	 * are chosen.
	 */
	private boolean isProblemsOnly(int numberOfLines, ArrayList<GraphLine> lines) {
		int count = 0;
		for (GraphLine gline : lines) {		
			if ((gline.active) && ((gline.title.equals("problemsduring")) || (gline.title.equals("problemsafter")))) {
				count ++;
			}
		}
		return (count == 2) && (numberOfLines == 2);
	}

	/**
	 * Reloads the data points of every active time line, then picks the y range and tick spacing
	 * from how many lines are active and which ones they are. It must run before updateChart
	 * whenever the active set changes, because updateChart only reads the stored dataPoints.
	 */
	private void updateTimeChartData() {
		GraphDataProvider data = new GraphDataProvider();
		int numberOfActiveLines = activeTimeLineCount();
		boolean problemAfterAndDuring = isProblemsOnly(numberOfActiveLines,timeLines);
		// With several unrelated lines, the y-axis tick labels are hidden and the provider is
		// asked for points with showNamesOnYAxis set.
		boolean showNamesOnYAxis = (numberOfActiveLines > 1) && (!problemAfterAndDuring);
		timeChart.getYAxis().getStyle().getTickStyle().setLabelsShown(!showNamesOnYAxis);
		NumberRange yRange;
		double keepHigh = 0;
		String singleActiveLine = null;
		for (GraphLine gline : timeLines) {		
			if (gline.active) {
				// Always loads the full history; the chosen time period is applied only by
				// narrowing the x axis in updateTimeChartAxis.
				gline.dataPoints = data.dataForTimePeriod(gline.title, GraphDataProvider.TimeSeriesType.TimeSeriesTypeAll,
						showNamesOnYAxis, this);	
				// latestMaxValue holds the maximum from the provider's most recent call, so
				// keepHigh ends as the largest maximum across the active lines.
				keepHigh = Math.max(data.latestMaxValue,keepHigh);
				if (numberOfActiveLines == 1) {
					singleActiveLine = gline.title;
				}
			}
		}
        /* This is for satisfaction & completeemptying timeLines. */
		if ((numberOfActiveLines == 1) && (singleActiveLine != null) && (singleActiveLine.equals("satisfaction") || singleActiveLine.equals("completeemptying"))) {
			// For these two titles the axis is fixed at 0.5 to 5.5 with a tick every unit, which
			// leaves half a unit of space around the values 1 through 5.
			yRange = new NumberRange(0.5,5.5);
			NumberAxis axis = (NumberAxis)timeChart.getYAxis();
			axis.setDefaultRange(yRange);
			axis.requestCurrentDisplayedRange(0.5, 5.5,false,false);
			axis.setMajorTickFrequency(1);
		} else if ((numberOfActiveLines == 1) && (data.latestMaxValue != 0.0)) {
            // Any other single line gets a range from zero to its maximum plus 10 percent, with
            // ticks at a fifth of the maximum but at least 1. A maximum of 40 gives 0 to 44 with
            // ticks every 8; a maximum of 3 gives 0 to 3.3 with ticks every 1.
            yRange = new NumberRange(0,data.latestMaxValue+data.latestMaxValue/10.0);
            NumberAxis axis = (NumberAxis)timeChart.getYAxis();
            axis.setDefaultRange(yRange);
            axis.requestCurrentDisplayedRange(0.0, data.latestMaxValue+data.latestMaxValue/10.0,false,false);
            axis.setMajorTickFrequency(Math.max(data.latestMaxValue/5.0,1));
        } else if (problemAfterAndDuring && (keepHigh != 0.0)) {
            // The problem pair uses the same scheme with the larger maximum of the two lines.
            double rangeHigh = keepHigh+keepHigh/10.0;
            yRange = new NumberRange(0,rangeHigh);
			NumberAxis axis = (NumberAxis)timeChart.getYAxis();
			axis.setDefaultRange(yRange);
            axis.requestCurrentDisplayedRange(0.0, rangeHigh,false,false);
			axis.setMajorTickFrequency(Math.max(keepHigh/5.0,1));
		}
		else {
			// Every remaining case clears the default range and shows 0.5 to 5.5. This includes no
			// active lines, a single line whose maximum is zero, and several unrelated lines.
			NumberAxis axis = (NumberAxis)timeChart.getYAxis();
			axis.setDefaultRange(null);
			axis.setMajorTickFrequency(1);
			axis.requestCurrentDisplayedRange(0.5, 5.5,false,false);
		}
	}
	/**
	 * Switches to time mode: toggles the mode buttons and segment rows, rebuilds the time chart's
	 * series and refreshes the list so it shows time lines. Nothing happens if setup never ran.
	 */
	public void byTimeButtonPressed(View v) {
		if (byTimeButton != null) {
			byTimeButton.setSelected(true);
			bySettingButton.setSelected(false);
			timePeriodButtonView.setVisibility(View.VISIBLE);
			settingButtonView.setVisibility(View.GONE);
			showQualitySeries = false;
			showTimeChart();
			updateChart();
			((ArrayAdapter) lineListView.getAdapter()).notifyDataSetChanged();		
		}
	}

	/**
	 * Replaces the time chart's x axis with one spanning the chosen number of days before the
	 * latest irrigation, clamped at the first irrigation; the all period uses 365 days. For two
	 * weeks the start is 14 × 86,400,000 = 1,209,600,000 ms before the latest date. Ticks fall
	 * every 2 days for one week and every 4 days for the other periods.
	 */
	private void updateTimeChartAxis() {
		long numberOfDays = 0;
		switch (timeSeriesType) {
		case TimeSeriesTypeOneWeek:
			numberOfDays = 7;
			break;
		case TimeSeriesTypeTwoWeeks:
			numberOfDays = 14;
			break;
		case TimeSeriesTypeOneMonth:
			numberOfDays = 31;
			break;
		case TimeSeriesTypeThreeMonths:
			numberOfDays = 3*31;
			break;
		case TimeSeriesTypeAll:
			numberOfDays = 365;
			break;
		default:
			numberOfDays = 0;
		}
		GraphDataProvider data = new GraphDataProvider();
		Date latestDate = data.dateOfLatestIrrigation(this);
		Date nUnitsAgo = new Date(latestDate.getTime()-numberOfDays*24L*60L*60L*1000L);
		Date firstDate = data.dateOfFirstIrrigation(this);
		if (nUnitsAgo.getTime() <= firstDate.getTime() ) {
			nUnitsAgo = firstDate;
		}
		DateRange dateRange = new DateRange(nUnitsAgo,latestDate);
		DateTimeAxis timeAxis = new DateTimeAxis(dateRange);
		timeAxis.enableGesturePanning(true);
		timeAxis.enableGestureZooming(true);
		DateFrequency freq = new DateFrequency(numberOfDays==7?2:4,DateFrequency.Denomination.DAYS);
		timeAxis.setMajorTickFrequency(freq);
		timeAxis.getStyle().setLineColor(Color.BLACK);
		// The current axis is removed before the new one is set, and gesture and style settings
		// are rebuilt above because the old axis object is discarded.
		timeChart.removeXAxis(timeChart.getXAxis());
		timeChart.setXAxis(timeAxis);
	}
	
	/**
	 * Each segment button carries its enum ordinal as its tag, so tag 0 selects the first
	 * TimeSeriesType constant and tag order must follow the enum's declaration order. Only the
	 * axis changes; the series are rebuilt from data already loaded.
	 */
	public void timePeriodButtonPressed(View v) {
		if (timePeriodButtonView != null) {
		Log.d("GraphActivity","time period button pressed");
		// Every child of the segment row must be a Button, since each one is cast before being
		// deselected.
		for(int i = 0; i < timePeriodButtonView.getChildCount(); i++) {
			Button seg = (Button) timePeriodButtonView.getChildAt(i);
			seg.setSelected(false);
		}
		Button seg = (Button) v;
		v.setSelected(true);
		try {
			int selectedIndex = Integer.parseInt(seg.getTag().toString());
			timeSeriesType = GraphDataProvider.TimeSeriesType.values()[selectedIndex];
			updateTimeChartAxis();
			updateChart();
		} catch (NumberFormatException ex) {
			// A non-numeric tag is logged: the period and axis stay unchanged, while the pressed
			// button still shows as selected.
			Log.e(CLASS_NAME, ex.toString());
		}
		}
		// Without irrigations no chart is set up (timeChart stays null), so there is no axis to change.
		else if (timeChart != null) {
			// This path selects the pressed button without clearing the other segments.
			Button seg = (Button) v;
			v.setSelected(true);
			try {
				int selectedIndex = Integer.parseInt(seg.getTag().toString());
				timeSeriesType = GraphDataProvider.TimeSeriesType.values()[selectedIndex];
				updateTimeChartAxis();
				updateChart();
			} catch (NumberFormatException ex) {
				Log.e("GraphsActivity", ex.toString());
			}
		}
	}
	
	/**
	 * Supplies rows from whichever line list showQualitySeries selects and ignores the adapter's
	 * own empty string storage; notifyDataSetChanged after a mode switch or a toggle makes it
	 * re-read that list.
	 */
	private class LineAdapter extends ArrayAdapter<String> {
		Context currentContext;

		public LineAdapter(Context context, int textViewResourceId, ListView listView ) {
			super(context, textViewResourceId);
			this.currentContext = context;
			// The click listener is attached only when a ListView is given.
			if (listView != null)
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ArrayList<GraphLine> lines = showQualitySeries? qualityLines:timeLines;
					// Flips the clicked line and redraws the rows for the new checkbox image. It
					// then reloads the data and y axis for the visible chart and finally rebuilds
					// that chart's series; the data must load before updateChart reads it.
					lines.get(position).active = !lines.get(position).active;
					((ArrayAdapter) lineListView.getAdapter()).notifyDataSetChanged();
					if (showQualitySeries) {
						updateQualityChartData();
					} else {
						updateTimeChartData();
					}
 					updateChart();
				}
            });
		}
		
		@Override
		public int getCount() {
			// Row count follows the current mode's list rather than the adapter's stored items.
			return (showQualitySeries? qualityLines:timeLines).size();
		}

		/**
		 * Reuses the given row view when there is one; otherwise it inflates generic_list_item.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.generic_list_item, parent, false);
            }
			GraphLine gline =  (showQualitySeries? qualityLines:timeLines).get(position);
            TextView titleTextView = (TextView) v.findViewById(R.id.generic_title);
            // The line title serves as a translation key, and the text color uses the same
            // hex-to-ARGB conversion as updateChart.
            titleTextView.setText(new TranslationManager(currentContext).getString(gline.title));
            titleTextView.setTextColor(Integer.parseInt(gline.color,16) -16777216);
            Drawable d;
            try {
                // The checkbox image reflects the active state; a missing resource is logged, and
                // the row keeps any icon it already had.
                d = getResources().getDrawable(gline.active? gline.selectedCheckBoxImageResourceId:gline.unselectedCheckBoxImageResourceId);
                if (d != null) {
                	titleTextView.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
                }
            }  
            catch (Resources.NotFoundException e) {
               	Log.e(CLASS_NAME,"Drawable resource not found");
            }
            return v;
		}
	}
	
	/* Quality time series functions */

	private int activeQualityLineCount() {
		// Counts the active entries of qualityLines, in the same way activeTimeLineCount counts
		// timeLines.
		int count = 0;
		for (GraphLine gline : qualityLines) {
			count += gline.active?1:0;
		}
		return count;
	}

	/**
	 * Quality-chart counterpart of updateTimeChartData: active lines are loaded for the selected
	 * qualitySeriesType instead of the full history, and the same four y-axis cases apply. For
	 * example, a single line with maximum 40 gets 0 to 44 with ticks every 8.
	 */
	private void updateQualityChartData() {
		GraphDataProvider data = new GraphDataProvider();
		int numberOfActiveLines = activeQualityLineCount();
		boolean problemAfterAndDuring = isProblemsOnly(numberOfActiveLines,qualityLines);
		boolean showNamesOnYAxis = (numberOfActiveLines > 1) && (!problemAfterAndDuring);
		qualityChart.getYAxis().getStyle().getTickStyle().setLabelsShown(!showNamesOnYAxis);
		NumberRange yRange;
		String singleActiveSetting = null;
		double keepHigh = 0;
		for (GraphLine gline : qualityLines) {		
			if (gline.active) {
				gline.dataPoints = data.dataForQualitySetting(gline.title, qualitySeriesType,
						showNamesOnYAxis, this);	
				keepHigh = Math.max(data.latestMaxValue,keepHigh);
				if (numberOfActiveLines == 1) {
					singleActiveSetting = gline.title;
				}
			}
		}
		if ((numberOfActiveLines == 1) && (singleActiveSetting != null) && (singleActiveSetting.equals("satisfaction") || singleActiveSetting.equals("completeemptying"))) {
			yRange = new NumberRange(0.5,5.5);
			NumberAxis axis = (NumberAxis)qualityChart.getYAxis();
			axis.setDefaultRange(yRange);	
			axis.requestCurrentDisplayedRange(0.5, 5.5,false,false);
			axis.setMajorTickFrequency(1);
		}
		else if ((numberOfActiveLines == 1) && (data.latestMaxValue != 0.0)) {
			yRange = new NumberRange(0,data.latestMaxValue+data.latestMaxValue/10.0);
			NumberAxis axis = (NumberAxis)qualityChart.getYAxis();
			axis.setDefaultRange(yRange);	
			axis.requestCurrentDisplayedRange(0.0, data.latestMaxValue+data.latestMaxValue/10.0,false,false);
			axis.setMajorTickFrequency(Math.max(data.latestMaxValue/5.0,1));
		}
		else if (problemAfterAndDuring && (keepHigh != 0.0)) {
			yRange = new NumberRange(0,keepHigh+keepHigh/10.0);
			NumberAxis axis = (NumberAxis)qualityChart.getYAxis();
			axis.setDefaultRange(yRange);	
			axis.requestCurrentDisplayedRange(0.0, keepHigh+keepHigh/10.0,false,false);
			axis.setMajorTickFrequency(Math.max(keepHigh/5.0,1));
		}
		else {
			NumberAxis axis = (NumberAxis)qualityChart.getYAxis();
			axis.setDefaultRange(null);
			axis.setMajorTickFrequency(1);
			axis.requestCurrentDisplayedRange(0.5, 5.5,false,false);
		}
	}
	
	/**
	 * Switches to quality mode in the same way byTimeButtonPressed switches to time mode; the
	 * series are rebuilt from the points already stored in qualityLines.
	 */
	public void bySettingButtonPressed(View v) {
		if (bySettingButton != null) {
			byTimeButton.setSelected(false);
			bySettingButton.setSelected(true);
			timePeriodButtonView.setVisibility(View.GONE);
			settingButtonView.setVisibility(View.VISIBLE);
			showQualitySeries = true;
			showQualityChart();
			updateChart();
	        ((ArrayAdapter) lineListView.getAdapter()).notifyDataSetChanged();	
		}
	}
	
	/**
	 * Sets the quality chart's x span from the selected measure: water amount 0 to 1600 with ticks
	 * every 500, average balloon size 1 to 5.5 with ticks every 1, and average flow rate 0 to 800
	 * with ticks every 250. Any other measure gets 1 to 15 and leaves tickFrequency at 0, so no
	 * tick spacing is set.
	 */
	private void updateQualityChartAxis() {
		double tickFrequency = 0.0;
		double rangeLow = 0.0;
		double rangeHigh = 0.0;
		switch (qualitySeriesType) {
		case QualitySeriesTypeWaterAmount:
			rangeLow = 0.0;			
			rangeHigh = 1600;
			tickFrequency = 500.0;
			break;
		case QualitySeriesTypeAverageBalloonSize:
			rangeLow = 1.0;
			rangeHigh = 5.5;
			tickFrequency = 1.0;		
			break;
		case QualitySeriesTypeAverageFlowRate:
			rangeLow = 0.0;
			rangeHigh = 800.0;
			tickFrequency = 250.0;
			break;
		default:
			rangeLow = 1.0;
			rangeHigh = 15.0;
		}
		NumberRange xRange = new NumberRange(rangeLow,rangeHigh);
		NumberAxis newXaxis = new NumberAxis(xRange);
		newXaxis.enableGesturePanning(true);
		newXaxis.enableGestureZooming(true);
		newXaxis.getStyle().setLineColor(Color.BLACK);
		if (tickFrequency > 0.0) {
			newXaxis.setMajorTickFrequency(tickFrequency);
		}
		qualityChart.removeXAxis(qualityChart.getXAxis());
		qualityChart.setXAxis(newXaxis);
	}
	
	/**
	 * Uses the same tag-to-ordinal rule as timePeriodButtonPressed, here indexing
	 * QualitySeriesType. A new measure needs fresh data, so the data is reloaded before the axis
	 * is replaced and updateChart rebuilds the series.
	 */
	public void settingButtonPressed(View v) {
		if (settingButtonView != null) {
		Log.d("GraphActivity","Setting type button pressed");
		for(int i = 0; i < settingButtonView.getChildCount(); i++) {
			Button seg = (Button) settingButtonView.getChildAt(i);
			seg.setSelected(false);
		}
		Button seg = (Button) v;
		v.setSelected(true);
		try {
			int selectedIndex = Integer.parseInt(seg.getTag().toString());
			qualitySeriesType = GraphDataProvider.QualitySeriesType.values()[selectedIndex];
			updateQualityChartData();
			updateQualityChartAxis();
			updateChart();
		} catch (NumberFormatException ex) {
			// A non-numeric tag is logged, and the measure stays as it was.
			Log.e(CLASS_NAME, ex.toString());
		}
		}
	}
}
