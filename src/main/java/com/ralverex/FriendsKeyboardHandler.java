package com.ralverex;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input rules for the game's text field.
 */
public class FriendsKeyboardHandler {

    /** Drops every typed character that is not a letter or a digit. */
    private static final InputFilter LETTERS_OR_DIGITS = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                // A char is tested alone, so surrogate pairs such as emoji are always dropped.
                if (Character.isLetterOrDigit(source.charAt(i))) {
                    kept.append(source.charAt(i));
                }
            }
            // null keeps the input as typed
            return kept.length() == end - start ? null : kept;
        }
    };

    /** A length limit, after the letters-or-digits rule when asked for (so dropped characters don't count). */
    public static InputFilter[] GetTextFieldInputFilters(int maxLength, boolean isOnlyLettersAndDigits) {
        InputFilter length = new InputFilter.LengthFilter(maxLength);
        if (isOnlyLettersAndDigits) {
            // Filters run in array order. Pasting "a-b-c" with maxLength 3 gives "abc", not "a-b".
            return new InputFilter[] { LETTERS_OR_DIGITS, length };
        }
        return new InputFilter[] { length };
    }
}
