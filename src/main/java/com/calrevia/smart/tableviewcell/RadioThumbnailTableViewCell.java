/*
 * Shows a selectable choice made of a radio button, a type label, a thumbnail image and a
 * description, and reports a tap on any of them to the hosting activity as a tap on the radio
 * button. init binds the four views, applies the enabled flag to each, saves the row position and
 * resolves the OnClickListener from the cell data's activity, then wires all four views to
 * generateOnClickEvent. refresh fills the views from the data: the checked state from the value,
 * the translated type and description texts, and a drawable looked up from the thumbnail image
 * name. The row holds no value of its own, so setValue does nothing and isValid always passes.
 */
package com.calrevia.smart.tableviewcell;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrevia.smart.OnClickListener;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.util.Bristol;

public class RadioThumbnailTableViewCell extends TableViewCell {
    private final String CLASS_NAME = this.getClass().getName();

    // UI
    private RadioButton radio = null;
    private TextView typeTextView = null;
    private ImageView imageView = null;
    private TextView descriptionTextView = null;

    // Data
    private int pos = -1;

    // On Click Interface
    private OnClickListener onClickListener;

    public RadioThumbnailTableViewCell(TranslationManager tm, Object data) {
        super(tm, data);
        this.resourceId = R.layout.list_item_radio_thumbnail;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        this.isUsed = true;

        // Create UI Handlers
        radio = (RadioButton) view.findViewById(R.id.list_item_radio_thumbnail_radio);
        radio.setEnabled(enabled);

        // Each of the four views gets the enabled flag because each gets a click handler below,
        // and a disabled view delivers no clicks.
        typeTextView = (TextView) view.findViewById(R.id.list_item_radio_thumbnail_type_textView);
        typeTextView.setEnabled(enabled);

        imageView = (ImageView) view.findViewById(R.id.list_item_radio_thumbnail_imageView);
        imageView.setEnabled(enabled);

        descriptionTextView = (TextView) view.findViewById(R.id.list_item_radio_thumbnail_description_textView);
        descriptionTextView.setEnabled(enabled);

        pos = position;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        TableViewCellData data = (TableViewCellData) object;

        // Resolving the callback before the handlers are wired means a host without
        // OnClickListener fails during binding, not on a tap.
        try {
            onClickListener = (OnClickListener) data.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(data.getActivity().toString() + " must implement OnClickListener");
        }

        // All four handlers lead into the same method, so the whole row acts as one tap target.
        radio.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                generateOnClickEvent(v);
            }
        });
        typeTextView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                generateOnClickEvent(v);
            }
        });
        imageView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                generateOnClickEvent(v);
            }
        });
        descriptionTextView.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                generateOnClickEvent(v);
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
            // Only the exact string "1" checks the radio; any other value leaves it unchecked.
            if (data.getValue().equals("1")) {
                value = true;
            }

            typeTextView.setText(tm.getString(data.getThumbnailText()));

            radio.setChecked(value);

            // A result of 0 or below counts as no image, and the image view then keeps whatever
            // drawable it already had.
            int resId = Bristol.getDrawableId(data.getThumbnailImage());
            if (resId > 0) {
                // Loaded through the resources of the data's context, and only for a positive id.
                Drawable drawable = data.getContext().getResources().getDrawable(resId);
                imageView.setImageDrawable(drawable);
            }

            descriptionTextView.setText(tm.getString(data.getText()));
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
        }
    }

    /**
     * Sends the radio button's fixed id whichever of the four views v is, and 0 as the group, so
     * the activity handles every tap on the row the same way.
     */
    private void generateOnClickEvent(View v) {
        TableViewCellData data = (TableViewCellData) object;

        onClickListener.onClick(data.getType(), v, pos, R.id.list_item_radio_thumbnail_radio, 0);
    }

    @Override
    public boolean isValid() {
        //Radio Button Type always true
        return true;
    }
}
