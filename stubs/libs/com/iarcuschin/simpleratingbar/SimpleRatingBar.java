// Stand-in for com.iarcuschin:simpleratingbar (no registry serves it): a star rating bar, on the platform's RatingBar.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.util.AttributeSet;

public class SimpleRatingBar extends android.widget.RatingBar {

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(1f);
    }
}
