/*
 * Shows a message with up to three buttons, all taken from intent extras, and returns which action
 * closed it in the "selection" extra: 1, 2 or 3 for the buttons and 0 for the up button, each with
 * RESULT_OK. A button whose text is empty or missing is hidden and gets no listener. Without a
 * title the title bar is removed.
 */
package com.calrevia.smart;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PopupActivity extends SmartActivity 
{	
	private TranslationManager	tm	        = null;
	private TextView			textView    = null;
	private Button				button1     = null;
	private Button				button2     = null;
	private Button				button3     = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();        
		String title = extras.getString("title", "");

		// No title bar if there is no title
		if (null == title || title.isEmpty())
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_popup);

		tm = TranslationManager.getInstance(this.getBaseContext());
		// Falls back to the translated "undefined" string when no text is given.
		String text = extras.getString("text", tm.getString(R.string.undefined));
		String b1 = extras.getString("button1Text", "");
		String b2 = extras.getString("button2Text", "");
		String b3 = extras.getString("button3Text", "");
		
		int color = getResources().getColor(R.color.dark_blue);
		getWindow().setBackgroundDrawable(new ColorDrawable(color));

		if (null != title && !title.isEmpty()) setTitle(title);
		
		textView = (TextView)findViewById(R.id.activity_popup_textView);
		textView.setText(text);

		button1 = (Button)findViewById(R.id.activity_popup_button1);
		if (b1.isEmpty())
		{
			button1.setVisibility(View.GONE);
		}
		else
		{
			button1.setText(b1);
			button1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish(1);
				}
			});
		}
		button2 = (Button)findViewById(R.id.activity_popup_button2);
		if (b2.isEmpty())
		{
			button2.setVisibility(View.GONE);
		}
		else
		{
			button2.setText(b2);
			button2.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish(2);
				}
			});
		}
		button3 = (Button)findViewById(R.id.activity_popup_button3);
		if (b3.isEmpty())
		{
			button3.setVisibility(View.GONE);
		}
		else
		{
			button3.setVisibility(View.VISIBLE);
			button3.setText(b3);
			button3.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish(3);
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.popup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
			{
				// Handle back
				finish(0);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets RESULT_OK for every outcome, so callers tell them apart only by the index, with 0 for
	 * back.
	 */
	private void finish(int index)
	{
		Intent intent = new Intent();
		intent.putExtra("selection", index);
		setResult(RESULT_OK, intent);
		finish();
	}
}
