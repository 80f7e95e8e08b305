/*
 * Binds a checkbox to the string value of a TableViewCellData, where "1" means checked. refresh
 * copies the value and the translated label into the checkbox, and each click calls setValue to
 * write "1" or "0" back to the data.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class CheckboxTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private CheckBox checkbox = null;

	public CheckboxTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_checkbox;
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

    	this.checkbox = (CheckBox) view.findViewById(R.id.list_item_checkbox_checkBox);
    	// The inherited enabled flag decides whether the user can toggle the box.
    	this.checkbox.setEnabled(this.enabled);

    	this.checkbox.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View button) {
    	    	setValue();
    	    }
    	});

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
            Boolean checked = false;
            
            String value = tvcData.getValue();
            // Only exactly "1" checks the box; "0", "true" or any other text leaves it unchecked,
            // and a null value throws NullPointerException here.
            if (value.equals("1")) {
            	checked = true;
            }
            this.checkbox.setChecked(checked);
            
            this.checkbox.setText(this.tm.getString(tvcData.getText()));
        }
    }

    @Override
    public void setValue() {
    	if (isUsed) {
        	TableViewCellData tvcData = (TableViewCellData) this.object;
        	// Writes "1" or "0", the same encoding refresh reads.
        	if (this.checkbox.isChecked()) {
        		tvcData.setValue("1");
        	}
        	else {
        		tvcData.setValue("0");
        	}
    	}
    }

	@Override
	public boolean isValid() {
		return true;
	}
}
