/*
 * Lets the user step an integer value up and down between bounds kept in the cell data's extra
 * JSON. init binds the minus and plus buttons, the value label and the header, reads min and max
 * from the extra object, and installs handlers that parse the stored value, move it one step if
 * the bound allows, write it back as a string and redisplay it. refresh shows the stored value, or
 * "0" when it is empty, below the translated header. The value lives in the cell data itself, so
 * setValue has nothing to copy.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrevia.smart.Debug;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.util.Convert;
import com.calrevia.smart.util.JSON;

public class StepperTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private Button minusButton = null;
    private TextView valueTextView = null;
    private Button plusButton = null;
    private TextView headerTextView = null;

    // Data
    private int min = 0;
    /**
     * Both bounds are read in init with 0 as the fallback; with min and max both 0, neither button
     * can move a stored 0.
     */
    private int max = 0;

    public StepperTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_stepper;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Create UI Handlers
        minusButton = (Button) view.findViewById(R.id.list_item_stepper_minusButton);
        minusButton.setEnabled(enabled);

        valueTextView = (TextView) view.findViewById(R.id.list_item_stepper_valueTextView);

        plusButton = (Button) view.findViewById(R.id.list_item_stepper_plusButton);
        plusButton.setEnabled(enabled);

        headerTextView = (TextView) view.findViewById(R.id.list_item_stepper_headerTextView);

        // Extra Min/Max Value
        TableViewCellData data = (TableViewCellData) object;

        // Read again on each init, so a reused cell picks up the bounds of its current data.
        min = Convert.StringToInt(JSON.getStringFromJsonObject(data.getExtra(), "min"), 0);

        max = Convert.StringToInt(JSON.getStringFromJsonObject(data.getExtra(), "max"), 0);

        // Click Events
        minusButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                TableViewCellData data = (TableViewCellData) object;

                Integer value = Convert.StringToInt(data.getValue(), 0);

                // Steps only while strictly above min: with min 0, "2" becomes 1 and "0" stays 0.
                // A value already below min is left as it is, not raised to min.
                if (value > min) {
                    --value;
                }
                // Written back even when no step was taken.
                data.setValue(value.toString());

                // refresh reads the data again, so the label shows the value just stored.
                refresh();

                Debug.Log(CLASS_NAME, "minusButton onClick: value=" + data.getValue());
            }
        });
        plusButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                TableViewCellData data = (TableViewCellData) object;

                Integer value = Convert.StringToInt(data.getValue(), 0);

                // With max 5, "4" becomes 5 and "5" stays 5; a value already above max is not
                // lowered.
                if (value < max) {
                    ++value;
                }
                data.setValue(value.toString());

                refresh();

                Debug.Log(CLASS_NAME, "plusButton onClick: value=" + data.getValue());
            }
        });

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
            TableViewCellData data = (TableViewCellData) object;

            String value = data.getValue();
            // The "0" is only displayed; the data itself keeps the empty string.
            if (value.isEmpty()) {
                value = "0";
            }

            valueTextView.setText(value);

            headerTextView.setText(tm.getString(data.getText()));
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
            //Stepper Type no value to set
        }
    }

    @Override
    public boolean isValid() {
        //Stepper Type always true
        return true;
    }
}
