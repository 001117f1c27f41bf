/*
 * Looks up the name, genres, preview and rating views of one see-also item once, so the binding
 * adapter sets them through public fields without repeated findViewById calls.
 */
package com.norlavik.mapsforminecraftpe.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.mapsforminecraftpe.R;

/**
 * Holds one item of R.layout.seealso.
 */
public class AlsoHolder extends RecyclerView.ViewHolder {
    public TextView name, genres;
    public ImageView preview;
    public RatingBar rating;

    public AlsoHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.alsoName);
        genres = itemView.findViewById(R.id.alsoGenres);
        preview = itemView.findViewById(R.id.alsoPreview);
        rating = itemView.findViewById(R.id.alsoRating);
    }
}
