/*
 * Binds a row to a labelled Switch whose state mirrors the data's value string, "1" for on and "0"
 * for off. init wires each toggle to the hosting activity, which must implement
 * OnCheckedChangeListener, and passes it the row position. refresh copies the stored value into
 * the switch, and setValue copies the switch state back into the data.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.calrevia.smart.Debug;
import com.calrevia.smart.OnCheckedChangeListener;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class SwitchTableViewCell extends TableViewCell {

    private final String CLASS_NAME = this.getClass().getName();

    private TextView textView = null;
    private Switch _switch = null;
    private OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Row position captured in init and read by the toggle handler, so the activity learns which
     * row changed. It is -1 until init runs.
     */
    private int pos = -1;

    public SwitchTableViewCell(TranslationManager tm, Object object) {
        super(tm, object);
        resourceId = R.layout.list_item_switch;
    }

    @Override
    public void init(View view, final int position, int size, int groupPosition) {
        isUsed = true;

        textView = ((TextView) view.findViewById(R.id.list_item_switch_text));
        _switch = ((Switch) view.findViewById(R.id.list_item_switch_switch));
        _switch.setEnabled(enabled);
        pos = position;
        final TableViewCellData data = (TableViewCellData) object;

        // This makes sure that the container activity has implemented
        // the callback interfaces. If not, it throws an exception
        try {
            // A failed cast is rethrown with the activity's description, so a host without the
            // interface fails when the row is bound rather than on the first toggle.
            onCheckedChangeListener = (OnCheckedChangeListener) data.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(data.getActivity().toString()
                    + " must implement OnCheckedChangeListener");
        }

        _switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckedChangeListener.onCheckedChange(pos, isChecked);
            }
        });

        if (position >= 0 && position < size) {
            refresh();
        } else {
            Log.e(CLASS_NAME, "init: position=" + position);
        }
    }

    @Override
    public void refresh() {
        if (isUsed) {
            TableViewCellData data = (TableViewCellData) object;
            Boolean b = false;
            // Only the exact string "1" turns the switch on. "0", an empty string or any other
            // value leaves it off.
            if (data.getValue().equals("1")) {
                b = true;
            }
            _switch.setChecked(b);
            textView.setText(tm.getString(data.getText()));
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
            TableViewCellData data = (TableViewCellData) object;
            // Writes "1" or "0", so the stored value reads back to the same switch state in
            // refresh.
            if (_switch.isChecked()) {
                data.setValue("1");
            } else {
                data.setValue("0");
            }
            Debug.Log(CLASS_NAME, "setValue: after=" + data.getValue());
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
