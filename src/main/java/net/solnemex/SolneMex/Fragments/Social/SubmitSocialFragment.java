/*
 * Lets the user take a photo or pick one from the gallery, crop it, preview it and pass it on to
 * the details screen. Both sources first need the camera and storage permissions; without them the
 * permission screen is opened instead. A gallery pick returns under request code 233 and goes to
 * UCrop; a camera shot goes straight to UCrop. The crop result arrives under UCrop.REQUEST_CROP
 * and is handled in handleCropperResult. imagePath is the state shared across these steps: it
 * holds the cropped file once the preview is ready, and share refuses to continue while it is
 * empty.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.utils.Orientation;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.Utils.Application.Support;

public class SubmitSocialFragment extends Fragment {
    //Controls
    private LinearLayout pickFromGalleryLayout, pickFromCameraLayout;
    private RelativeLayout imageSection;
    private TextView txtHint;
    private ImageView socialImage;
    private Button btnShare;

    private FragmentActivity fragmentActivity;
    /**
     * Path of the cropped JPEG. It is set in handleCropperResult and reset to "" when the preview
     * fails to load.
     */
    String imagePath = "";
    /**
     * true only for camera shots, whose source image is removed after cropping; gallery picks are
     * kept.
     */
    private Boolean shouldDeleteFileAfterwards = false;
    /**
     * Source of the current camera shot, kept until handleCropperResult deletes its media entry.
     */
    private Uri cameraFileUri = null;

    public static SubmitSocialFragment newInstance() {
        return new SubmitSocialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_social, container, false);

        //Initialize the controls
        imageSection = rootView.findViewById(R.id.imageSection);
        txtHint = rootView.findViewById(R.id.txtHint);
        socialImage = rootView.findViewById(R.id.socialImage);
        btnShare = rootView.findViewById(R.id.btnShare);
        pickFromGalleryLayout = rootView.findViewById(R.id.pickFromGalleryLayout);
        pickFromCameraLayout = rootView.findViewById(R.id.pickFromCameraLayout);
        // Cached here for the cropper, which needs the activity for its files directory, strings,
        // colours and start call.
        fragmentActivity = getActivity();

        pickFromGalleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both pickers require all three permissions checked in hasPermission.
                if(!hasPermission()){
                    askPermission();
                }else {
                    shouldDeleteFileAfterwards = false;
                    // Picks at most one photo; onActivityResult uses only the first returned path.
                    FilePickerBuilder.getInstance().setActivityTheme(R.style.AppTheme)
                            .setMaxCount(1)
                            .withOrientation(Orientation.PORTRAIT_ONLY)
                            .enableCameraSupport(false)
                            .pickPhoto(MainActivity.mainActivity);
                }
            }
        });

        pickFromCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!hasPermission()){
                    askPermission();
                }else {
                    RxImagePicker.with(getActivity()).requestImage(Sources.CAMERA).subscribe(new Consumer<Uri>() {
                        @Override
                        public void accept(Uri uri) throws Exception {
                            //Launch the cropper
                            shouldDeleteFileAfterwards = true;
                            cameraFileUri = uri;
                            _launchCropperActivity(uri);
                        }
                    });
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty means no preview has loaded yet, or the last one failed.
                if(!imagePath.equals("")) {
                    //Change the fragment to image details
                    MainActivity.mainActivity.loadFragment(SubmitSocialDetailsFragment.newInstance(imagePath, 1), true, "SubmitSocialDetailsFragment");
                }else{
                    displayErrorMessage();
                }
            }
        });

        return rootView;
    }

    private Boolean hasPermission(){
        // Passes only when all three permissions are granted.
        String [] perms = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        return EasyPermissions.hasPermissions(MainActivity.mainActivity, perms);
    }

    private void askPermission(){
        MainActivity.mainActivity.loadFragment(new RequestSocialPermissionsFragment(), true, "RequestSocialPermissionsFragment");
    }

    /**
     * Turns a picker path into a file URI for the cropper.
     */
    private void launchCropperActivity(String filePath){
        _launchCropperActivity(Uri.fromFile(new File(filePath)));
    }

    private void launchCropperActivity(Uri src){
        _launchCropperActivity(src);
    }

    private void _launchCropperActivity(Uri src){
        // A new random ten-character name in the app's private files directory, so each crop
        // writes a separate file.
        String destinationFilename = Support.getRandomString(10) + ".jpg";
        String destination = new File(fragmentActivity.getFilesDir(), destinationFilename).getAbsolutePath();
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // Output is JPEG at quality 70.
        options.setCompressionQuality(70);
        //Set-up the selectable ratios
        options.setAspectRatioOptions(1,
                new AspectRatio(fragmentActivity.getString(R.string.submit_social_ratio_horizontal), 1.91F, 1F),
                new AspectRatio(fragmentActivity.getString(R.string.submit_social_ratio_square), 1F, 1F),
                new AspectRatio(fragmentActivity.getString(R.string.submit_social_ratio_vertical), 4F, 5F));

        //Theme
        options.setToolbarColor(ContextCompat.getColor(fragmentActivity, R.color.solnemex_red));
        options.setStatusBarColor(ContextCompat.getColor(fragmentActivity, R.color.solnemex_red));
        options.setActiveWidgetColor(ContextCompat.getColor(fragmentActivity, R.color.solnemex_red));
        options.setToolbarTitle(fragmentActivity.getString(R.string.submit_social_cropper_title));

        // The result is scaled down to fit within 1080 x 1350. That box is 4:5 (1080 / 1350 =
        // 0.8), so a vertical crop can use it fully, while a 1.91:1 crop is limited by the width
        // to about 1080 x 565.
        UCrop.of(src, Uri.fromFile(new File(destination)))
                .withMaxResultSize(1080, 1350)
                .withOptions(options)
                .start(fragmentActivity);
    }

    private void handleCropperResult(Uri _result){
        //Delete the temporary file
        if(shouldDeleteFileAfterwards){
            if(cameraFileUri != null){
                try {
                    // Deletes the media entry whose file path equals the camera shot's path. Any
                    // failure is ignored and the image stays.
                    getActivity().getContentResolver().
                            delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + " = ?",
                            new String[] { Support.getRealPathFromURI(cameraFileUri) });
                }catch (Exception e){
                    //Ignore the error
                }
            }
            // Both are reset whether or not the delete ran, so a later gallery crop deletes
            // nothing.
            cameraFileUri = null;
            shouldDeleteFileAfterwards = false;
        }

        //Toggle the visibility
        toggleProgressIndicator(true);

        // The cropper's output is a file URI, so its path is the cropped file on disk.
        imagePath = _result.getPath();

        //Make sure this is actually an image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header. outWidth and outHeight stay -1 when the file cannot be decoded,
        // which sends the flow to the error branch.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            // Loads at full size and bypasses both caches, so the preview shows the exact cropped
            // file.
            RequestOptions requestOptions = new RequestOptions()
                    .override(Target.SIZE_ORIGINAL)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            Glide.with(this)
                    .asBitmap()
                    .load(_result)
                    .apply(requestOptions)
                    .listener(requestListener).into(socialImage);
        }else{
            toggleProgressIndicator(false);
            displayErrorMessage();
        }

    }
    /**
     * Failure shows the error and clears imagePath, so share refuses to continue. Success only
     * reveals the share button, since toggleProgressIndicator(true) has already shown the image
     * section.
     */
    private RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean b) {
            displayErrorMessage();
            imagePath = "";

            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean b) {
            //Display the share button
            btnShare.setVisibility(View.VISIBLE);
            return false;
        }
    };

    /**
     * true shows the image section and hides the hint, share button and both pickers. false
     * restores the hint and pickers but leaves the share button as it was.
     */
    private void toggleProgressIndicator(Boolean _showProgressIndicator){
        if(_showProgressIndicator){
            imageSection.setVisibility(View.VISIBLE);
            txtHint.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            pickFromCameraLayout.setVisibility(View.GONE);
            pickFromGalleryLayout.setVisibility(View.GONE);
        }else{
            imageSection.setVisibility(View.GONE);
            txtHint.setVisibility(View.VISIBLE);
            pickFromCameraLayout.setVisibility(View.VISIBLE);
            pickFromGalleryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the pickers back with an error hint and hides share. imagePath is not cleared here.
     */
    private void displayErrorMessage(){
        txtHint.setText(R.string.submit_social_error);
        btnShare.setVisibility(View.GONE);
        toggleProgressIndicator(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item)
    {
        int item_id = menu_item.getItemId();
        if(item_id == R.id.mnuHomeShortcut){
            MainActivity.mainActivity.clearFragmentsStack();
        }
        return super.onOptionsItemSelected(menu_item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Photo picker result
        if(requestCode == 233){
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    List<String> photoPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    // A missing or empty list throws here and ends in the error message.
                    launchCropperActivity(photoPaths.get(0));
                }catch(Exception e){
                    e.printStackTrace();
                    displayErrorMessage();
                }
            }
        }else if(requestCode == UCrop.REQUEST_CROP) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    final Uri resultUri = UCrop.getOutput(data);
                    // getOutput or a failing step in handleCropperResult lands in the catch and
                    // shows the error.
                    handleCropperResult(resultUri);
                }catch (Exception e){
                    displayErrorMessage();
                    e.printStackTrace();
                }
            }else if(resultCode == UCrop.RESULT_ERROR){
                // A cancelled crop falls through both branches and leaves the screen as it was.
                displayErrorMessage();
            }
        }
    }

}
