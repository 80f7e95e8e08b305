package com.calrevia.smart;

/**
 * Lets a list cell report checkbox changes to its owner.
 */
public interface OnCheckedChangeListener 
{
	/**
	 * Called when a listview cell checkbox has changed
	 * @param position The position in the list
	 * @param value The checked value
	 */
	public void onCheckedChange(int position, boolean value);
}
