/*
 * A TextWatcher that rewrites its field after each change. It keeps only the digits, cuts them
 * into the mode's group sizes and joins the groups with the mode's separator. Writing back into
 * the Editable fires afterTextChanged again, and the formatting flag makes that nested call return
 * at once.
 */
package jagy.smartpark.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the typed digits grouped as they are typed: mode 0 a phone number ("090 1234 5678"), 1 a
 * card number ("4242 4242 4242 4242"), 2 a card expiry ("MM/YY"). Other characters are dropped,
 * and digits past the last group are cut off.
 */
public class TextFormatWatcher implements TextWatcher {

    /**
     * Both arrays are indexed by mode, so a mode outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException on the first edit.
     */
    private static final int[][] GROUPS = {{3, 4, 4}, {4, 4, 4, 4}, {2, 2}};
    private static final String[] SEPARATORS = {" ", " ", "/"};

    private final int mode;
    /**
     * Set only while this class is replacing the text, so that the change it makes itself is not
     * formatted again.
     */
    private boolean formatting = false;

    public TextFormatWatcher(int mode) {
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        // For example, in mode 0 the input "0901234567 8" gives the digits 09012345678. Groups of
        // 3, 4 and 4 give "090 1234 5678". A twelfth digit would start at index 11, past the last
        // group, and is dropped.
        String digits = s.toString().replaceAll("[^0-9]", "");
        StringBuilder formatted = new StringBuilder();
        int index = 0;
        for (int group : GROUPS[mode]) {
            if (index >= digits.length()) {
                break;
            }
            // A separator goes in only before a group that has digits, so deleting works.
            if (index > 0) {
                formatted.append(SEPARATORS[mode]);
            }
            // Math.min keeps the last group short while it is still being typed: "09012" becomes
            // "090 12".
            formatted.append(digits, index, Math.min(digits.length(), index + group));
            index += group;
        }
        // The text is replaced only when formatting changed it, so text that is already formatted
        // is left untouched.
        if (!formatted.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }
}
