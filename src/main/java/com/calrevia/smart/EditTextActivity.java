/*
 * Collects a line of text or a number from the user and hands it back to the caller together with
 * the position it was opened for. onCreate reads the title, text, hint, position, min, max and
 * input kind from the extras, sets the keyboard type, and for numbers with unequal bounds adds an
 * InputFilterMinMax. The confirm handler checks the lower bound, marks the result OK and finishes.
 * The result intent itself is built in onStop from the current edit box and result code, so
 * leaving without confirming returns RESULT_CANCELED.
 */
package com.calrevia.smart;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calrevia.smart.util.Convert;

public class EditTextActivity extends SmartActivity {
	private Context context = null;
	private TranslationManager tm = null;
	
	private EditText editText = null;
	private String text;
	private String hint;
	/**
	 * Stays RESULT_CANCELED until confirm passes; onStop reports whatever it holds at that moment.
	 */
	private int result = RESULT_CANCELED;
	private int position = 0;
	private int min;
	private int max;
	private String inputStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);

		context = this.getBaseContext();
		tm = TranslationManager.getInstance(context);

        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_blue)));
        String title = tm.getString(R.string.undefined);
		Bundle extras = getIntent().getExtras();		
		title = extras.getString("title", title);
		text = extras.getString("text");
		// The hint extra is a translation key and is passed through the TranslationManager before
		// display.
		hint = tm.getString(extras.getString("hint"));
		position = extras.getInt("position");
		min = extras.getInt("min");
		max = extras.getInt("max");
		inputStr = extras.getString("inputStr");
		setTitle(title);
		
		editText = (EditText)findViewById(R.id.activity_edit_text_value);

		editText.setText(text);
		editText.setHint(hint);
		editText.setSelection(editText.getText().length());
		
		// The inputStr extra must be present, since it is compared here without a null check.
		if (inputStr.equalsIgnoreCase("number")) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER );
			// Equal min and max mean no bounds. When min is above 1, the filter's lower bound is 1
			// so partial entries can be typed: with min 10 and max 20, typing "1" on the way to 15
			// is allowed. The real minimum is enforced on confirm.
			if(min != max)
				editText.setFilters(new InputFilter[]{new InputFilterMinMax(min > 1 ? 1:min, max)});
		}
        else if (inputStr.equalsIgnoreCase("email")) {
        	editText.setInputType(InputType.TYPE_CLASS_TEXT |
                     InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);			
		}
		else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}		    
		
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		editText.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  
		        
        Button btnConfirm = (Button)findViewById(R.id.edittext_btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//validate number
				if(min != max) {
					// Text that does not parse counts as 0, so with min 1 an empty box blocks
					// confirmation. Only the lower bound is checked here; the upper bound is left
					// to the input filter.
					int number = Convert.StringToInt(editText.getEditableText().toString(), 0);
					if(number < min)
						return;
				}
				result = RESULT_OK;
				// Builds and sets the result intent with result now RESULT_OK before finish hands
				// it back to the caller.
				onStop();
				EditTextActivity.this.finish();				
			}
		});
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Reads the live edit box, because the text field otherwise holds only the value from the
        // extras.
        text = editText.getEditableText().toString();
        savedInstanceState.putString("text", text);
        savedInstanceState.putString("hint", hint);
        savedInstanceState.putInt("position", position);
        savedInstanceState.putInt("min", min);
        savedInstanceState.putInt("max", max);
        savedInstanceState.putString("inputStr", inputStr);
    }
 
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        // Only the fields are restored; nothing here writes text back into the edit box.
        text = savedInstanceState.getString("text");
        hint = savedInstanceState.getString("hint");
        position = savedInstanceState.getInt("position");
        min = savedInstanceState.getInt("min");
        max = savedInstanceState.getInt("max");
        inputStr = savedInstanceState.getString("inputStr");        
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop, not just on confirm, so backing out also sends the current text and
		// position, with the result code still RESULT_CANCELED unless confirm set it.
		text = editText.getEditableText().toString();
		Intent intent = new Intent();
		intent.putExtra("text", text);
		intent.putExtra("position", position);
		setResult(result, intent);
	}

	@Override
	public void onPause() {
		super.onPause();		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
