/*
 * Rotates a view about its vertical centre line from flat to edge-on and back, taking 300 ms each
 * way; the single REVERSE repeat plays the return half.
 */
package util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

// Turns a view edge-on around its vertical axis and back (the repeat is the midpoint, where the logo is swapped).
public class FlipAnimation extends Animation {
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public FlipAnimation() {
        setDuration(300);
        setRepeatCount(1);
        setRepeatMode(Animation.REVERSE);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        camera.save();
        // interpolatedTime runs from 0 to 1 and then from 1 to 0 on the repeat, so the angle goes
        // from 0 to 90 degrees and back; at 90 the view is edge-on.
        camera.rotateY(90 * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // The camera rotates about the origin, so translating by the centre before and after moves
        // the pivot to the view's centre, which initialize sets.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
