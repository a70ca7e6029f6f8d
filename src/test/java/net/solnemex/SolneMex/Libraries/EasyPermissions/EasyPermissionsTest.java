/*
 * Checks how EasyPermissions.onRequestPermissionsResult splits one permissions answer into
 * callbacks. Each test hands it a Receiver that logs every call as "code granted|denied
 * [permissions]" and then compares the whole log, so both the content and the order of the
 * callbacks are checked.
 */
package net.solnemex.SolneMex.Libraries.EasyPermissions;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EasyPermissionsTest {

    /**
     * Logs callbacks in the order they arrive, so the expected lists also fix which callback comes
     * first.
     */
    private static class Receiver implements EasyPermissions.PermissionCallbacks {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPermissionsGranted(int requestCode, List<String> perms) {
            calls.add(requestCode + " granted " + perms);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
            calls.add(requestCode + " denied " + perms);
        }
    }

    @Test
    public void answerIsSplitIntoGrantedAndDeniedForEachCallbackReceiver() {
        Receiver receiver = new Receiver();
        // A plain Object sits among the receivers ahead of the Receiver and has no callbacks. The
        // log must still hold exactly one granted entry and one denied entry.
        EasyPermissions.onRequestPermissionsResult(7,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
                new Object(), receiver);

        assertEquals(Arrays.asList("7 granted [android.permission.CAMERA]", "7 denied [android.permission.WRITE_EXTERNAL_STORAGE]"), receiver.calls);
    }

    @Test
    public void allGrantedTellsNoDenial() {
        Receiver receiver = new Receiver();
        // With nothing denied, the log must not hold a denied call at all, not even one with an
        // empty list.
        EasyPermissions.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED}, receiver);

        assertEquals(Collections.singletonList("3 granted [android.permission.ACCESS_FINE_LOCATION]"), receiver.calls);
    }
}
