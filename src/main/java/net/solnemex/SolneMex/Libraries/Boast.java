package net.solnemex.SolneMex.Libraries;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast that replaces the one still showing instead of queueing behind it.
 */
public class Boast {

    private static Boast current;

    private final Toast toast;

    private Boast(Toast toast) {
        this.toast = toast;
    }

    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public void show() {
        if (current != null) {
            current.toast.cancel();
        }
        current = this;
        toast.show();
    }
}
