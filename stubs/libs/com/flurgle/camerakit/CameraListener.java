// Stand-in for com.flurgle:camerakit (no registry serves it): told when the camera opens, closes and takes a picture.
package com.flurgle.camerakit;

public abstract class CameraListener {
    public void onCameraOpened() {
    }

    public void onCameraClosed() {
    }

    public void onPictureTaken(byte[] jpeg) {
    }
}
