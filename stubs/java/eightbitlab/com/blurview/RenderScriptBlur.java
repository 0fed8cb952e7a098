// Stand-in for the BlurView library (no registry serves it): a renderer, so it only stands for one.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context, boolean canModifyBitmap) {
    }
}
