// Stand-in for com.flurgle:camerakit (no registry serves it). A camera is a device, which is not here: this plain
// view opens and closes "the camera" for its listener, and a capture hands the listener a JPEG of what it shows.
package com.flurgle.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

public class CameraView extends FrameLayout {

    private CameraListener cameraListener = new CameraListener() {
    };
    private int facing;
    private boolean started;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public void setFacing(int facing) {
        this.facing = facing;
        if (started) {
            stop();
            start();
        }
    }

    public int getFacing() {
        return facing;
    }

    public void start() {
        started = true;
        cameraListener.onCameraOpened();
    }

    public void stop() {
        if (!started) return;
        started = false;
        cameraListener.onCameraClosed();
    }

    public void captureImage() {
        if (!started) return;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        cameraListener.onPictureTaken(jpeg.toByteArray());
    }
}
