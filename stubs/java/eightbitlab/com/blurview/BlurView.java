// Stand-in for the BlurView library (not on a registry the build uses): a FrameLayout that paints
// a blurred, downscaled copy of the root view's content behind it, under its children.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {

    private static final float SCALE = 1f / 8f;
    /** Set while a root is drawn into a buffer, so no BlurView paints itself into it. */
    private static boolean capturing;

    private final int[] rootLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private final Rect destination = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ViewGroup root;
    private Drawable windowBackground;
    private BlurAlgorithm algorithm;
    private float radius = 16f;
    private Bitmap buffer;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Blurs what root draws; the other settings chain on the returned view. */
    public BlurView setupWith(ViewGroup root) {
        this.root = root;
        invalidate();
        return this;
    }

    /** Painted first, in window coordinates, under the root's content. */
    public BlurView windowBackground(Drawable background) {
        windowBackground = background;
        invalidate();
        return this;
    }

    public BlurView blurAlgorithm(BlurAlgorithm algorithm) {
        this.algorithm = algorithm;
        invalidate();
        return this;
    }

    public BlurView blurRadius(float radius) {
        this.radius = radius;
        invalidate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        if (capturing) {
            return;
        }
        if (root != null && algorithm != null && getWidth() > 0 && getHeight() > 0) {
            drawBlurred(canvas);
        }
        super.draw(canvas);
    }

    private void drawBlurred(Canvas canvas) {
        int width = Math.max(1, (int) (getWidth() * SCALE));
        int height = Math.max(1, (int) (getHeight() * SCALE));
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        buffer.eraseColor(0);
        root.getLocationInWindow(rootLocation);
        getLocationInWindow(ownLocation);
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.scale(SCALE, SCALE);
        bufferCanvas.translate(-ownLocation[0], -ownLocation[1]);
        if (windowBackground != null) {
            windowBackground.draw(bufferCanvas);
        }
        bufferCanvas.translate(rootLocation[0], rootLocation[1]);
        capturing = true;
        try {
            root.draw(bufferCanvas);
        } catch (RuntimeException e) {
            return; // e.g. a hardware bitmap that a software canvas cannot draw: no blur this frame
        } finally {
            capturing = false;
        }
        Bitmap blurred = algorithm.blur(buffer, radius);
        destination.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(blurred, null, destination, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (algorithm != null) {
            algorithm.destroy();
        }
        buffer = null;
    }
}
