/*
 * Shows a previous button and a finish button side by side and forwards each tap to the hosting
 * activity through the OnClickListener callback taken from the cell data. init binds both buttons,
 * mirrors the enabled flag onto them, records the row position and resolves the callback before it
 * attaches handlers. refresh is reached only when the position lies inside 0..size-1. Each handler
 * passes the tapped button's own id, so the activity tells previous and finish apart by the id it
 * receives.
 */
package com.calrevia.smart.tableviewcell;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.calrevia.smart.OnClickListener;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class PreviousFinishButtonTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private Button previousButton = null;
    private Button finishButton = null;

    // Data
    private int pos = -1;

    // On Click Interface
    private OnClickListener onClickListener;

    public PreviousFinishButtonTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_previous_finish_button;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Create UI Handlers
        previousButton = (Button) view.findViewById(R.id.list_item_previous_finish_button_previous_button);
        previousButton.setEnabled(enabled);
        finishButton = (Button) view.findViewById(R.id.list_item_previous_finish_button_finish_button);
        finishButton.setEnabled(enabled);

        // The handlers read this field at click time, so rebinding the cell with a new position
        // updates what a later tap reports.
        pos = position;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        TableViewCellData data = (TableViewCellData) object;

        // The callback is resolved before any handler exists, so a host without OnClickListener
        // fails here, and the exception is rethrown with the activity's name in its message.
        try {
            onClickListener = (OnClickListener) data.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(data.getActivity().toString() + " must implement OnClickListener");
        }

        // Click Event
        previousButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                TableViewCellData data = (TableViewCellData) object;

                // v is the tapped button, so this sends the previous button's id; the group
                // argument is always 0 for this row.
                onClickListener.onClick(data.getType(), v, pos, v.getId(), 0);
            }
        });
        finishButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                TableViewCellData data = (TableViewCellData) object;

                onClickListener.onClick(data.getType(), v, pos, v.getId(), 0);
            }
        });

        // Safety
        if (position < 0 || position >= size) {
            // With position -1 or position equal to size the row is logged as an error and not
            // refreshed, though both handlers remain attached.
            Log.e(CLASS_NAME, "init: position=" + position);
        }
        else {
            refresh();
        }
    }

    @Override
    public void refresh() {
        if (isUsed) {
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
        }
    }

    @Override
    public boolean isValid() {
        //Button Type always true
        return true;
    }
}
