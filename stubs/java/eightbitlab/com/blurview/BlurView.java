// Stand-in for the BlurView library (no registry serves it): a plain frame that lays out its
// child; the set-up calls return it and blur nothing.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        return this;
    }

    public BlurView windowBackground(Drawable background) {
        return this;
    }

    public BlurView blurAlgorithm(BlurAlgorithm algorithm) {
        return this;
    }

    public BlurView blurRadius(float radius) {
        return this;
    }
}
