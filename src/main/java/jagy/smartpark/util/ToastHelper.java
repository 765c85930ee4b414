/*
 * Wraps an Android Toast and remembers the most recently displayed wrapper in a static field.
 * show() cancels that earlier toast before showing this one, so rapid messages replace one another
 * instead of queuing.
 */
package jagy.smartpark.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static volatile ToastHelper lastShown = null;
    private Toast toast;

    private ToastHelper(Toast toast) {
        // Ensure Toast isn't null.
        if (toast == null) {
            throw new NullPointerException("ToastHelper(Toast) requires a non-null parameter.");
        } else {
            this.toast = toast;
        }
    }

    @SuppressLint({"ShowToast"})
    public static ToastHelper makeText(Context context, CharSequence text, int duration) {
        return new ToastHelper(Toast.makeText(context, text, duration));
    }

    public void cancel() {
        toast.cancel();
    }

    public void show() {
        display(true);
    }

    public void display(boolean cancel) {
        // With cancel false, the previous toast stays visible, yet this one still becomes
        // lastShown.
        if(cancel && lastShown != null) {
            lastShown.cancel();
        }

        lastShown = this;
        toast.show();
    }

}
