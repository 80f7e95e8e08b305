/*
 * Blocks an edit when the text it would produce is not an integer within a range, for use as an
 * EditText input filter. filter returns null to accept the change and "" to drop the typed
 * characters.
 */
package com.calrevia.smart;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter { 

	private int min, max;

	public InputFilterMinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		// Integer.parseInt throws NumberFormatException for strings that are not numbers.
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

    @Override 
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
        	// Tests the text as it will read, with the typed characters in place of dstart..dend,
        	// for example "1" then "5" gives 15.
        	int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }     
        return ""; 
    }

	private boolean isInRange(int min, int max, int edited) {
		// The bounds may come in either order: (1, 20) and (20, 1) both accept 1 through 20. When
		// the bounds are equal, only that one number passes.
		return max > min ? edited >= min && edited <= max : edited >= max && edited <= min; 
    }
}
