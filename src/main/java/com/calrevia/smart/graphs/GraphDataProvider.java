package com.calrevia.smart.graphs;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.calrevia.smart.DataManager;
import com.calrevia.smart.events.Event;
import com.calrevia.smart.events.EventsManager;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.SimpleDataAdapter;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds chart data adapters from stored irrigation events. Each data method overwrites
 * latestMaxValue, so read it right after the call it belongs to.
 */
public class GraphDataProvider {

    /** This is a 'static enum class' containing all the possible types of graph timeseries */
    public enum TimeSeriesType {
        /** A time series of one week */
        TimeSeriesTypeOneWeek,
        /** A time series of two weeks */
        TimeSeriesTypeTwoWeeks,
        /** A time series of one month */
        TimeSeriesTypeOneMonth,
        /** A time series of three months */
        TimeSeriesTypeThreeMonths,
        /** A time series of the entire year */
        TimeSeriesTypeAll
    }

    /** This is a 'static enum class' containing all the possible types of quality series */
    public enum QualitySeriesType {
        /** Quality series in relation to water amount */
        QualitySeriesTypeWaterAmount,
        /** Quality series in relation to average balloon size */
        QualitySeriesTypeAverageBalloonSize,
        /** Quality series in relation to average flow rate */
        QualitySeriesTypeAverageFlowRate
    }

    /** The latest maximum value in the last rendered data - zero if nothing is rendered */
    public double latestMaxValue = 0.0;

    /** Method for loading all GraphLine(s) */
    public ArrayList<GraphLine> allGraphLines(Context context) {

        // The file must hold an object with a "lines" array. Each element becomes one GraphLine,
        // in file order.
        String jsonString = DataManager.getInstance(context).readAllFileLines(context, "GraphLines.json");
        if (jsonString != null) {
            try {
                ArrayList<GraphLine> arrayToReturn = new ArrayList<GraphLine>();
                JSONObject item = new JSONObject(jsonString);
                JSONArray linesArray = item.getJSONArray("lines");
                for (int i = 0; i < linesArray.length(); i++) {
                    JSONObject jsonLineObject = linesArray.getJSONObject(i);
                    GraphLine line = new GraphLine(jsonLineObject);
                    // Checkbox drawable ids are resolved here, so every returned line already
                    // carries them for this context.
                    line.setDrawableResourceIdWithContext(context);
                    arrayToReturn.add(line);
                }
                return arrayToReturn;
            } catch (JSONException e) {
                Log.e("GraphDataProvider", e.toString());
            }
        } else {
            Log.e("GraphDataProvider","Couldn't read json file for graph lines!");
        }
        // Reached when the file can't be read or on any JSONException. Callers get null, not an
        // empty list, and a partly built list is discarded.
        return null;
    }


    /** Method for determining date of first irrigation */
    public Date dateOfFirstIrrigation(Context context) {
        return EventsManager.getInstance(context).readExtremeDateForEvent(false);
    }

    /** Method for determining date of latest irrigation */
    public Date dateOfLatestIrrigation(Context context) {
        return EventsManager.getInstance(context).readExtremeDateForEvent(true);
    }

    /** Method for loading (optionally normalized) data for a given time series and a given series name */
    public SimpleDataAdapter<Date, Double> dataForTimePeriod(String seriesName, TimeSeriesType timeSeriesType, boolean normalize, Context context) {

        // Determine the from date
        long daysBack = 0;
        // Days back per series. A month counts as 31 days, three months as 93, and "All" is capped
        // at 365 days.
        switch (timeSeriesType) {
            case TimeSeriesTypeOneWeek:     daysBack = 7;    break;
            case TimeSeriesTypeTwoWeeks:    daysBack = 14;   break;
            case TimeSeriesTypeOneMonth:    daysBack = 31;   break;
            case TimeSeriesTypeThreeMonths: daysBack = 93;   break;
            case TimeSeriesTypeAll:         daysBack = 365;  break;
        }

        Date timeSeriesFromDate = dateOfLatestIrrigation(context);
        // The window ends at the latest irrigation. daysBack is a long, so the product stays in
        // long arithmetic: 365 days is -31,536,000,000 ms, beyond int range.
        timeSeriesFromDate = new Date(timeSeriesFromDate.getTime() + (daysBack * (-86400) * 1000));
        Date firstDate = dateOfFirstIrrigation(context);

        // Clamp so the window never starts before the first irrigation.
        if (timeSeriesFromDate.getTime() <= firstDate.getTime()) {
            timeSeriesFromDate = firstDate;
        }

        ArrayList<Event> events = EventsManager.getInstance(context).eventsAfterDate(timeSeriesFromDate);

        // Find min and max values (for normalization)
        double minValue = 1000000;
        // Both start as sentinels. With no events, latestMaxValue ends as 0 and the adapter is
        // empty.
        double maxValue = 0;
        double value = 0.0;
        // Set for the rating-type series, whose zero or negative values are hidden below. Duration
        // is never flagged, so zero durations are still plotted.
        boolean wrongForShowingZerosInGraph = false;
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            // Duration is total time divided by 60.0, for example 450 gives 7.5.
            if (seriesName.equalsIgnoreCase("satisfaction"))                { value = event.getRating().getSatisfactionRating(); wrongForShowingZerosInGraph = true; }
            else if (seriesName.equalsIgnoreCase("completeemptying"))       { value = event.getRating().getCompleteRating();     wrongForShowingZerosInGraph = true; }
            else if (seriesName.equalsIgnoreCase("durationofirrigation"))   { value = event.getDeviceEvent().getTotalTime().intValue()/60.0; }
            else if (seriesName.equalsIgnoreCase("problemsduring"))         { value = event.getRating().getNumberOfProblemsDuringIrrigationDisplay(); wrongForShowingZerosInGraph = true; }
            else if (seriesName.equalsIgnoreCase("problemsafter"))          { value = event.getRating().getNumberOfProblemsSinceLastIrrigationDisplay(); wrongForShowingZerosInGraph = true; }
            // Hidden zero values still take part here, so minValue can be pulled down to 0 by
            // unrated events.
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }
        // Remember the max value - in case we want to know after returning from this method...
        latestMaxValue = maxValue;

