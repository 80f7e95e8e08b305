/*
 * Shows one translated label from a TableViewCellData in a single text view. init finds the view
 * and calls refresh when the position is valid, and refresh looks the text up through the
 * TranslationManager.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class LabelTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView textView = null;

	public LabelTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_label;
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

    	this.textView = (TextView) view.findViewById(R.id.list_item_label_textView);   	
        // A position below 0, or at or beyond length, only logs and leaves the label unfilled.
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
        	// The bound object must be a TableViewCellData, or this cast throws
        	// ClassCastException.
        	TableViewCellData tvcData = (TableViewCellData) this.object;
        	this.textView.setText(this.tm.getString(tvcData.getText()));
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
