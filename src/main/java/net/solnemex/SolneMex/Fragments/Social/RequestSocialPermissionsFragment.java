/*
 * Shows two tappable rows that request the camera and external storage write permissions through
 * EasyPermissions. A tick appears beside each permission already held when the view is built.
 * System results come in through onRequestPermissionsResult and are passed to EasyPermissions,
 * which calls onPermissionsGranted or onPermissionsDenied. Each grant shows its tick and checks
 * whether camera, write and read storage are now all held; if they are, the screen goes back after
 * 500 ms.
 */
package net.solnemex.SolneMex.Fragments.Social;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.R;

public class RequestSocialPermissionsFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * The request codes tell the two requests apart for EasyPermissions; onPermissionsGranted
     * ignores the code and goes by permission name.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    final String[] cameraPermission = {Manifest.permission.CAMERA};
    final String[] storagePermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ImageView imgCameraPermissionTick;
    private ImageView imgStoragePermissionTick;

    /**
     * Makes sure the automatic back press is scheduled at most once per fragment instance.
     */
    private Boolean alreadyPerformedBackPressed = false;

    public static RequestSocialPermissionsFragment newInstance() {
        return new RequestSocialPermissionsFragment();
    }

    public RequestSocialPermissionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_request_social_permissions, container, false);

        RelativeLayout cameraPermissionLayout = view.findViewById(R.id.cameraPermissionLayout);
        RelativeLayout storagePermissionLayout = view.findViewById(R.id.storagePermissionLayout);

        imgCameraPermissionTick = view.findViewById(R.id.imgCameraPermissionTick);
        imgStoragePermissionTick = view.findViewById(R.id.imgStoragePermissionTick);

        cameraPermissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyPermissions.requestPermissions(RequestSocialPermissionsFragment.this, MainActivity.mainActivity.getString(R.string.permission_camera), MY_PERMISSIONS_REQUEST_CAMERA, cameraPermission);
            }
        });

        storagePermissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyPermissions.requestPermissions(RequestSocialPermissionsFragment.this, MainActivity.mainActivity.getString(R.string.permission_camera), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storagePermission);
            }
        });

        // Ticks are only ever made visible here, so the layout's default visibility is what shows
        // for a permission not yet granted.
        if(EasyPermissions.hasPermissions(MainActivity.mainActivity, cameraPermission)){
            imgCameraPermissionTick.setVisibility(View.VISIBLE);
        }

        if(EasyPermissions.hasPermissions(MainActivity.mainActivity, storagePermission)){
            imgStoragePermissionTick.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void checkIfAllPermissionAreGranted(){
        // READ_EXTERNAL_STORAGE is checked but neither row requests it, so the screen closes on
        // its own only once that permission is held as well.
        String perms[] = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if(EasyPermissions.hasPermissions(MainActivity.mainActivity, perms)){
            try {
                // The check can run more than once, for example once per granted name in the loop
                // in onPermissionsGranted; the flag lets only the first run schedule a back press.
                if(alreadyPerformedBackPressed) {
                    return;
                }
                alreadyPerformedBackPressed = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.mainActivity.onBackPressed();
                    }
                }, 500);
            }catch(Exception exc){
                // If the try block throws, a back press is still scheduled after the same 500 ms
                // delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.mainActivity.onBackPressed();
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions sorts the results and calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Each granted name is handled on its own, so a single callback may update both ticks and
        // run the completion check twice.
        for(String perm : perms){
            if(perm.equals(Manifest.permission.CAMERA)){
                imgCameraPermissionTick.setVisibility(View.VISIBLE);
                checkIfAllPermissionAreGranted();
            }

            if(perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                imgStoragePermissionTick.setVisibility(View.VISIBLE);
                checkIfAllPermissionAreGranted();
            }
        }
    }

    /**
     * A denial changes nothing; the row can be tapped again to ask once more.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
