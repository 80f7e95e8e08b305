package com.calrevia.smart.util;

import com.calrevia.smart.R;

/**
 * Pictures of the Bristol stool scale types 1 to 7.
 */
public class Bristol {

	/**
	 * The drawable of a Bristol type, or 0 for a number outside 1 to 7.
	 */
	public static int getDrawableId(int type) {
		switch (type) {
			case 1: return R.drawable.bristol_type_1;
			case 2: return R.drawable.bristol_type_2;
			case 3: return R.drawable.bristol_type_3;
			case 4: return R.drawable.bristol_type_4;
			case 5: return R.drawable.bristol_type_5;
			case 6: return R.drawable.bristol_type_6;
			case 7: return R.drawable.bristol_type_7;
			default: return 0;
		}
	}

	/**
	 * For an answer's thumbnail name: the type is its last character, as with the answer texts
	 * ("bristoltype4" or "4" give type 4's drawable); 0 when there is none.
	 */
	public static int getDrawableId(String thumbnail) {
		if (thumbnail == null || thumbnail.isEmpty()) {
			return 0;
		}
		return getDrawableId(Convert.StringToInt(thumbnail.substring(thumbnail.length() - 1), 0));
	}
}
