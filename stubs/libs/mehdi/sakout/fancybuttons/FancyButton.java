// Stand-in for com.github.medyo:fancybuttons (no registry serves it): a plain button whose text comes from fb_text.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

public class FancyButton extends android.widget.Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        String auto = "http://schemas.android.com/apk/res-auto";
        int id = attrs == null ? 0 : attrs.getAttributeResourceValue(auto, "fb_text", 0);
        if (id != 0) setText(id);
        else if (attrs != null && attrs.getAttributeValue(auto, "fb_text") != null) setText(attrs.getAttributeValue(auto, "fb_text"));
    }
}
