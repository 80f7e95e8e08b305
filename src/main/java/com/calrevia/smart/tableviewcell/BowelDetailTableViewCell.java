/*
 * Shows one question and its answer from a BowelDetail in a list row: init looks up the two text
 * views, then refresh copies both strings into them when the row position is valid.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.bowel.BowelDetail;

public class BowelDetailTableViewCell extends TableViewCell {
	private final String CLASS_NAME = getClass().getName();
	private TextView questionTextView = null;
    private TextView answerTextView = null;

	public BowelDetailTableViewCell(TranslationManager tm, Object object) {
		super(tm, object);
		this.resourceId = R.layout.list_item_bowel_detail;
    }

	@Override
	public void init(View view, int position, int length, int groupPosition) {
    	// Must be set before refresh is called, because refresh does nothing while isUsed is
    	// false.
    	this.isUsed = true;  

    	this.questionTextView = (TextView) view.findViewById(R.id.list_item_bowel_detail_question_textView); 	
        this.answerTextView = (TextView) view.findViewById(R.id.list_item_bowel_detail_answer_textView);

        // A position such as -1, or one equal to length, leaves the views unfilled and only logs.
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
    		// Throws ClassCastException if the bound object is not a BowelDetail.
    		BowelDetail bd = (BowelDetail) this.object;

    		this.questionTextView.setText(bd.getQuestion());
    		this.answerTextView.setText(bd.getAnswer());        	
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
