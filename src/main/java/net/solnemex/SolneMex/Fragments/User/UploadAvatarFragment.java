/*
 * Lets the user change their avatar and username. Tapping the avatar checks camera and storage
 * permissions, then opens a one-photo picker. The picked path goes to the uCrop cropper, and the
 * cropped square JPEG is checked and passed to UserNetworkManager for upload. Upload, avatar
 * deletion and username updates finish asynchronously: their results arrive as EventBus events,
 * which the fragment receives only between onStart and onStop and applies on the UI thread. The
 * stored user in PreferencesManager supplies the current avatar URL and username on resume and
 * after each upload or delete.
 */
package net.solnemex.SolneMex.Fragments.User;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.yalantis.ucrop.UCrop;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.utils.Orientation;

import java.io.File;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.User.AvatarWasDeletedEvent;
import net.solnemex.SolneMex.Events.User.FileUploadCompletedEvent;
import net.solnemex.SolneMex.Events.User.UsernameWasUpdatedEvent;
import net.solnemex.SolneMex.Fragments.Social.RequestSocialPermissionsFragment;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.tajchert.waitingdots.DotsTextView;

public class UploadAvatarFragment extends Fragment {
    private ImageView imgAvatar;
    private ProgressBar uploadAvatarProgressBar;
    private ImageView imgRemoveAvatar;
    private LinearLayout usernameLayout;
    private TextView txtUsername;
    private ImageView imgEditIcon;
    private DotsTextView dtWaitingDots;

    /**
     * Local path of the latest cropped file, set in handleCropperResult and reset to empty when
     * Glide fails to load an avatar.
     */
    private String userImagePath = "";
    /**
     * Keeps the text accepted in the dialog so onUsernameWasUpdatedEvent can display it once the
     * update succeeds; each OK press overwrites it, so only the latest choice is shown.
     */
    private String usernameChoice = "";

    public UploadAvatarFragment() {
    }

    /**
     * Takes no arguments; everything the screen shows is read from PreferencesManager in onResume.
     */
    public static UploadAvatarFragment newInstance() {
        return new UploadAvatarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_upload_avatar, container, false);

