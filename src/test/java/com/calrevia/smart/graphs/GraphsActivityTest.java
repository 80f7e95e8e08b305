/*
 * Opens the graphs screen from the main menu and reads the chart library's series and axis ranges
 * directly from the chart fragments. The time chart plots satisfaction by date; tapping a line in
 * the line list adds or removes a second series and rescales the chart. The by-setting view
 * averages satisfaction per water amount or per balloon size. The other tests cover the charts
 * with no irrigations and one rated irrigation normalised alone.
 */
package com.calrevia.smart.graphs;

import android.widget.ListView;

import com.calrevia.smart.AppTest;
import com.calrevia.smart.MainMenuActivity;
import com.calrevia.smart.R;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.ShinobiChart;

import org.junit.Test;

import java.util.Date;

import static com.calrevia.smart.events.EventsTestSupport.*;
import static org.junit.Assert.*;

/** Graphs from the main menu: series by time and by setting from the stored irrigations, line toggles; no irrigations. */
public class GraphsActivityTest extends AppTest {

	private GraphsActivity open() {
		MainMenuActivity menu = start();
		// Row 2 of the main menu opens the graphs screen.
		click(menu.findViewById(R.id.main_menu_listView), 2);
		return next(menu, GraphsActivity.class);
	}

	private static ShinobiChart chart(GraphsActivity g, int id) {
		return ((ChartFragment) g.getFragmentManager().findFragmentById(id)).getShinobiChart();
	}

	/** The points of a series as x:y, dates as days after BASE. */
	private static String points(ShinobiChart chart, int series) {
		DataAdapter<?, ?> data = chart.getSeries().get(series).getDataAdapter();
		String s = "";
		for (int i = 0; i < data.size(); i++) {
			Object x = data.get(i).getX();
			// A date x value becomes whole days after BASE, so BASE + 5 days prints as 5; numeric
			// x values print as they are.
			s += " " + (x instanceof Date ? (((Date) x).getTime() / 1000 - BASE) / DAY : x) + ":" + data.get(i).getY();
		}
		return s.trim();
	}

	private static long day(Date d) {
		return (d.getTime() / 1000 - BASE) / DAY;
	}

	@Test
	public void chartsByTimeAndBySetting() {
		// Days 0, 5 and 10, water 500, 700 and 720, balloon sizes 3, 4 and 4, satisfaction 3, 5
		// and 4.
		store(irrigation(1, 0, 500, 3, 3), irrigation(2, 5, 700, 4, 5), irrigation(3, 10, 720, 4, 4));
		GraphsActivity g = open();
		ShinobiChart time = chart(g, R.id.timeChart);
		assertEquals(1, time.getSeries().size());
		assertTrue(time.getSeries().get(0) instanceof LineSeries);
		// Satisfaction is plotted by date: 3 on day 0, 5 on day 5 and 4 on day 10.
		assertEquals("0:3.0 5:5.0 10:4.0", points(time, 0));
		DateRange week = (DateRange) time.getXAxis().getDefaultRange();
		// The default range is the week that ends at the latest irrigation, days 3 to 10.
		assertEquals("3-10", day(week.getMinimum()) + "-" + day(week.getMaximum()));
		g.findViewById(R.id.buttonTwoWeeks).performClick();
		// The two-week range starts at day 0, the first irrigation.
		assertEquals(0, day(((DateRange) time.getXAxis().getDefaultRange()).getMinimum()));

		// Duration joins as a second (bar) series; both are scaled to 0..1
		ListView lines = g.findViewById(R.id.lineList);
		click(lines, 2);
		assertEquals(2, time.getSeries().size());
		assertEquals("0:0.0 5:0.5 10:1.0", points(time, 0));
		// With both series scaled to 0..1, the y axis shows no tick labels.
		assertFalse(time.getYAxis().getStyle().getTickStyle().areLabelsShown());
		click(lines, 2);
		assertEquals(1, time.getSeries().size());

		// By setting: average satisfaction per water amount, then per balloon size
		g.findViewById(R.id.bySettingButton).performClick();
		ShinobiChart quality = chart(g, R.id.qualityChart);
		// Irrigation 1 gives 3.0 at 500; irrigations 2 and 3, with 700 and 720, share the 700
		// point at (5 + 4) / 2 = 4.5.
		assertEquals("500.0:3.0 700.0:4.5", points(quality, 0));
		g.findViewById(R.id.buttonBalloonSize).performClick();
		// Balloon size 3 has only irrigation 1 (3.0); size 4 averages irrigations 2 and 3 to 4.5.
		assertEquals("3.0:3.0 4.0:4.5", points(quality, 0));
		// The x range ends at 5.5, past the largest size, 4.
		assertEquals(5.5, ((NumberRange) quality.getXAxis().getDefaultRange()).getMaximum(), 0);
	}

	@Test
	public void noIrrigations() {
		store();
		GraphsActivity g = open();
		g.findViewById(R.id.buttonOneWeek).performClick();
		g.findViewById(R.id.bySettingButton).performClick();
		// Switching range and view with no data adds no series, and neither chart gets an x axis.
		assertTrue(chart(g, R.id.timeChart).getSeries().isEmpty());
		assertNull(chart(g, R.id.timeChart).getXAxis());
		assertNull(chart(g, R.id.qualityChart).getXAxis());
	}

	@Test
	public void oneRatedIrrigationIsNormalisedToOne() {
		store(irrigation(1, 0, 500, 3, 4));
		GraphsActivity g = open();
		ListView lines = g.findViewById(R.id.lineList);
		click(lines, 2);
		// With one irrigation there is nothing to scale between, so the added series, index 1,
		// puts its only point at 1.0.
		assertEquals("0:1.0", points(chart(g, R.id.timeChart), 1));
		g.findViewById(R.id.bySettingButton).performClick();
		click(lines, 2);
		// The same line toggle on the by-setting view also gives one point at 1.0, at water amount
		// 500.
		assertEquals("500.0:1.0", points(chart(g, R.id.qualityChart), 1));
	}
}
