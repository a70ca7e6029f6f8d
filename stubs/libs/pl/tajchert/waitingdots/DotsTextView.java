// Stand-in for pl.tajchert:waitingdots (its served build keeps the class under another package): three dots that
// fill in turn while the view is shown.
package pl.tajchert.waitingdots;

import android.content.Context;
import android.util.AttributeSet;

public class DotsTextView extends android.widget.TextView {

    private int dots;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            dots = (dots + 1) % 4;
            setText(new String(new char[dots]).replace('\0', '.'));
            postDelayed(this, 300);
        }
    };

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
