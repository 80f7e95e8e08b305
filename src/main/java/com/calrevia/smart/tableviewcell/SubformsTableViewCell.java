/*
 * Shows a title row whose text is the data's text key translated through the TranslationManager.
 * init finds the TextView and, for an in-range position, fills it through refresh.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class SubformsTableViewCell extends TableViewCell {

    private final String CLASS_NAME = this.getClass().getName();

    private TextView textView = null;

    public SubformsTableViewCell(TranslationManager tm, Object object) {
        super(tm, object);
        resourceId = R.layout.list_item_subform_title;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        isUsed = true;
        textView = ((TextView) view
                .findViewById(R.id.list_item_subform_text));
        // An out-of-range position is only logged, and the TextView is left untouched.
        if (position >= 0 && position < size) {
            refresh();
        } else {
            Log.e(CLASS_NAME, "init: position=" + position);
        }
    }

    @Override
    public void refresh() {
        // Before init the TextView is null, so refresh does nothing until init has marked the cell
        // used.
        if (isUsed) {
            TableViewCellData data = (TableViewCellData) object;
            textView.setText(tm.getString(data.getText()));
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
