/*
 * Pre-fills a date picker and a time picker from a seconds timestamp and, on confirm, writes both
 * back into the shared Calendar, clamps the result and finishes with RESULT_OK. The up button
 * instead finishes with RESULT_CANCELED and time 0. Only year through minute are overwritten, so
 * the seconds of the incoming time are kept in the result. The date and time change listeners only
 * log.
 */
package com.calrevia.smart;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Edits a time given and returned as seconds since 1970 under the "time" extra. Setting "show" to
 * "date" or "time" hides the other picker; anything else shows both. The optional "minTime" and
 * "maxTime" extras (seconds, 0 for none) bound the returned time.
 */
public class PickDateAndTimeActivity extends SmartActivity 
{
    /**
     * Runtime class name, used as the log tag.
     */
    private final String  	CLASS_NAME      		= this.getClass().getName();
    private final long 		DEFAULT_TIME			= 0;
 
    // Local variables
	private long			time 					= DEFAULT_TIME;
	private DatePicker 		datePicker 				= null;
	private TimePicker 		timePicker 				= null;
	private Calendar 		cal 					= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_date_and_time);
		
		setTitle(R.string.setdatetime);

		int color = getResources().getColor(R.color.dark_blue);
		getWindow().setBackgroundDrawable(new ColorDrawable(color));
		
        Intent intent = getIntent();
        Bundle extras  = intent.getExtras();        
		// A missing "time" gives 0, which the pickers show as the 1970 epoch in the device's time
		// zone.
		time = extras.getLong("time");
		
		Debug.Log(CLASS_NAME, "onCreate: time=" + time);
		
		datePicker = (DatePicker)findViewById(R.id.activity_pick_date_and_time_datePicker);
		timePicker = (TimePicker)findViewById(R.id.activity_pick_date_and_time_timePicker);
		// Follows the device's 12 or 24 hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getBaseContext()));
		
		datePicker.setVisibility(View.VISIBLE);
		timePicker.setVisibility(View.VISIBLE);
		
		// Hide datepicker or timepicker
		String show = extras.getString("show");
		// A null, empty or unrecognised value leaves both pickers visible.
		if (null != show && !show.isEmpty())
		{
			if (show.equalsIgnoreCase("date"))
			{
				timePicker.setVisibility(View.GONE);
				setTitle(R.string.setdate);
			}
			else
			if (show.equalsIgnoreCase("time"))
			{
				datePicker.setVisibility(View.GONE);
				setTitle(R.string.settime);
			}
		}
		
		Button button = (Button)findViewById(R.id.activity_pick_date_and_time_confirm_button);
		
		button.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	            // DatePicker months are 0-based like Calendar.MONTH, so they are copied without
	            // adjustment.
	            cal.set(Calendar.YEAR, datePicker.getYear());
	            cal.set(Calendar.MONTH, datePicker.getMonth());
	            cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
	            cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
	            cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
	            // Converts milliseconds to seconds, e.g. 1700000000123 ms becomes 1700000000.
	            time = cal.getTimeInMillis() / 1000L;
	            // "minTime" and "maxTime" (seconds, 0 or absent: no limit) keep the picked time within them.
	            if (getIntent().getLongExtra("minTime", 0) > 0) time = Math.max(time, getIntent().getLongExtra("minTime", 0));
	            // With minTime 1700000000, a picked 1699990000 is raised to 1700000000; maxTime is
	            // applied last, so it wins if the two limits cross.
	            if (getIntent().getLongExtra("maxTime", 0) > 0) time = Math.min(time, getIntent().getLongExtra("maxTime", 0));

	            // Built from cal, so the logged text shows the picked value even when the clamp
	            // changed time.
	            String timestamp = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
						 					 cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DAY_OF_MONTH), 
						 					 cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	           
		   		Debug.Log(CLASS_NAME, "onClick: " + timestamp);
		   		Debug.Log(CLASS_NAME, "onClick: time=" + time);

	           finish(RESULT_OK, time);
	        }
	    });
		
	    // Assigned after the confirm listener is attached; the listener reads cal only on a click,
	    // which comes after onCreate returns.
	    cal = Calendar.getInstance();
	    cal.setTimeInMillis(time * 1000L);
	    // Sets the date picker's initial date and attaches the logging listener.
	    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
	    
	    timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	    timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
	    {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
			{
				String timestamp = String.format(Locale.US, "%02d:%02d",
												 hourOfDay, minute);
				Debug.Log(CLASS_NAME, "onTimeChanged: " + timestamp);
			}
	    });
	}
	
	/**
	 * Initialised with the object, so it exists before onCreate passes it to datePicker.init.
	 */
	private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() 
	{
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			String timestamp = String.format(Locale.US, "%04d-%02d-%02d",
											 year, (monthOfYear+1), dayOfMonth);
			Debug.Log(CLASS_NAME, "onDateChanged: " + timestamp);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.pick_date_and_time, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
			{
				// Handle back
				finish(RESULT_CANCELED, 0);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void finish(int result, long time)
	{
		Intent intent = new Intent();
		intent.putExtra("time", time);
		setResult(result, intent);
		finish();
	}
}
