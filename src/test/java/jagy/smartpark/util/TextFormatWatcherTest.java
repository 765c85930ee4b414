/*
 * Each case runs the watcher's afterTextChanged once on a SpannableStringBuilder holding the typed
 * text, then reads back what the watcher left there. Modes 0, 1 and 2 are phone, card and expiry.
 */
package jagy.smartpark.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The three ways TextFormatWatcher groups what is typed.
 */
@RunWith(RobolectricTestRunner.class)
public class TextFormatWatcherTest {

    static String typed(int mode, String text) {
        SpannableStringBuilder field = new SpannableStringBuilder(text);
        new TextFormatWatcher(mode).afterTextChanged(field);
        return field.toString();
    }

    @Test
    public void phoneCardAndExpiryAreGrouped() {
        assertEquals("090 1234 5678", typed(0, "09012345678"));
        assertEquals("4242 4242 4242 4242", typed(1, "4242424242424242"));
        assertEquals("12/28", typed(2, "1228"));
    }

    @Test
    public void partialEntriesGetNoTrailingSeparatorAndExtraDigitsAreCut() {
        assertEquals("090 1", typed(0, "0901"));
        // Deleting the digit after a separator leaves no separator behind.
        assertEquals("090", typed(0, "090 "));
        // Non-digits are dropped before grouping: "4242-42x" keeps 424242, which groups as "4242
        // 42".
        assertEquals("4242 42", typed(1, "4242-42x"));
        // Extra digits are cut: 12289 keeps its first four, 1228, shown as "12/28".
        assertEquals("12/28", typed(2, "12/289"));
        assertEquals("090 1234 5678", typed(0, "090123456789"));
    }
}
