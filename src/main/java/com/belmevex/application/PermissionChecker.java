/*
 * Checks runtime permissions from two fixed lists and asks an activity for any that are missing.
 * Checks use the context given to the constructor, while requests go through the activity passed
 * to the ask methods. Results reach that activity's permission callback with PERMISSIONS_MANDATORY
 * or PERMISSIONS_DESIRED as the request code.
 */
package com.belmevex.application;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionChecker {

    private Context context;

    /**
     * Request codes passed to requestPermissions, so the result callback can tell which list was
     * asked.
     */
    public static final int PERMISSIONS_MANDATORY = 0;
    public static final int PERMISSIONS_DESIRED = 1;

    /**
     * Every desired permission is also in this list, so when all mandatory permissions are
     * granted, the desired ones are too.
     */
    private String[] MandatoryPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.READ_PHONE_STATE",
            "android.permission.VIBRATE",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.WAKE_LOCK",
            "android.permission.CHANGE_NETWORK_STATE",
            "com.android.alarm.permission.SET_ALARM",
            "android.permission.CHANGE_WIFI_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.GET_ACCOUNTS"
    };

    private String[] DesiredPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.GET_ACCOUNTS"
    };

    public PermissionChecker(Context context){
        this.context = context;
    }

    /**
     * Checks against the constructor's context, never against the activity passed to the ask
     * methods.
     */
    private boolean IsGranted(String permission){
        return (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stops at the first permission not granted.
     */
    public boolean MandatoryPermissionsGranted(){
        for (String permission : MandatoryPermissions)
            if (!IsGranted(permission))
                return false;

        return true;
    }

    private boolean DesiredPermissionsGranted(){
        for (String permission : DesiredPermissions)
            if (!IsGranted(permission))
                return false;

        return true;

    }

    /**
     * The parameter shadows the context field and is used only for the request. When nothing is
     * missing, no request is made, so no result callback arrives.
     */
    public void AskMandatoryPermission(Activity context){

        ArrayList<String> notGrantedPermissions = new ArrayList<String>();

        for (String permission : MandatoryPermissions)
            if (!IsGranted(permission))
                notGrantedPermissions.add(permission);

        if (notGrantedPermissions.size() > 0){
            ActivityCompat.requestPermissions(context,
                    notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]),
                    PERMISSIONS_MANDATORY);
        }

    }

    /**
     * Mirrors AskMandatoryPermission for the desired list, using request code 1.
     */
    private void AskDesiredPermission(Activity context){

        ArrayList<String> notGrantedPermissions = new ArrayList<String>();

        for (String permission : DesiredPermissions)
            if (!IsGranted(permission))
                notGrantedPermissions.add(permission);

        if (notGrantedPermissions.size() > 0)
            ActivityCompat.requestPermissions(context,
                    notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]),
                    PERMISSIONS_DESIRED);

    }

}
