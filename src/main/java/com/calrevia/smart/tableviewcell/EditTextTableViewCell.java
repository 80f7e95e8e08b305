/*
 * Shows a TableViewCellData's translated label beside its raw value text, reusing the multichoice
 * row layout. init finds the two text views and refresh fills them.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class EditTextTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView textView = null;
    private TextView textViewValue = null;

	public EditTextTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_multichoice;  
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

    	this.textView = (TextView) view.findViewById(R.id.list_item_multichoice_text);   	
    	this.textViewValue = (TextView) view.findViewById(R.id.list_item_multichoice_value);   	

        // A position out of range only logs an error and leaves both views unfilled.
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

        	// The value is shown as stored, while the label above goes through tm.getString.
        	this.textViewValue.setText(tvcData.getValue());
        }
    }

    @Override
    public void setValue() {
    	// Leaves the data unchanged, because the value view here is display-only.
    	if (isUsed) {
        	
    	}
    }

	@Override
	public boolean isValid() {
		return true;
	}
}
