/*
 * Sets up an activity's action bar with the custom actionbar layout, a dark blue background and
 * transparent logo and icon. A null title is treated as empty, and an empty title hides its text
 * view. The parent title, in light gray, also controls navigation: up and home are shown only when
 * it is non-empty, while the child title is centered.
 */
package com.calrevia.smart;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MyActionBar 
{
	public static void init(Activity activity, String parent, String child)
	{
		ActionBar actionBar = activity.getActionBar();

		if (parent == null) parent = "";
		if (child == null) child = "";

		int options = parent.isEmpty() ? 
			ActionBar.DISPLAY_SHOW_CUSTOM :
			ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP;

		actionBar.setDisplayOptions(options);
		actionBar.setDisplayShowHomeEnabled(!parent.isEmpty()); 
		actionBar.setDisplayHomeAsUpEnabled(!parent.isEmpty());
		
		actionBar.setLogo(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
		actionBar.setIcon(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
        
        actionBar.setCustomView(R.layout.actionbar);
        
        int color = activity.getResources().getColor(R.color.dark_blue);
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
        
        // These views are found only after setCustomView has placed the actionbar layout in the
        // window.
        TextView textViewParent = (TextView)activity.findViewById(R.id.actionbar_parent_title);
        textViewParent.setTextColor(activity.getResources().getColor(R.color.light_gray));
        setTextView(textViewParent, parent);
        
        TextView textViewChild = (TextView)activity.findViewById(R.id.actionbar_title);
        textViewChild.setGravity(Gravity.CENTER_HORIZONTAL);
        setTextView(textViewChild, child);
	}

	private static void setTextView(TextView view, String text)
	{
		if (text.isEmpty())
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}
}
