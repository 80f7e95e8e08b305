/*
 * Shows an irrigation event's treatment time as instillation, evacuation and total minutes, and
 * lets the user edit the evacuation part. onCreate loads the event by serial number and start time
 * from the intent and derives the three minute values from its device record. The edit icon opens
 * a number editor whose reply returns through onActivityResult. That method refreshes the labels
 * with showValues and then stores the new total with writeEvent.
 */
package com.calrevia.smart.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevia.smart.EditOneItemActivity;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.device.DeviceEvent;
import com.calrevia.smart.util.Convert;

public class TreatmentDurationActivity extends SmartActivity
{
	private final int editIrrigationRequestCode = 1;

	private Context context = null;
	private TranslationManager tm = null;
	private EventsManager em = null;
	
	private	TextView instillationValueTextView = null;
	private	TextView evacuationValueTextView = null;
	private	ImageView editEvacuationImageView = null;
	private	TextView totalValueTextView = null;
	private	Button button = null;
	
	private String eventSerialNumber = "";
	private Long eventStartTime = 0L;
	
	private Event event = null;
	/**
	 * Minutes; after onCreate it equals total minus instillation, and later it holds whatever the
	 * editor returned.
	 */
	private Integer evacuationTime = 0;
	private Integer instillationTime = 0;
	/**
	 * Recomputed by showValues as evacuation plus instillation; writeEvent stores this value.
	 */
	private Integer totalTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treatment_duration);
		
		context = getBaseContext();
		tm = TranslationManager.getInstance(context);			
		em = EventsManager.getInstance(context);
		
		setTitle(R.string.durationoftreatment);
		
		Resources resources = getResources();
		int color = resources.getColor(R.color.dark_blue);
		
	    getWindow().setBackgroundDrawable(new ColorDrawable(color));

	    Bundle bundle = getIntent().getExtras();

		eventSerialNumber = bundle.getString(EventsManager.EventKey.serial.toString());
		eventStartTime = bundle.getLong("eventStartTime");

		event = em.getEventBySerialNumberAndStartTime(eventSerialNumber, eventStartTime);
		DeviceEvent de = event.getDeviceEvent();
				
		// Device times are in seconds, shown in minutes
		totalTime = de.getTotalTime().intValue() / 60;
		instillationTime = de.getIrrigationTime().intValue() / 60;
		// Example: a total of 605 s and an irrigation time of 250 s give 10 and 4 minutes and an
		// evacuation of 6; each division drops the leftover seconds.
		evacuationTime = totalTime - instillationTime;
		
		instillationValueTextView = (TextView)findViewById(R.id.treatment_duration_instillation_value_textView);
		instillationValueTextView.setText(instillationTime.toString());
		
		evacuationValueTextView = (TextView)findViewById(R.id.treatment_duration_evacuation_value_textView);
				
		editEvacuationImageView = (ImageView)findViewById(R.id.treatment_duration_edit_evacuation_imageView);
		editEvacuationImageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Integer min = 0;
				Integer max = 1092;
				Intent intent = new Intent(context, EditOneItemActivity.class);
				intent.putExtra("title", tm.getString(R.string.durationoftreatment));
				intent.putExtra("text", tm.getString(R.string.evacuation));
				// The current evacuation, min and max are sent as ints for the editor to work
				// within.
				intent.putExtra("value", Convert.StringToInt(evacuationTime.toString(), min));
				intent.putExtra("min", min);
				intent.putExtra("max", max);

				startActivityForResult(intent, editIrrigationRequestCode);
			}
		});

		totalValueTextView = (TextView)findViewById(R.id.treatment_duration_total_value_textView);

		button = (Button)findViewById(R.id.treatment_duration_button);
		button.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				// Edits are already stored when the editor returns, so closing saves nothing.
				finish();
			}
		});
		
		showValues();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.treatment_duration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId();
	    switch (id)
	    {
	    case android.R.id.home:
	    	finish();
	    	return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == this.editIrrigationRequestCode)
		{
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				{
					// The reply is read as a string extra and parsed, with 0 as the fallback.
					evacuationTime = Convert.StringToInt(data.getStringExtra("value"), 0); 
					// showValues must run first, because it recomputes totalTime, which writeEvent
					// then stores.
					showValues();
					writeEvent();
				}
				break;
			case Activity.RESULT_CANCELED:
				{				
				}
				break;
			}
		}
	}

	private void showValues()
	{
		evacuationValueTextView.setText(evacuationTime.toString());

		totalTime = evacuationTime + instillationTime;
		totalValueTextView.setText(totalTime.toString());
	}
	
	private void writeEvent()
	{
		DeviceEvent de = event.getDeviceEvent();
		
		// Only the total is written back, moved by the change in whole minutes: 605 s shown as 10
		// and set to 12 gives 725. The irrigation time is left unchanged, and evacuation stays the
		// implied difference.
		de.setTotalTime(de.getTotalTime().intValue() + (totalTime - de.getTotalTime().intValue() / 60) * 60);
		event.setDeviceEvent(de);
		// Flags the duration as changed by hand before the event is written.
		event.setDurationModified(1);
		em.writeEvent(event);
	}	
}
