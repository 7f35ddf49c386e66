/*
 * Input filter that rejects an edit when the resulting text would exceed maxLength or when any
 * inserted character lies above code 127; all other edits pass through unchanged.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.text.InputFilter;
import android.text.Spanned;

class CustomFilter implements InputFilter {

	private int maxLength;

	private CustomFilter(int ml) {
		maxLength = ml;
	}
	public native static void nativeInit();

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// The resulting length is the current length minus the replaced span plus the inserted
		// span; e.g. 10 chars, replacing 2 with 5, gives 13, which is rejected when maxLength is
		// 12.
		if (dest.length() - (dend - dstart) + (end - start) > maxLength) {
			// Returning an empty string drops the whole insertion, not just the excess characters.
			return "";
		} else {

			// filter all non ascii characters
			for (int i = start; i < end; i++) {
				if (source.charAt(i) > 127)
					return "";
			}
		}

		// Null tells the framework to keep the source text exactly as typed.
		return null;
	}
}
