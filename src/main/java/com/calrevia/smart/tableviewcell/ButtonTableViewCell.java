/*
 * Shows a button labelled from a TableViewCellData and forwards its clicks to the activity held by
 * that data. init wires the button and its listener, and refresh only updates the label. Each
 * click reports the data's type, the button, the row position and the button's id to the
 * activity's OnClickListener.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.calrevia.smart.OnClickListener;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class ButtonTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private Button button = null;
	private OnClickListener onClickListener;
	/**
	 * Row position captured in init and passed to the activity on every click; it stays -1 until
	 * init runs.
	 */
	private int pos = -1;
	  
	public ButtonTableViewCell(TranslationManager tm, Object object) {
        super(tm, object);
    	this.resourceId = R.layout.list_item_button;
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

    	this.button = (Button) view.findViewById(R.id.list_item_button_button);
    	this.button.setEnabled(this.enabled);

    	pos = position;
    	
		TableViewCellData tvcData = (TableViewCellData) this.object;
		// The activity must implement this app's OnClickListener. Otherwise the cast fails and is
		// rethrown with a message naming the activity.
		try {
            onClickListener = (OnClickListener) tvcData.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(tvcData.getActivity().toString() + " must implement OnClickListener");
        }
		
		this.button.setOnClickListener(
		    new View.OnClickListener() {
		        @Override
		        public void onClick(View button) {
		    		TableViewCellData tvcData = (TableViewCellData) object;
		    		onClickListener.onClick(tvcData.getType(), button, pos, button.getId(), 0);
		        }
		    }
		);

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
        	this.button.setText(tvcData.getText());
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
