/*
 * Renders one BowelSummary as a list row showing its id, its date and a completion or score line.
 * init binds the three text views, and refresh formats the values and writes them.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.bowel.BowelSummary;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BowelSummaryTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView idTextView = null;
    private TextView dateTextView = null;
    private TextView completeTextView = null;

	public BowelSummaryTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_bowel_summary;
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	this.isUsed = true;  

        this.idTextView = (TextView) view.findViewById(R.id.list_item_bowel_summary_id);
        this.dateTextView = (TextView) view.findViewById(R.id.list_item_bowel_summary_date);
    	this.completeTextView = (TextView) view.findViewById(R.id.list_item_bowel_summary_complete); 	

        // A position outside 0 to length-1 only logs an error and leaves the row unfilled.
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
    		BowelSummary bs = (BowelSummary) this.object;


    		String str = bs.getId().toString();
    		this.idTextView.setText(str);


    		// Uses the default locale and the default date style, with no time part.
    		java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance();									
			// The stored date counts seconds, so it is multiplied by 1000 to get the milliseconds
			// Date expects; for example, 1000000000 becomes 1000000000000.
			Date date = new Date(bs.getDate().longValue() * 1000L);																
			str = dateFormat.format(date);
    		this.dateTextView.setText(str);

    		// Shows the not-complete text unless the completed count is exactly 1. In that case it
    		// shows the score label and the score when getShowScore is true, and otherwise an
    		// empty string.
    		str = tm.getString(R.string.notcomplete);
    		if (bs.getNbdQuestionsCompleted() == 1) {
    			str = "";
    			if (bs.getShowScore()) {
    				str = tm.getString(R.string.nbdscore) + " " + bs.getScore().toString();
        		}
    		}
            this.completeTextView.setText(str);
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
