/*
 * Displays a translated label above a progress bar whose fill comes from the cell data's value,
 * read as a fraction of one. init binds the two views and sets the bar's range to 0..100, and
 * refresh converts the stored string into that range. The row takes no input, so setValue stores
 * nothing and isValid always passes.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.util.Convert;

public class ProgressTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private TextView textView = null;
    private ProgressBar progressBar = null;

    public ProgressTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_progress;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Create UI Handlers
        textView = (TextView) view.findViewById(R.id.list_item_progress_bar_textView);
        progressBar = (ProgressBar) view.findViewById(R.id.list_item_progress_bar_progressBar);
        // This range of 100 matches the scaling in refresh, where a value of 1.0 fills the bar
        // completely.
        progressBar.setMax(100);

        // Safety
        if (position < 0 || position >= size) {
            Log.e(CLASS_NAME, "init: position=" + position);
        }
        else {
            refresh();
        }
    }

    @Override
    public void refresh() {
        if (isUsed) {
            // Progress Bar
            TableViewCellData data = (TableViewCellData) object;
            textView.setText(tm.getString(data.getText()));

            // Scales the fraction to a percentage and truncates toward zero: "0.425" gives 42.5
            // and then 42. 0.0 is passed as the fallback for the conversion.
            int value = (int) (Convert.StringToDouble(data.getValue(), 0.0) * 100.0);
            progressBar.setProgress(value);
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
            //Progress Bar Type no value to set
        }
    }

    @Override
    public boolean isValid() {
        //Progress Bar Type always true
        return true;
    }
}
