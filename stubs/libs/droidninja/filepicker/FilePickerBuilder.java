// Stand-in for com.droidninja:filepicker (no registry serves it): opens FilePickerActivity, which answers the
// caller's onActivityResult with request code 233 and the picked files' paths in the "SELECTED_PHOTOS" extra.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import droidninja.filepicker.utils.Orientation;

public class FilePickerBuilder {

    public static final int REQUEST_CODE_PHOTO = 233;

    private int maxCount = 9;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        return this;
    }

    public FilePickerBuilder withOrientation(Orientation orientation) {
        return this;
    }

    public FilePickerBuilder enableCameraSupport(boolean enabled) {
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(new Intent(activity, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount), REQUEST_CODE_PHOTO);
    }
}
