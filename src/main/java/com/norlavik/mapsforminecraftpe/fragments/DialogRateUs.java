package com.norlavik.mapsforminecraftpe.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlavik.mapsforminecraftpe.R;

public class DialogRateUs extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        RelativeLayout parent = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rateus, null);
        // Back and outside taps are blocked on both the fragment and the built dialog, so only the
        // two buttons can close it.
        setCancelable(false);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(),R.style.RateDialog)
                .setView(parent)
                .setCancelable(false)
                .create();

        ImageButton rate = parent.findViewById(R.id.yesrate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The value defaults to 0 when the key is missing, so the first tap stores 1.
                    int count_launch = prefs.getInt("count_launch", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    count_launch = count_launch + 1;
                    editor.putInt("count_launch", count_launch);
                    // The counter is saved before the store launch is attempted, so it goes up
                    // even when the launch fails and the catch path runs.
                    editor.apply();

                    Uri uri = Uri.parse("market://details?id=com.norlavik.mapsforminecraftpe");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    // This runs only if startActivity returned without throwing; the catch block
                    // dismisses on the failure path.
                    alertDialog.dismiss();

                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(getActivity(),
                            "Couldn't launch the Google Play market", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                    toast.show();
                    alertDialog.dismiss();
                }

            }
        });

        ImageButton norate = parent.findViewById(R.id.norate);
        norate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same counter step as the yes button: read with a default of 0, add one, and save
                // asynchronously with apply.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                int count_launch = prefs.getInt("count_launch", 0);
                SharedPreferences.Editor editor = prefs.edit();
                count_launch = count_launch + 1;
                editor.putInt("count_launch", count_launch);
                editor.apply();

                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }
}
