/*
 * Lets Unity code query and request Android runtime permissions by integer index. An index becomes
 * a Manifest permission string through the ordinal of PermissionEnum. checkPermission and
 * shouldShowPermissionRationale answer directly. grantPermission replies through UnitySendMessage
 * to a named object and method, either at once when the permission is already held or later
 * through a PermissionsFragment. That fragment receives the permission and callback target as
 * arguments under the keys perm, obj and cb.
 */
package com.tellevo.dynaperm;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class DynamicPermissionProvider {
    /**
     * These reply strings are the Unity callback argument. PermissionsFragment sends the same
     * literals, so Unity sees one vocabulary from both paths.
     */
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final int PERMISSIONS_REQUEST_CODE = 8675309;

    /**
     * Permission indices passed in by callers, mapped to Android permission strings
     */
    enum PermissionEnum {
        /**
         * Constant order is the contract with callers: index 0 is READ_EXTERNAL_STORAGE and 2 is
         * CAMERA. Inserting or reordering constants shifts every later index.
         */
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE,
        CAMERA,
        READ_CONTACTS,
        WRITE_CONTACTS,
        GET_ACCOUNTS,
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION,
        READ_PHONE_STATE,
        CALL_PHONE,
        READ_CALL_LOG,
        WRITE_CALL_LOG,
        ADD_VOICEMAIL,
        USE_SIP,
        PROCESS_OUTGOING_CALLS,
        BODY_SENSORS,
        SEND_SMS,
        RECEIVE_SMS,
        READ_SMS,
        RECEIVE_WAP_PUSH,
        RECEIVE_MMS,
        ACCESS_BACKGROUND_LOCATION,
        BLUETOOTH_SCAN,
        BLUETOOTH_CONNECT,
        BLUETOOTH_ADVERTISE
    }

    public static String EnumToPermissionString(int permission_int) {
        // The index is used directly as an ordinal, so a negative value, or one of 25 or more,
        // throws ArrayIndexOutOfBoundsException here before the switch. For example, 6 selects
        // ACCESS_FINE_LOCATION and returns Manifest.permission.ACCESS_FINE_LOCATION.
        PermissionEnum pe = PermissionEnum.values()[permission_int];

        switch(pe) {
            case READ_EXTERNAL_STORAGE:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            case WRITE_EXTERNAL_STORAGE:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case CAMERA:
                return Manifest.permission.CAMERA;
            case READ_CONTACTS:
                return Manifest.permission.READ_CONTACTS;
            case WRITE_CONTACTS:
                return Manifest.permission.WRITE_CONTACTS;
            case GET_ACCOUNTS:
                return Manifest.permission.GET_ACCOUNTS;
            case ACCESS_FINE_LOCATION:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case ACCESS_COARSE_LOCATION:
                return Manifest.permission.ACCESS_COARSE_LOCATION;
            case READ_PHONE_STATE:
                return Manifest.permission.READ_PHONE_STATE;
            case CALL_PHONE:
                return Manifest.permission.CALL_PHONE;
            case READ_CALL_LOG:
                return Manifest.permission.READ_CALL_LOG;
            case WRITE_CALL_LOG:
                return Manifest.permission.WRITE_CALL_LOG;
            case ADD_VOICEMAIL:
                return Manifest.permission.ADD_VOICEMAIL;
            case USE_SIP:
                return Manifest.permission.USE_SIP;
            case PROCESS_OUTGOING_CALLS:
                return Manifest.permission.PROCESS_OUTGOING_CALLS;
            case BODY_SENSORS:
                return Manifest.permission.BODY_SENSORS;
            case SEND_SMS:
                return Manifest.permission.SEND_SMS;
            case RECEIVE_SMS:
                return Manifest.permission.RECEIVE_SMS;
            case READ_SMS:
                return Manifest.permission.READ_SMS;
            case RECEIVE_WAP_PUSH:
                return Manifest.permission.RECEIVE_WAP_PUSH;
            case RECEIVE_MMS:
                return Manifest.permission.RECEIVE_MMS;
            case ACCESS_BACKGROUND_LOCATION:
                return Manifest.permission.ACCESS_BACKGROUND_LOCATION;
            case BLUETOOTH_SCAN:
                return Manifest.permission.BLUETOOTH_SCAN;
            case BLUETOOTH_CONNECT:
                return Manifest.permission.BLUETOOTH_CONNECT;
            case BLUETOOTH_ADVERTISE:
                return Manifest.permission.BLUETOOTH_ADVERTISE;
            default:
                Log.w("[DynamicPermissions]", String.format("Unable to create permission for permission_int: %d", permission_int));
                return null;
        }
    }

    // Returns true if the permission is already granted
    static boolean checkPermissionStr(Activity activity, String permissionString) {
        // A null string, as returned by the default branch of EnumToPermissionString, counts as
        // not granted.
        if(permissionString == null) {
            return false;
        }
        try {
            // Any exception from the check is logged and reported as not granted, so callers only
            // ever see true or false.
            if (activity.checkCallingOrSelfPermission(permissionString)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i("DynamicPermissions", String.format("%s already granted", permissionString));
                return true;
            }

        } catch (Exception e) {
            Log.w("[DynamicPermissions]", String.format("Unable to request permission: %s exception %s", permissionString, e.getMessage()));

        }
        return false;
    }

    /**
     * An out-of-range index throws from EnumToPermissionString rather than returning false.
     */
    public static boolean checkPermission(Activity activity, int permission_int) {
        return checkPermissionStr(activity, EnumToPermissionString(permission_int));
    }

    public static boolean shouldShowPermissionRationale(Activity activity, int permission_int) {
        // Get permission string, return false if invalid
        String perm = EnumToPermissionString(permission_int);
        // An unmapped permission gives false instead of reaching ActivityCompat.
        if (perm == null) {
            return false;
        }

        // Get result
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
    }

    /**
     * Replies with PERMISSION_GRANTED at once when the permission is already held, and no dialog
     * appears. Otherwise the answer comes later from PermissionsFragment, or PERMISSION_DENIED is
     * sent here if attaching the fragment throws.
     */
    public static void grantPermission(Activity activity, int permission_int, String obj_name, String callback_name) {
        // Get permission string
        String perm = EnumToPermissionString(permission_int);

        // If already granted return permission granted
        if (checkPermissionStr(activity, perm)) {
            UnityPlayer.UnitySendMessage(obj_name, callback_name, PERMISSION_GRANTED);
            return;
        }

        // Attempt to attach fragments with permissions request to current viewactivity
        try {
            // Add Permissions Fragment to allow callback from permissions callback
            FragmentManager fm = activity.getFragmentManager();
            // The fragment exists so that the permission result comes back to its
            // onRequestPermissionsResult, which holds the callback target.
            PermissionsFragment f = new PermissionsFragment();
            Bundle b = new Bundle();

            // Allows permission request fragment unity callback
            b.putString("perm", perm);
            // These keys must match the ones PermissionsFragment reads in onStart and
            // onRequestPermissionsResult.
            b.putString("obj", obj_name);
            b.putString("cb", callback_name);
            f.setArguments(b);

            // Create request with permission fragment callback
            FragmentTransaction ft = fm.beginTransaction();
            // Container id 0 attaches the fragment without a view. Because commit is asynchronous,
            // the request is made in the fragment's onStart, after this method has returned.
            ft.add(0, f);
            ft.commit();

        } catch(Exception e) {
            Log.w("[DynamicPermissions]", String.format("Unable to request permission %s: %s", perm, e.getMessage()));
            // A failure to attach still produces a reply, so the Unity callback is always answered
            // on this path.
            UnityPlayer.UnitySendMessage(obj_name, callback_name, PERMISSION_DENIED);
        }
    }
}
