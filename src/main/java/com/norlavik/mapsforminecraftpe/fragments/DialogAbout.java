/*
 * Builds the about box as an AlertDialog with the drawer's about title, the about text and an OK
 * button; the DialogFragment shows it and restores it after recreation.
 */
package com.norlavik.mapsforminecraftpe.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlavik.mapsforminecraftpe.R;

/**
 * Simple "about" dialog opened from the drawer.
 */
public class DialogAbout extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the positive button means a tap only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.drawer_about)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
