// Stand-in for the BlurView library (not on a registry the build uses): how a BlurView blurs.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {

    /** Returns the blurred image: the given bitmap itself or a new one. */
    Bitmap blur(Bitmap bitmap, float radius);

    /** Frees what the algorithm holds; it may be used again afterwards. */
    void destroy();
}
