/*
 * Shows one radio button whose checked state and label come from the cell data, and reports its
 * taps to the hosting activity. init binds the button, applies the enabled flag, records both the
 * row position and the group position, and resolves the OnClickListener callback from the data's
 * activity before it adds a click handler. The handler sends the button's id, the position and the
 * group, so the activity can treat rows that share a group as one set of choices. refresh checks
 * the button only when the stored value is exactly "1".
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.calrevia.smart.OnClickListener;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class RadioTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private RadioButton radio = null;

    // Data
    private int pos = -1;
    /**
     * Sent as the last callback argument; the button rows in these files pass 0 there instead.
     */
    private int group = 0;

    // On Click Interface
    private OnClickListener onClickListener;

    public RadioTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_radio;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Create UI Handlers
        radio = (RadioButton) view.findViewById(R.id.list_item_radio_radio);
        radio.setEnabled(enabled);

        pos = position;
        group = groupPosition;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        TableViewCellData data = (TableViewCellData) object;

        // The callback is resolved before the handler is set, so a host without OnClickListener
        // fails during binding, with its name in the message.
        try {
            onClickListener = (OnClickListener) data.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(data.getActivity().toString() + " must implement OnClickListener");
        }

        radio.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                TableViewCellData data = (TableViewCellData) object;

                // Reads the pos and group fields at click time, so the values from the latest init
                // are the ones reported.
                onClickListener.onClick(data.getType(), v, pos, v.getId(), group);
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

            Boolean value = false;
            // Any value other than the exact string "1", such as "0", "true" or "", leaves the
            // button unchecked.
            if (data.getValue().equals("1")) {
                value = true;
            }
            radio.setChecked(value);
            radio.setText(tm.getString(data.getText()));
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
        }
    }

    @Override
    public boolean isValid() {
        //Radio Button Type always true
        return true;
    }
}
