/*
 * Shows a translated label and the text of the chosen option, where the data value holds the
 * option id. refresh parses that id, finds the matching option among the data's options and
 * translates its text; nothing is written back to the data.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.settings.Setting;
import com.calrevia.smart.util.Convert;

public class MultiChoiceTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView textView = null;
    private TextView textViewValue = null;

	public MultiChoiceTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_multichoice;  
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

    	this.textView = (TextView) view.findViewById(R.id.list_item_multichoice_text);   	
    	this.textViewValue = (TextView) view.findViewById(R.id.list_item_multichoice_value);   	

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

        	// Ids of 0 or below, including the 0 default passed here, show the not-selected text.
        	// For example, a value of "2" looks up option 2 through Setting.getOption.
        	int optionID = Convert.StringToInt(tvcData.getValue(), 0);
        	String optionText = tm.getString(R.string.notselected);
        	if (optionID > 0) {
        		optionText = Setting.getOption(tvcData.getOptions(), null, optionID).getText();
        	}
        	// Both the option text and the not-selected text pass through tm.getString before
        	// display.
        	this.textViewValue.setText(tm.getString(optionText));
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
