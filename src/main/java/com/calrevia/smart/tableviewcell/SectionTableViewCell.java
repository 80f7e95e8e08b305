/*
 * Shows a section heading, a single text view holding the translated text of the cell data. init
 * binds the view and, for a position inside 0..size-1, fills it through refresh. The heading takes
 * no input, so setValue stores nothing and isValid always passes.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class SectionTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private TextView textView = null;

    public SectionTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_section;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Create UI Handlers
        textView = (TextView) view.findViewById(R.id.list_item_section_text);

        // Safety
        if (position < 0 || position >= size) {
            // Outside that range only an error is logged, and the text view keeps its text from
            // the layout.
            Log.e(CLASS_NAME, "init: position=" + position);
        }
        else {
            refresh();
        }
    }

    @Override
    public void refresh() {
        if (isUsed) {
            TableViewCellData data = (TableViewCellData) object;

            // The data's text goes through the translation manager before it is shown.
            textView.setText(tm.getString(data.getText()));
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
            //Section Type no value to set
        }
    }

    @Override
    public boolean isValid() {
        //Section Type always true
        return true;
    }
}
