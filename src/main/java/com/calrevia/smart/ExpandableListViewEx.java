/*
 * An ExpandableListView that, while its expanded flag is set, measures itself tall enough to lay
 * out all of its rows. Every constructor sets the flag, and setExpanded(false) switches back to
 * normal measuring at the next measure pass.
 */
package com.calrevia.smart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class ExpandableListViewEx extends ExpandableListView {
	
	boolean expanded;

	public ExpandableListViewEx(Context context) {
		super(context);
		expanded = true;
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		expanded = true;		
	}

	public ExpandableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		expanded = true;		
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// measure with the largest possible height so all rows are laid out
			int expandSpec = MeasureSpec.makeMeasureSpec(
					MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);

			super.onMeasure(widthMeasureSpec, expandSpec);

			// getLayoutParams is null until the view has layout params from a parent, so this
			// branch expects the list to be inside a layout.
			ViewGroup.LayoutParams params = getLayoutParams();
			// Writing the full measured height into the layout params makes the parent also give
			// the list that height.
			params.height = getMeasuredHeight();
		}		
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}		
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	
}
