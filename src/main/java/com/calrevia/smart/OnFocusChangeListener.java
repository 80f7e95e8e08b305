package com.calrevia.smart;

/**
 * Lets a list cell report focus changes of its text field.
 */
public interface OnFocusChangeListener 
{
	/**
	 * Called when the listview cell EditText has been focus changed
	 * @param position The position in the list
	 * @param hasFocus New focus status if the EditText
	 */
	public void onFocusChange(int position, boolean hasFocus);
}
