/*
 * Shows a live camera preview as a pager tab and saves captured photos to the public DCIM folder.
 * The preview is only set up once both camera and external-storage permissions are held; until
 * then a placeholder view is shown, and tapping it asks for them. The isActive flag is shared by
 * the camera callbacks and both buttons, so that capture and camera switching are ignored while
 * the camera is closed or busy. onResume, onPause and setUserVisibleHint start the camera after a
 * 500 ms delay on a background thread, and stop it when the page is paused or hidden. Interrupting
 * a pending delay thread cancels its start.
 */
package net.solnemex.SolneMex.Fragments.Player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.flurgle.camerakit.CameraListener;
import com.flurgle.camerakit.CameraView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

public class PlayerCameraPageFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * True while the facing passed to setFacing is 0, shown with the front-camera icon; false
     * after switching to facing 1.
     */
    private Boolean isFacing = true;
    /**
     * Gate for both buttons: true only between onCameraOpened and the next close, switch or
     * capture. onPictureTaken sets it true again.
     */
    private Boolean isActive = false;
    /**
     * Static, so every instance reads the names last passed to newInstance. They become part of
     * each saved photo's file name.
     */
    public static String locationName = "SolneMex";
    public static String podcastName = "";
    private Boolean hasCameraPermission = false;
    private Boolean hasStoragePermission = false;
    private RelativeLayout cameraLayout;
    private RelativeLayout permissionMissingLayout;
    private ImageView switchCameraButton;
    private ImageView takePhoto;
    private Boolean hasFrontCamera = false;
    private CameraView cameraView;
    private Thread delayThread0;
    private Thread delayThread1;
    /**
     * Request code 3, passed to EasyPermissions and returned in its callbacks.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 3;

    public PlayerCameraPageFragment() {
        // Required empty public constructor
    }

    /**
     * Writes the two names into the static fields rather than into fragment arguments, so they are
     * not restored with the fragment.
     */
    public static PlayerCameraPageFragment newInstance(String locationName, String podcastName) {
        PlayerCameraPageFragment fragment = new PlayerCameraPageFragment();
        PlayerCameraPageFragment.locationName = locationName;
        PlayerCameraPageFragment.podcastName = podcastName;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_player_camera_page, container, false);

        Support.notifyBugsnag("PlayerCameraPageFragment", "PlayerCameraPageFragment loaded");

        permissionMissingLayout = fragmentView.findViewById(R.id.permissionMissingLayout);
        cameraLayout = fragmentView.findViewById(R.id.cameraLayout);
        cameraView = fragmentView.findViewById(R.id.cameraView);
        switchCameraButton = fragmentView.findViewById(R.id.switchCameraButton);
        takePhoto = fragmentView.findViewById(R.id.takePhoto);

        // Camera is checked first. Without it, the placeholder replaces the camera layout and
        // storage is not checked at all.
        String[] permissions = new String[] { Manifest.permission.CAMERA };
        if (!EasyPermissions.hasPermissions(getActivity(), permissions)) {
            Support.notifyBugsnag("PlayerCameraPageFragment", "user doesn't have camera permission");
            permissionMissingLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.GONE);
            if (iAmVisible()) {
                askPermission();
            }
        } else {
            // Camera is granted but storage is not. The flag is set, yet the layouts keep their
            // inflated visibility and the preview is not set up.
            hasCameraPermission = true;
            String[] permissionsStorage = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!EasyPermissions.hasPermissions(getActivity(), permissionsStorage)) {
                Support.notifyBugsnag("PlayerCameraPageFragment", "user doesn't have storage permission");
                if (iAmVisible()) {
                    askPermission();
                }
            } else {
                hasStoragePermission = true;
                setupCameraView();
            }
        }

        // The placeholder only gets a tap handler when a permission was missing at creation. After
        // a grant, setupCameraView hides it anyway.
        if (!hasCameraPermission || !hasStoragePermission) {
            permissionMissingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Support.notifyBugsnag("User", "tap on view that asks camera permissions");
                    askPermission();
                }
            });
        }

        return fragmentView;
    }

    private Boolean iAmVisible() {
        // The permission dialog is only raised from onCreateView when the fragment is added, not
        // detached or being removed, and visible.
        return isAdded() && !isDetached() && !isRemoving() && isVisible();
    }

    private Boolean hasAllRequiredPermissions() {
        String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        return EasyPermissions.hasPermissions(getActivity(), permissions);
    }

    /**
     * Both permissions are always requested together under one code, even if only one is missing.
     * When both are already held, the preview is set up and started at once.
     */
    private void askPermission() {
        if (!hasAllRequiredPermissions()) {
            String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            EasyPermissions.requestPermissions(getActivity(), getString(R.string.permission_camera), MY_PERMISSIONS_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE, permissions);
        } else {
            setupCameraView();
            cameraView.start();
        }
    }

    /**
     * Both flags are set to true because every caller reaches this point only after both
     * permissions are confirmed. onResume and setUserVisibleHint rely on these flags to decide
     * whether to start the camera.
     */
    private void setupCameraView() {
        permissionMissingLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.VISIBLE);
        hasCameraPermission = true;
        hasStoragePermission = true;

        PackageManager packageManager = getContext().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            hasFrontCamera = true;
        }

        cameraView.setCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                isActive = true;
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                isActive = false;
            }

            @Override
            public void onPictureTaken(byte[] jpeg) {
                Support.notifyBugsnag("PlayerCameraPageFragment", "onPictureTaken()");
                super.onPictureTaken(jpeg);
                try {
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/";
                    String filename = locationName + " - " + podcastName + " " + Support.getCurrentDateTimeAsString() + ".jpg";

                    File file = new File(path + filename);

                    // An existing file with the same name is removed so the new JPEG replaces it
                    // rather than being appended to.
                    if (file.exists()) {
                        file.delete();
                    }

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()));
                    try {
                        bos.write(jpeg);
                        bos.flush();
                    } finally {
                        bos.close();
                    }

                    // Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index
                    // the new file so galleries can list it.
                    getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                    Toast.makeText(getContext(), getString(R.string.photo_saved), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Support.notifyBugsnag("PlayerCameraPageFragment", "onPictureTaken() - exception thrown");
                    Toast.makeText(getContext(), getString(R.string.photo_error), Toast.LENGTH_LONG).show();
                }

                // Runs after both success and failure, so the shutter button always returns and
                // capture is enabled again.
                isActive = true;
                takePhoto.setVisibility(View.VISIBLE);
            }
        });

        // The switch button only gets a handler on devices that report a front camera.
        if (hasFrontCamera) {
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isActive) {
                        return;
                    }

                    // isActive is cleared before setFacing so that taps are ignored until
                    // onCameraOpened reports the reopened camera.
                    if (isFacing) {
                        isActive = false;
                        cameraView.setFacing(1);
                        isFacing = false;
                        switchCameraButton.setBackgroundResource(R.drawable.sh_switch_camera_rear);
                    } else {
                        isActive = false;
                        cameraView.setFacing(0);
                        isFacing = true;
                        switchCameraButton.setBackgroundResource(R.drawable.sh_switch_camera_front);
                    }
                }
            });
        }

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isActive) {
                    return;
                }

                // Disables and hides the shutter before captureImage so a second tap cannot start
                // another capture. onPictureTaken restores both.
                isActive = false;
                takePhoto.setVisibility(View.GONE);
                cameraView.captureImage();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant callback may cover only one of the two permissions, so the preview is set up
        // only when both are held. This path does not start the camera.
        if (hasAllRequiredPermissions()) {
            setupCameraView();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each denied permission is stored as false in preferences. Nothing else changes, so the
        // placeholder stays visible.
        for (String permission : perms) {
            if (permission.equals(Manifest.permission.CAMERA)) {
                Support.notifyBugsnag("User", "denied CAMERA permission");
                PreferencesManager.getInstance().setCameraPermission(false);
            }

            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Support.notifyBugsnag("User", "denied WRITE_EXTERNAL_STORAGE permission");
                PreferencesManager.getInstance().setWriteExternalFileStorage(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page the pager marks as user-visible starts the camera. Hidden pages that are
        // resumed alongside it cancel pending starts and stop instead.
        if (hasCameraPermission && hasStoragePermission) {
            if (getUserVisibleHint()) {
                delayThread0 = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // If onPause or a hide interrupts the thread during this sleep,
                            // InterruptedException skips start(), so a page that left view does
                            // not open the camera.
                            Thread.sleep(500L);
                            if (hasCameraPermission) {
                                cameraView.start();
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                delayThread0.start();
            } else {
                if (delayThread0 != null && delayThread0.isAlive()) {
                    delayThread0.interrupt();
                }
                if (delayThread1 != null && delayThread1.isAlive()) {
                    delayThread1.interrupt();
                }
                cameraView.stop();
            }
        }
    }

    @Override
    public void onPause() {
        // Without both permissions the preview was never set up, so there is nothing to stop.
        if (hasCameraPermission && hasStoragePermission) {
            if (delayThread0 != null && delayThread0.isAlive()) {
                delayThread0.interrupt();
            }
            if (delayThread1 != null && delayThread1.isAlive()) {
                delayThread1.interrupt();
            }
            cameraView.stop();
        }

        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager may call this before onCreateView, while cameraView is still null, so nothing
        // is done then.
        super.setUserVisibleHint(isVisibleToUser);

        if (cameraView != null) {
            if (!isVisibleToUser) {
                if (delayThread0 != null && delayThread0.isAlive()) {
                    delayThread0.interrupt();
                }
                if (delayThread1 != null && delayThread1.isAlive()) {
                    delayThread1.interrupt();
                }
                cameraView.stop();
            }

            // A start is scheduled only when onResume's delayThread0 is not still pending;
            // otherwise that thread already covers it.
            if (isVisibleToUser && hasCameraPermission && hasStoragePermission) {
                if (delayThread0 != null) {
                    if (!delayThread0.isAlive()) {
                        new Thread(new Runnable() {
                            public void run() {
                                // The thread stores itself in delayThread1 so that onPause,
                                // onResume and a later hide can interrupt it. The field is
                                // assigned only once the thread has started running.
                                delayThread1 = Thread.currentThread();
                                try {
                                    Thread.sleep(500L);
                                    if (hasCameraPermission) {
                                        cameraView.start();
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                    }
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            delayThread1 = Thread.currentThread();
                            try {
                                Thread.sleep(500L);
                                if (hasCameraPermission) {
                                    cameraView.start();
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

}
