/*
 * Lets the user step a whole number down or up with minus and plus buttons, within a min and max
 * passed in the launching intent's extras, and returns the chosen number to the caller. onCreate
 * reads the extras, shows the header and current value, and wires the three buttons. The click
 * handlers share the value, min and max fields, and every change is redrawn through refresh.
 * Confirming returns the value as a String under "value", so callers must parse it back.
 */
package com.calrevia.smart;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class EditOneItemActivity extends SmartActivity {
	private final String CLASS_NAME = this.getClass().getName();
	/**
	 * Fallback for value, min and max when an extra is absent; with min and max both 0, neither
	 * button can move the value.
	 */
	private final Integer MIN_MAX_DEFAULT = 0;
	
	private TextView headerTextView = null, valueTextView = null;
	private Button minusButton = null, plusButton = null, confirmButton = null;
	private Integer min = MIN_MAX_DEFAULT, max = MIN_MAX_DEFAULT, value = MIN_MAX_DEFAULT;  

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_one_item, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_one_item);

		String title;
		String headerText;
		String hint;

		// getExtras is used without a null check, so the launching intent must carry extras.
		Bundle extras = getIntent().getExtras();

		title = extras.getString("title", "");
		headerText = extras.getString("text", "");
		hint = extras.getString("hint", "");
		// The value is not clamped to min..max here: a value of 7 with max 5 is shown as 7, plus
		// does nothing, and only minus moves it, down as far as min.
		value = extras.getInt("value", MIN_MAX_DEFAULT);
		min = extras.getInt("min", MIN_MAX_DEFAULT);
		max = extras.getInt("max", MIN_MAX_DEFAULT);
		
		setTitle(title);

		int bgcolour = getResources().getColor(R.color.dark_blue);
		getWindow().setBackgroundDrawable(new ColorDrawable(bgcolour));
		
		headerTextView = (TextView) findViewById(R.id.edit_one_item_headerTextView);
		headerTextView.setText(headerText);
		
		valueTextView = (TextView) findViewById(R.id.edit_one_item_valueTextView);
		refresh();		

		Debug.Log(CLASS_NAME, "onCreate: text=" + headerText + ", hint=" + hint + ", value=" + value);
		Debug.Log(CLASS_NAME, "onCreate: min=" + min + ", max=" + max);
		
		minusButton = (Button) findViewById(R.id.edit_one_item_minusButton);
		minusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The bound is checked before the change, so the value stops at min; with min 0, a
				// press at value 0 is ignored.
				if(value > min) {
					value--;
					refresh();
				}
			}
		});
		
		plusButton = (Button) findViewById(R.id.edit_one_item_plusButton);
		plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(value < max) {
					value++;
					refresh();
				}
			}
		});
		
		confirmButton = (Button) findViewById(R.id.edit_one_item_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// Sent as a String, not an int, so the receiver reads it with getString.
				intent.putExtra("value", value.toString());
				setResult(RESULT_OK, intent);
				EditOneItemActivity.this.finish();				
			}
		});		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home/Up is consumed without further action
		if (id == android.R.id.home) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void refresh() {
		valueTextView.setText(value.toString());
	}	
}
