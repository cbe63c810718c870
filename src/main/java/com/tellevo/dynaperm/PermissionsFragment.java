/*
 * Headless fragment that asks for one runtime permission when it starts and reports the outcome to
 * a Unity object. DynamicPermissionProvider supplies the permission and the object and method
 * names as arguments before attaching it.
 */
package com.tellevo.dynaperm;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionsFragment extends Fragment {

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final int PERMISSIONS_REQUEST_CODE = 8675309;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onStart() {
        super.onStart();
        Bundle b = getArguments();
        String perm = b.getString("perm");
        // Requests only the single permission from the arguments, tagged with
        // PERMISSIONS_REQUEST_CODE so the result handler can recognise it.
        requestPermissions(new String[]{perm}, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code are ignored, and no callback is sent.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                Bundle b = getArguments();
                // Callbacks set as arguments
                String obj_name = b.getString("obj");
                String callback_name = b.getString("cb");
                String perm = b.getString("perm");

                // Only the first result is checked because one permission was requested. An empty
                // array, as from a cancelled request, is reported as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("DynamicPermissions", String.format("%s: %s", perm, PERMISSION_GRANTED));
                    UnityPlayer.UnitySendMessage(obj_name, callback_name, PERMISSION_GRANTED);
                }
                else {
                    Log.i("DynamicPermissions", String.format("%s: %s", perm, PERMISSION_DENIED));
                    UnityPlayer.UnitySendMessage(obj_name, callback_name, PERMISSION_DENIED);
                }
                getFragmentManager().beginTransaction().remove(this).commit();
                break;
        }
    }
}
