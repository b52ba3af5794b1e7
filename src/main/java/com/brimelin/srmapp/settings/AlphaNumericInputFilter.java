/*
 * Input filter that keeps only letters, digits, spaces and hyphens from newly entered text.
 */
package com.brimelin.srmapp.settings;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphaNumericInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < end; i++) {
			char currentChar = source.charAt(i);
			if (Character.isLetterOrDigit(currentChar) || currentChar == ' ' || currentChar == '-') {
				builder.append(currentChar);
			}
		}

		// Returning null accepts the input unchanged; otherwise the stripped text replaces it, so
		// "a_b" becomes "ab".
		if (builder.length() == (end - start)) {
			return null;
		} else {
			return builder.toString();
		}
	}

}