        // Initialize UI components...
        imgAvatar = view.findViewById(R.id.imgAvatar);
        uploadAvatarProgressBar = view.findViewById(R.id.uploadAvatarProgressBar);
        imgRemoveAvatar = view.findViewById(R.id.imgRemoveAvatar);
        usernameLayout = view.findViewById(R.id.usernameLayout);
        txtUsername = view.findViewById(R.id.txtUsername);
        imgEditIcon = view.findViewById(R.id.imgEditIcon);
        dtWaitingDots = view.findViewById(R.id.dtWaitingDots);

        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check SD card and Camera permissions...
                String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                // All three permissions must be held. If any is missing, the permissions fragment
                // is opened instead of the picker, so the user must tap the avatar again after
                // granting.
                if (!EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)) {
                    // Request the Camera and SD card permissions...
                    MainActivity.mainActivity.loadFragment(new RequestSocialPermissionsFragment(), true, "RequestSocialPermissionsFragment");
                    return;
                }

                // (!) Permissions granted, launch the chooser...
                FilePickerBuilder.getInstance()
                        .setMaxCount(5) // Optional
                        .setActivityTheme(R.style.AppTheme) // Optional
                        .setMaxCount(1) // Optional
                        .withOrientation(Orientation.PORTRAIT_ONLY) // Optional
                        .pickPhoto(MainActivity.mainActivity);
            }
        });

        imgRemoveAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the alert dialog...
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity)
                        .setTitle(getString(R.string.delete_avatar_dialog_title))
                        .setPositiveButton(getString(R.string.delete_avatar_dialog_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The UI does not change here; the outcome arrives later as an
                                // AvatarWasDeletedEvent.
                                new UserNetworkManager().deleteAvatar();
                            }
                        })
                        .setNegativeButton(getString(R.string.delete_avatar_dialog_deny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing...
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);

                builder.show();
            }
        });

        usernameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.update_username_dialog_title));

                // Render the dialog...
                final View renderedView = LayoutInflater.from(getContext()).inflate(R.layout.update_username_dialog, null);
                builder.setView(renderedView);

                // Just detect and filter outrageous usernames...
                final EditText userInput = renderedView.findViewById(R.id.txtUsernameField);
                // Returning an empty string drops the whole inserted range, not just the offending
                // characters, while null keeps the input as typed. For example, pasting "ab c"
                // inserts nothing because of the space. Emoji outside the Basic Multilingual Plane
                // arrive as surrogate chars and are rejected by the type check.
                userInput.setFilters(new InputFilter[]{new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int i = start; i < end; i++) {
                            int type = Character.getType(source.charAt(i));
                            if (Character.isWhitespace(source.charAt(i))) {
                                // Whitespaces not allowed...
                                return "";
                            }
                            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                                // Obvious nope...
                                return "";
                            }
                        }
                        return null;
                    }
                }});

                builder.setPositiveButton(getString(R.string.update_username_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Update the username...
                        usernameChoice = userInput.getText().toString();

                        // Enforce validation on length (3-30 chars)...
                        if (usernameChoice.length() < 3 || usernameChoice.length() > 30) {
                            // Length is counted in UTF-16 chars, and because the filter blocks
                            // surrogates, this equals the number of characters typed. So "ab" (2)
                            // or a 31-character name is rejected here without a network call, and
                            // the dialog closes in either case.
                            Toast.makeText(getContext(),
                                    getString(R.string.username_length_validation_failure), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Show the waiting dots and call the backend method...
                        toggleWaitingDotsVisibility(true);
                        // The waiting dots also disable usernameLayout, so no second edit can
                        // start until onUsernameWasUpdatedEvent restores the row after success or
                        // failure.
                        new UserNetworkManager().updateUsername(usernameChoice);
                    }
                });

                builder.setNegativeButton(getString(R.string.update_username_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Render the alert dialog...
                builder.show();
            }
        });

        return view;
    }

    private void loadAvatarImage(String avatarUrl) {
        // With both caches off, every call fetches again from the URL, so a new image served under
        // an unchanged URL still appears. SIZE_ORIGINAL keeps Glide from downscaling the bitmap to
        // the view's size.
        RequestOptions glideRequestOptions = new RequestOptions()
                .override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        // Glide.with(this) ties the request to the fragment's lifecycle. requestListener hides the
        // progress bar and shows the avatar view again whether the load succeeds or fails.
        Glide.with(this)
                .asBitmap()
                .load(avatarUrl)
                .apply(glideRequestOptions)
                .listener(requestListener)
                .into(imgAvatar);
    }

    private void launchCropperActivity(String assetPath) {
        // Each crop writes to a new random ten-character name in app-private storage, so an
        // earlier crop output is not overwritten by the next one.
        String filename = Support.getRandomString(10) + ".jpg";
        File outFile = new File(getContext().getFilesDir(), filename);
        String outPath = outFile.getAbsolutePath();

        UCrop.Options options = new UCrop.Options();
        options.setCircleDimmedLayer(true);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(70);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.solnemex_red));
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.solnemex_red));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(), R.color.solnemex_red));
        options.setToolbarTitle(getString(R.string.submit_social_cropper_title));

        Uri sourceUri = Uri.fromFile(new File(assetPath));
        Uri destinationUri = Uri.fromFile(new File(outPath));

        // The 1:1 ratio and the 300 by 300 cap give a square result at most 300 pixels per side,
        // saved as JPEG at quality 70. The cropper is started from the activity and reports back
        // under UCrop.REQUEST_CROP, the code onActivityResult checks.
        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(300, 300)
                .withOptions(options)
                .start(getActivity());
    }

    private void handleCropperResult(Uri outputUri) {
        // Toggle the progress bar indicator (also hides the avatar image view)...
        toggleProgressIndicator(true);

        // Check if the avatar is valid or not...
        userImagePath = outputUri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and no pixel memory is allocated. BitmapFactory leaves outWidth
        // and outHeight at -1 when it cannot decode the file, and that case counts as an invalid
        // image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(userImagePath, options);
        if (options.outWidth == -1 || options.outHeight == -1) {
            // Toggle the progress indicator...
            toggleProgressIndicator(false);
            Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
            return;
        }

        // Upload the file...
        File file = new File(userImagePath);
        // The progress bar stays visible until FileUploadCompletedEvent arrives. On success the
        // new avatar is loaded through Glide, and requestListener then hides the spinner.
        new UserNetworkManager().uploadAvatar(file);
    }

    /**
     * Shared by every loadAvatarImage call. Both callbacks return false, so Glide still carries
     * out its own handling of the target after them.
     */
    private RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            // Notify via toast...
            Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
            // Show avatar image view again...
            toggleProgressIndicator(false);
            // Reset image path...
            userImagePath = "";
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            // Show avatar image view again...
            toggleProgressIndicator(false);
            // Show the avatar remove image view...
            imgRemoveAvatar.setVisibility(View.VISIBLE);
            return false;
        }
    };

    private void toggleProgressIndicator(Boolean show) {
        // Spinner and avatar are mutually exclusive: true shows the spinner and hides imgAvatar,
        // false does the reverse.
        uploadAvatarProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        imgAvatar.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void toggleWaitingDotsVisibility(Boolean show) {
        // While waiting, the dots replace the username text and edit icon, and the row stops
        // taking clicks; false restores all four views.
        dtWaitingDots.setVisibility(show ? View.VISIBLE : View.GONE);
        usernameLayout.setEnabled(!show);
        txtUsername.setVisibility(show ? View.GONE : View.VISIBLE);
        imgEditIcon.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle toolbar menu option selections...
        final int itemId = item.getItemId();
        if (itemId == R.id.mnuHomeShortcut) {
            // Clears the fragment back stack. The call still falls through to super, so the item
            // is not reported as consumed here.
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means events posted while the
        // fragment is stopped are not delivered to it. The isRegistered check matters because
        // EventBus throws on a second registration of the same subscriber.
        super.onStart();

        // Registers the fragment with EventBus...
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load the avatar...
        String avatar = PreferencesManager.getInstance().getUser().getAvatar();
        // A null or empty avatar leaves whatever the layout shows instead of asking Glide to load
        // a blank URL. The username check below works the same way.
        if (avatar != null && !avatar.equals("")) {
            loadAvatarImage(avatar);
        }

        String username = PreferencesManager.getInstance().getUser().getUsername();
        if (username != null && !username.equals("")) {
            txtUsername.setText(username);
        }
    }

    @Override
    public void onStop() {
        // Unregisters the fragment with EventBus...
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle the custom photo picker for the camera trigger...
        if (requestCode == 233) {
            // Received response from the photo picker...
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // Launch cropper activity...
                    String assetPath = data.getStringArrayListExtra("SELECTED_PHOTOS").get(0);
                    launchCropperActivity(assetPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Handle the cropper result...
                    final Uri resultUri = UCrop.getOutput(data);
                    handleCropperResult(resultUri);
                } catch (Exception e) {
                    Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    ///////////////////////////////
    ///////////////////////////////
    ///                         ///
    /// EventBus event hooks... ///
    ///                         ///
    ///////////////////////////////
    ///////////////////////////////

    @Subscribe
    public void onFIleUploadCompletedEvent(final FileUploadCompletedEvent event) {
        // With a plain @Subscribe, EventBus delivers on the posting thread, so all view work is
        // moved onto the main thread. A successful event with an empty stored avatar URL still
        // ends in the error toast and restores the avatar view.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getSuccess()) {
                    String avatar = PreferencesManager.getInstance().getUser().getAvatar();
                    if (!avatar.equals("")) {
                        // Load the avatar image...
                        loadAvatarImage(avatar);
                    } else {
                        toggleProgressIndicator(false);
                        Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
                    }
                } else {
                    toggleProgressIndicator(false);
                    Toast.makeText(getContext(), getString(R.string.upload_avatar_error_message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Subscribe
    public void onAvatarWasDeletedEvent(final AvatarWasDeletedEvent event) {
        // After a successful delete, whatever avatar URL the stored user now holds is loaded
        // again, and requestListener updates the view once that load finishes.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Notify the user via toast...
                if (event.getStatus()) {
                    Toast.makeText(getContext(), getString(R.string.delete_avatar_success_message), Toast.LENGTH_LONG).show();

                    // Get the avatar URL...
                    String avatar = PreferencesManager.getInstance().getUser().getAvatar();
                    loadAvatarImage(avatar);
                } else {
                    Toast.makeText(getContext(), getString(R.string.delete_avatar_failure_message), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Subscribe
    public void onUsernameWasUpdatedEvent(final UsernameWasUpdatedEvent event) {
        // Both outcomes clear the waiting dots. Only success copies usernameChoice into the label,
        // so after a failure the previous name stays on screen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check if the username update was successful or not...
                if (event.getStatus()) {
                    txtUsername.setText(usernameChoice);
                    toggleWaitingDotsVisibility(false);
                } else {
                    Toast.makeText(getContext(), getString(R.string.update_username_error_message), Toast.LENGTH_LONG).show();
                    toggleWaitingDotsVisibility(false);
                }
            }
        });
    }

}
