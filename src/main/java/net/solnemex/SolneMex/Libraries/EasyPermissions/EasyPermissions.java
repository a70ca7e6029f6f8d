/*
 * A permission check compares each permission with PackageManager's granted state. A request first
 * asks ActivityCompat whether any permission needs a rationale. If one does, an AlertDialog shows
 * it: OK sends the system request, and Cancel feeds an all-denied result straight into
 * onRequestPermissionsResult. The host has to forward its own onRequestPermissionsResult to the
 * static method of the same name. That method splits the permissions into granted and denied lists
 * and reports them to each receiver that implements PermissionCallbacks.
 */
package net.solnemex.SolneMex.Libraries.EasyPermissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks them, asks for them (after a rationale when Android says one is due)
 * and hands the answer to the callbacks of the host.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Stops at the first permission that is not granted. An empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param host the Activity or androidx Fragment that gets onRequestPermissionsResult
     */
    public static void requestPermissions(final Object host, String rationale, final int requestCode, final String... perms) {
        // A Fragment host lends its activity for the rationale check and the dialog. Any other
        // host is cast to Activity, so a host of another type throws ClassCastException.
        final Activity activity = host instanceof Fragment ? ((Fragment) host).getActivity() : (Activity) host;
        boolean showRationale = false;
        for (String perm : perms) {
            // One permission that needs a rationale is enough to show the dialog for the whole
            // request.
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (!showRationale) {
            request(host, activity, requestCode, perms);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog only delays the system request. OK sends exactly the request
                        // the no-rationale path sends.
                        request(host, activity, requestCode, perms);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel builds the result the system would give for a full denial. For
                        // two permissions that is {DENIED, DENIED}, and it reaches the host's
                        // callbacks without any system request.
                        int[] denied = new int[perms.length];
                        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        onRequestPermissionsResult(requestCode, perms, denied, host);
                    }
                })
                .show();
    }

    private static void request(Object host, Activity activity, int requestCode, String... perms) {
        // A Fragment host asks through the fragment, so the result is delivered to that fragment's
        // onRequestPermissionsResult.
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /**
     * Tells each receiver that is a PermissionCallbacks which permissions were granted and which
     * denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults must be at least as long as permissions. Index i in one array matches index
        // i in the other.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            // Receivers that do not implement PermissionCallbacks are skipped.
            if (!(receiver instanceof PermissionCallbacks)) {
                continue;
            }
            // A callback is skipped when its list is empty, so an all-granted result calls only
            // onPermissionsGranted. A mixed result calls both, granted first.
            if (!granted.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }
    }
}
