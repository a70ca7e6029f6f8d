// Stand-in for com.mlsdev.rximagepicker (no registry serves it): asks the system camera (into a cache file) or
// gallery for one image and hands its Uri to the waiting RxImagePicker observable.
package com.mlsdev.rximagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class HiddenActivity extends Activity {

    static final String EXTRA_SOURCE = "source";

    private Uri cameraOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Sources.CAMERA.name().equals(getIntent().getStringExtra(EXTRA_SOURCE))) {
            cameraOutput = Uri.fromFile(new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg"));
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput), 1);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RxImagePicker.pending != null && resultCode == RESULT_OK) {
            Uri uri = requestCode == 1 ? cameraOutput : data != null ? data.getData() : null;
            if (uri != null) RxImagePicker.pending.onNext(uri);
            RxImagePicker.pending.onComplete();
        }
        finish();
    }
}
