/*
 * Binds a row to an EditText and a done button, showing the data's value with its translated hint
 * as the placeholder. The typed text is copied into the data whenever the field loses focus or the
 * done button is pressed, and the button also hides the soft keyboard. refresh works the other
 * way, loading the stored value into the field.
 */
package com.calrevia.smart.tableviewcell;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calrevia.smart.Debug;
import com.calrevia.smart.R;
import com.calrevia.smart.TranslationManager;

public class TextboxTableViewCell extends TableViewCell {

    private final String CLASS_NAME = this.getClass().getName();

    private EditText editText = null;
    private Button doneButton = null;
    private Activity thisActivity = null;

    public TextboxTableViewCell(TranslationManager tm, Object object) {
        super(tm, object);
        resourceId = R.layout.list_item_textbox;
    }

    @Override
    public void init(View view, int position, int size, int groupPosition) {
        isUsed = true;
        // The hosting activity is taken from the view's context so the done handler can reach the
        // input method service. This cast requires the row to be inflated with an Activity
        // context.
        thisActivity = (Activity) view.getContext();
        editText = ((EditText) view.findViewById(R.id.list_item_textbox_editText));
        editText.setEnabled(enabled);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Saving when focus is lost keeps the data current even when the user moves to
                // another field without pressing done.
                if (!hasFocus) {
                    Debug.Log(CLASS_NAME, "onFocusChange: hasFocus=" + hasFocus);
                    setValue();
                }
            }
        });
        doneButton = ((Button) view.findViewById(R.id.list_item_textbox_done_button));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setValue();
                InputMethodManager inputManager = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // A flags value of 0 hides the keyboard with no extra conditions, and the field's
                // window token identifies which window to act on.
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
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
            editText.setHint(tm.getString(data.getHint()));
            editText.setText(data.getValue());
        }
    }

    @Override
    public void setValue() {
        if (isUsed) {
            TableViewCellData data = (TableViewCellData) object;
            // Stores the text exactly as typed, and an empty field stores an empty string. No
            // trimming or check is done, which matches isValid always returning true.
            data.setValue(editText.getEditableText().toString());
            Debug.Log(CLASS_NAME, "setValue: data.getValue()=" + data.getValue());
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