        // Make data adapter for our graph
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<Date, Double>();

        // Only the first shown point of a problems series gets a companion zero point, later
        // points do not.
        boolean shouldAddOneDayLater = false;
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            // Get data to be shown value
            if (seriesName.equalsIgnoreCase("satisfaction"))                value = event.getRating().getSatisfactionRating();
            else if (seriesName.equalsIgnoreCase("completeemptying"))       value = event.getRating().getCompleteRating();
            else if (seriesName.equalsIgnoreCase("durationofirrigation"))   value = event.getDeviceEvent().getTotalTime().intValue()/60.0;
            else if (seriesName.equalsIgnoreCase("problemsduring"))         value = event.getRating().getNumberOfProblemsDuringIrrigationDisplay();
            else if (seriesName.equalsIgnoreCase("problemsafter"))          value = event.getRating().getNumberOfProblemsSinceLastIrrigationDisplay();
            // Don't use rating values equal to zero in the graph...
            boolean shouldShow = true;
            // The hide test uses the raw value, before normalization. Normalization maps min..max
            // onto 0..1 for positive values only: with min 2 and max 6, a value of 5 becomes 0.75;
            // when all values are equal they become 1.
            if (wrongForShowingZerosInGraph == true && value <= 0) {
                shouldShow = false;
            }
            // Point value
            if ((value > 0) && (normalize == true)) value = (maxValue > minValue) ? (value - minValue) / (maxValue - minValue) : 1.0;
            // Add data adapter value / point
            if (shouldShow) {
                // Event dates are in seconds. The 1000L factor converts them to milliseconds in
                // long arithmetic.
                long dateTimeValue = event.getDate()*1000L;
                Date date = new Date(dateTimeValue);
                // Add data values
                dataAdapter.add(new DataPoint<Date, Double>(date, value));
                // Add an extra (next) day of setting value equal to zero if seriesName is problemsduring or problemsafter
                if (shouldAddOneDayLater == false) {
                    if (seriesName.equalsIgnoreCase("problemsduring") || seriesName.equalsIgnoreCase("problemsafter")) {
                        // The zero point, one day later, is added right after the first shown value.
                        Date dateNextDay = new Date(dateTimeValue + DateUtils.DAY_IN_MILLIS);
                        dataAdapter.add(new DataPoint<Date, Double>(dateNextDay, 0.0));
                        shouldAddOneDayLater = true;
                    }
                }
            }
        }
        return dataAdapter;
    }

    /** Method for calculating average values for a quality setting and a given series name */
    public SimpleDataAdapter<Double, Double> dataForQualitySetting(String seriesName, QualitySeriesType qualitySeriesType, boolean normalize, Context context) {

        // X axis boundaries
        double xMinValue = 1;
        // Every enum constant overrides these defaults in the switch below.
        double xMaxValue = 15;
        double delta = 1;

        // Different X axis
        switch (qualitySeriesType) {
            case QualitySeriesTypeWaterAmount:
                xMinValue = 0; xMaxValue = 1500; delta = 100;
                break;
            case QualitySeriesTypeAverageBalloonSize:
                xMinValue = 1; xMaxValue = 5; delta = 1;
                break;
            case QualitySeriesTypeAverageFlowRate:
                xMinValue = 0; xMaxValue = 750; delta = 100;
                break;
        }

        // Bin count per axis: water 0..1500 step 100 gives 16, balloon 1..5 step 1 gives 5, and
        // flow 0..750 step 100 gives 8, because 7.5 truncates to 7, plus 1.
        int arraySize = (int)((xMaxValue-xMinValue)/delta) + 1;
        double[] bins = new double[arraySize];
        double[] valuesOfXbins = new double[arraySize];
        int[] countOfXbins = new int[arraySize];
        for (int k = 0; k < arraySize; k++) {
            // Bin centers start at xMinValue, for example flow bins are 0, 100, ..., 700.
            bins[k] = 0.0 + ((double)k) * delta + xMinValue;
            valuesOfXbins[k] = 0.0;
            countOfXbins[k] = 0;
        }

        // For all events (irrigations)
        ArrayList<Event> events = EventsManager.getInstance(context).getAllEvents();

        // Find min and max values (for normalization)
        double minValue = 1000000;
        double maxValue = 0;

        // Only events with a satisfaction rating above zero count, whatever the series.
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            double value = 0;
            double xValue = 0;
            // Discard values where no rating is given
            if (event.getRating().getSatisfactionRating() > 0) {
                // Get data to be shown y value
                if (seriesName.equalsIgnoreCase("satisfaction"))                value = event.getRating().getSatisfactionRating();
                else if (seriesName.equalsIgnoreCase("completeemptying"))       value = event.getRating().getCompleteRating();
                else if (seriesName.equalsIgnoreCase("durationofirrigation"))   value = event.getDeviceEvent().getTotalTime().intValue() / 60.0;
                else if (seriesName.equalsIgnoreCase("problemsduring"))         value = event.getRating().getNumberOfProblemsDuringIrrigationDisplay();
                else if (seriesName.equalsIgnoreCase("problemsafter"))          value = event.getRating().getNumberOfProblemsSinceLastIrrigationDisplay();
                // Get data to be shown x axis value
                switch (qualitySeriesType) {
                    case QualitySeriesTypeWaterAmount:          xValue = event.getDeviceEvent().getWaterAmountDuringTreatment();               break;
                    case QualitySeriesTypeAverageBalloonSize:   xValue = event.getDeviceEvent().getMaximumBalloonSize();                       break;
                    case QualitySeriesTypeAverageFlowRate:      xValue = event.getDeviceEvent().getAverageFlowRate().floatValue();  break;
                }
                // Only use the value if it's within the min and max allowed range
                if (xValue >= xMinValue && xValue <= xMaxValue) {
                    // Find x array index for this x value
                    for (int k = 0; k < bins.length; k++) {
                        // Bin k covers [center - delta/2, center + delta/2). A flow value of 750
                        // passes the range check, but the last bin [650, 750) excludes it, so it
                        // is not counted.
                        if (xValue >= (bins[k]-delta/2.0) && xValue < (bins[k]+delta/2.0)) {
                            valuesOfXbins[k] += value;
                            countOfXbins[k] += 1;
                            // Each x value is counted in at most one bin.
                            break;
                        }
                    }
                }
            }
        }

        // Min and max are taken over the final averages of the bins with data
        for (int k = 0; k < bins.length; k++) {
            if (countOfXbins[k] > 0) {
                minValue = Math.min(minValue, valuesOfXbins[k]/((double)countOfXbins[k]));
                maxValue = Math.max(maxValue, valuesOfXbins[k]/((double)countOfXbins[k]));
            }
        }

        // Remember the max value - in case we want to know after returning from this method...
        latestMaxValue = maxValue;

        // Make data adapter for our graph
        SimpleDataAdapter<Double, Double> dataAdapter = new SimpleDataAdapter<Double, Double>();

        boolean shouldSetValue;
        for (int m = 0; m < bins.length; m++) {
            shouldSetValue = false;
            // Empty bins keep 0 and are never added to the adapter.
            double avgValue = valuesOfXbins[m];
            if (countOfXbins[m] > 0) {
                avgValue = avgValue / ((double)countOfXbins[m]);
                shouldSetValue = true;
            }
            if ((avgValue > 0) && (normalize == true)) avgValue = (maxValue > minValue) ? (avgValue-minValue)/(maxValue-minValue) : 1.0;
            valuesOfXbins[m] = avgValue;
            // Add data adapter value / point
            if (shouldSetValue == true) {
                // Points are added in ascending x order.
                dataAdapter.add(new DataPoint<Double, Double>(bins[m], valuesOfXbins[m]));
            }
        }
        return dataAdapter;
    }

}
