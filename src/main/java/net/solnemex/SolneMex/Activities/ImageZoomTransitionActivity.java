/*
 * Makes a plain black ImageView the whole content, loads the intent's image URL into it with
 * Glide, and drives zoom and pan by hand through one shared Matrix. The ScaleGestureDetector and
 * the touch listener both write that matrix. A pinch multiplies the tracked scale and posts a
 * scale around the pinch focus. A one-finger move posts a translation, but only when zoomed in.
 * The view starts in FIT_CENTER and switches to MATRIX mode the first time either gesture changes
 * it. A quick tap while unzoomed finishes the activity.
 */
package net.solnemex.SolneMex.Activities;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Shows the image of the "imageURL" extra full screen: pinch to zoom (1x to 5x), drag to move,
 * tap to close.
 */
public class ImageZoomTransitionActivity extends AppCompatActivity {

    private static final float MAX_SCALE = 5f;

    private ImageView imageView;
    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the fitted image, where 1 means unzoomed. onScale keeps it between 1 and
     * MAX_SCALE.
     */
    private float scale = 1f;
    /**
     * Last finger position, used to turn each move event into a delta.
     */
    private float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);

        Glide.with(this).load(getIntent().getStringExtra("imageURL")).into(new CustomViewTarget<ImageView, Drawable>(imageView) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                imageView.setImageDrawable(resource);
            }

            // A failed load leaves the empty black view, and a tap still closes it.
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
            }

            @Override
            protected void onResourceCleared(@Nullable Drawable placeholder) {
                // Shows the placeholder when Glide clears the request, so the view stops holding
                // the drawable that was released.
                imageView.setImageDrawable(placeholder);
            }
        });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so the running total stays within 1 to MAX_SCALE. Example: at
                // scale 4 with a gesture factor of 1.5, the upper bound is 5 / 4 = 1.25, so the
                // factor becomes 1.25 and scale reaches 5. At scale 1 with a factor of 0.8, the
                // lower bound 1 / 1 = 1 wins, so the image cannot shrink below its fitted size.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Must run before postScale, so the first step builds on the fitted matrix rather
                // than on the matrix field's initial identity.
                useMatrix();
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event reaches the scale detector first so it can follow pinches. The
                // switch below still handles the same events.
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // No panning during a pinch or at 1x. lastX and lastY are still updated,
                        // so the next drag starts from where the finger is now.
                        if (!scaleDetector.isInProgress() && scale > 1f) {
                            useMatrix();
                            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                            imageView.setImageMatrix(matrix);
                        }
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap here means an up within 200 ms of its down. It closes the screen
                        // only at scale exactly 1, so taps while zoomed do nothing.
                        if (scale == 1f && event.getEventTime() - event.getDownTime() < 200) {
                            finish();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The first zoom starts from the fitted image.
     */
    private void useMatrix() {
        // Later calls find MATRIX mode already set and keep the matrix built up so far.
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }
}
