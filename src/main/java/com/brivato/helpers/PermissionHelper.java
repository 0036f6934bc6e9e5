/*
 * Checks and requests Android runtime permissions for three groups: storage, camera plus storage,
 * and camera plus audio plus storage. When every permission in a group is already granted, the
 * stored callback's onGranted runs at once. Otherwise the system dialog is launched with the
 * caller's request code, and the answer arrives in the activity's onRequestPermissionsResult, not
 * in this class. Only the storage request can show an explanation first, and only when the system
 * says a rationale is warranted.
 */
package com.brivato.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.brivato.R;

public class PermissionHelper {

    /**
     * Replaced on every request, so one helper tracks only its latest caller.
     */
    PermissionCallback callback;

    /**********************************
     * Read and Write External Storage permission
     *********************************/

    public void requestStoragePermission(final Activity activity, final int requestCode, PermissionCallback callback) {
        this.callback = callback;
        int readStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If either permission is missing, both are requested together.
        if (readStoragePermissionState != PackageManager.PERMISSION_GRANTED || writeStoragePermissionState != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true after an earlier denial that wasn't permanent. When both
            // are false (a first request, or never ask again), the request goes straight to the
            // system.
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                //Show Dialog, then request the permissions once it is confirmed
                new DialogHelper().showOkDialog(activity.getString(R.string.storage_permission_required_detail), activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                });
            }
        } else {
            // Runs synchronously inside this call when nothing needs asking.
            this.callback.onGranted();
        }
    }

    public void requestCameraStoragePermission(final Activity activity, final int requestCode, PermissionCallback callback) {
        this.callback = callback;
        int cameraPermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int readStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If any one of the three is missing, all three are requested, with no explanation step.
        if (cameraPermissionState != PackageManager.PERMISSION_GRANTED || readStoragePermissionState != PackageManager.PERMISSION_GRANTED || writeStoragePermissionState != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            this.callback.onGranted();
        }
    }

    public void requestCameraAudioStoragePermission(final Activity activity, final int requestCode, PermissionCallback callback) {
        this.callback = callback;
        int cameraPermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int recordPermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        int readStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // All four must already be granted for the callback to run directly.
        if (cameraPermissionState != PackageManager.PERMISSION_GRANTED || recordPermissionState != PackageManager.PERMISSION_GRANTED || readStoragePermissionState != PackageManager.PERMISSION_GRANTED || writeStoragePermissionState != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            this.callback.onGranted();
        }
    }

    /**
     * Called in this class only on the already-granted path.
     */
    public interface PermissionCallback {
        void onGranted();
    }
}
