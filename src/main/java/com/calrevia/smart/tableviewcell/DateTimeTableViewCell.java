/*
 * Shows a translated label next to a timestamp formatted according to the "input" entry of the
 * cell data's extra JSON. That entry may be "date", "datetime" or "time", matched without regard
 * to case. init reads the input type once, and refresh turns the stored value, a count of seconds,
 * into text using the device's date and time formats from the TranslationManager's context.
 */
package com.calrevia.smart.tableviewcell;

import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.util.JSON;

import java.util.Date;

public class DateTimeTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView textView = null;
    private TextView textViewValue = null;
    /**
     * Input type read from the extra JSON; an unknown, empty or null type leaves the value text
     * blank.
     */
    private String typeStr = "";

	public DateTimeTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		// Reuses the multichoice row layout, which has a label view and a value view.
		this.resourceId = R.layout.list_item_multichoice;  
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

    	this.textView = (TextView) view.findViewById(R.id.list_item_multichoice_text);   	
    	this.textViewValue = (TextView) view.findViewById(R.id.list_item_multichoice_value);   	

        this.typeStr = JSON.getStringFromJsonObject(((TableViewCellData)this.object).getExtra(), "input");
		
        if (position >= 0 && position < length) {
        	refresh();
        }
        else {
            Log.e(CLASS_NAME, "init: position=" + position);
        }	
    }

    @Override
    public void refresh() {
        if (isUsed) {                   	  
        	TableViewCellData tvcData = (TableViewCellData) this.object;

        	this.textView.setText(tm.getString(tvcData.getText()));

        	long timestamp = 0;
        	try {
        		// The value holds seconds, so multiplying by 1000 gives milliseconds; for example,
        		// "90" becomes 90000. Text that does not parse, or a null value, leaves timestamp
        		// at 0.
        		timestamp = Long.valueOf(tvcData.getValue()) * 1000;
        	} catch (Exception e) {}
        	
        	
        	String dateStr = "";
        	if (typeStr != null && !typeStr.isEmpty()) {
        		if (typeStr.equalsIgnoreCase("date")) {
        			dateStr = DateFormat.getDateFormat(tm.getContext()).format(new Date(timestamp));
        		}
        		else if (typeStr.equalsIgnoreCase("datetime")) {
        			dateStr = DateFormat.getDateFormat(tm.getContext()).format(new Date(timestamp)) + " " + DateFormat.getTimeFormat(tm.getContext()).format(new Date(timestamp));
        		}
        		else if (typeStr.equalsIgnoreCase("time")) {
        			dateStr = DateFormat.getTimeFormat(tm.getContext()).format(new Date(timestamp));
        		}
        	}
        	// A zero timestamp, whether from "0" or from an unparsable value, shows blank instead
        	// of the epoch date.
        	if (dateStr == null || dateStr.isEmpty() || timestamp == 0) {
        		dateStr = "";
        	}

        	this.textViewValue.setText(dateStr);
        }
    }

    @Override
    public void setValue() {
    	if (isUsed) {
    	}
    }

	@Override
	public boolean isValid() {
		return true;
	}
}
