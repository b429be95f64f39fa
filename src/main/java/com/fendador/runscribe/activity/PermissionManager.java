/*
 * Manages one set of runtime permissions under one request code. requestPermissionsIfNecessary
 * records the permissions that are not yet granted and asks the system for them. The activity must
 * forward its onRequestPermissionsResult here, which removes the granted ones from that record.
 * allGranted reports whether the record is empty. Below Android M the record is simply cleared, so
 * everything counts as granted.
 */
package com.fendador.runscribe.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionManager {
    private static final Logger LOG = LoggerFactory.getLogger(PermissionManager.class);

    private final int mRequestCode;
    private final RationaleMessenger mRationaleMessenger;
    private final String[] mRequiredPermissions;
    /**
     * Shared by the request and result methods, and empty means everything is granted.
     */
    private final HashSet<String> mUnapprovedPermissions = new HashSet<>();
    
    public PermissionManager(String[] requiredPermissions, int requestCode, RationaleMessenger messenger) {
        this.mRequiredPermissions = requiredPermissions;
        this.mRequestCode = requestCode;
        this.mRationaleMessenger = messenger;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void doRequestAccess(final Activity activity) {
        LOG.warn("Requesting access to the following permissions: {}", mUnapprovedPermissions);

        // The messenger is optional, and rationales are shown per permission just before the
        // request, without waiting for the user.
        if(mRationaleMessenger != null) {
            for (String permission : mUnapprovedPermissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    mRationaleMessenger.showRequestPermissionRationale(permission);
                }
            }
        }
        // The request is asynchronous, and answers arrive only through the activity callback
        // forwarded to onRequestPermissionsResult.
        activity.requestPermissions(mUnapprovedPermissions.toArray(new String[mUnapprovedPermissions.size()]), mRequestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String[] filterApprovedPermissions(Activity activity, String... permissions) {
        List<String> unapproved = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p)!= PackageManager.PERMISSION_GRANTED) {
                unapproved.add(p);
            }
        }
        // Returns null rather than an empty array when all are granted, which is the case
        // requestPermissionsIfNecessary checks for.
        if (unapproved.size() > 0) {
            return unapproved.toArray(new String[unapproved.size()]);
        }
        return null;
    }

    public static boolean manualPermissionCheckingRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    
    public boolean allGranted() {
        return mUnapprovedPermissions.isEmpty();
    }
    
    /**
     * Results for other request codes are ignored, and empty arrays leave the record unchanged, so
     * allGranted stays false.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //process results to see if the request was successful

        // If request is cancelled, the result arrays are empty.
        if (requestCode == mRequestCode) {
            LOG.info("Checking to see if all permissions were granted.");
            for (int index = 0; index < permissions.length; index++) {
                // The two arrays are read in parallel; for example, [A, B] with [GRANTED, DENIED]
                // leaves only B unapproved.
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    mUnapprovedPermissions.remove(permissions[index]);
                    LOG.info("{} granted.", permissions[index]);
                } else {
                    LOG.warn("{} denied.", permissions[index]);
                }
                LOG.warn("Remaining unapproved permissions: {}", mUnapprovedPermissions);
            }
        }
    }

    public boolean requestPermissionsIfNecessary(final Activity activity) {
        if (manualPermissionCheckingRequired()) {
            String[] permissionsRequiringAuth = filterApprovedPermissions(activity, mRequiredPermissions);
            if (permissionsRequiringAuth != null) {
                // Replaces rather than merges, so entries from an earlier call are dropped.
                mUnapprovedPermissions.clear();
                mUnapprovedPermissions.addAll(Arrays.asList(permissionsRequiringAuth));
                doRequestAccess(activity);
                // True means a system request is now pending, and false means there was nothing to
                // ask.
                return true;
            }
            LOG.info("The application has sufficient privileges needed for operation.");
            return false;
        }
        // Before M, permissions are granted at install, so an empty record makes allGranted true.
        mUnapprovedPermissions.clear();
        return false;
    }


    public interface RationaleMessenger {
        void showRequestPermissionRationale(String permission);
    }
}
