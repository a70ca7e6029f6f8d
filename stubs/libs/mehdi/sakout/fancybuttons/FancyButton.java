// Stand-in for com.github.medyo:fancybuttons (no registry serves it): a plain button.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

public class FancyButton extends android.widget.Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
