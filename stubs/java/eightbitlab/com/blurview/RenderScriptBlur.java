// Stand-in for the BlurView library (not on a registry the build uses): a Gaussian blur with the
// platform RenderScript intrinsic, created lazily on the first blur.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

@SuppressWarnings("deprecation")
public class RenderScriptBlur implements BlurAlgorithm {

    private static final float MAX_RADIUS = 25f;

    private final Context context;
    private final boolean blurInPlace;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur script;

    /** With blurInPlace the input bitmap is overwritten, else a new bitmap is returned. */
    public RenderScriptBlur(Context context, boolean blurInPlace) {
        this.context = context.getApplicationContext();
        this.blurInPlace = blurInPlace;
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float radius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return bitmap; // the blur intrinsic needs API 17: shown unblurred
        }
        if (renderScript == null) {
            renderScript = RenderScript.create(context);
            script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        }
        Bitmap out = blurInPlace ? bitmap
                : Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation in = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation result = Allocation.createTyped(renderScript, in.getType());
        script.setRadius(Math.max(0.1f, Math.min(MAX_RADIUS, radius)));
        script.setInput(in);
        script.forEach(result);
        result.copyTo(out);
        in.destroy();
        result.destroy();
        return out;
    }

    @Override
    public void destroy() {
        if (renderScript != null) {
            script.destroy();
            renderScript.destroy();
            script = null;
            renderScript = null;
        }
    }
}
