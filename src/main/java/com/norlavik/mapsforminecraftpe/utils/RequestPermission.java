package com.norlavik.mapsforminecraftpe.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

/**
 * Asks for runtime permissions. The context has to be an Activity; the result comes back to its
 * onRequestPermissionsResult with request code 1.
 */
public class RequestPermission {

    public static void setWriteExternalPermission(Context context) {
        // The cast throws ClassCastException for a non-Activity context. The rationale is true
        // after an earlier denial, and then the request waits for Yes.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(context)
                    .setMessage("Need Permission for WRITE_EXTERNAL_STORAGE")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request code must match what the activity checks in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    })
                    .show();
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
    }
}
