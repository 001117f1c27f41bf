/*
 * Caches the views of one map row. The adapter sets the name, genres, preview, rating, new badge
 * and favourite button through public fields, and the view and download counts through setView and
 * setDownload. Both click listeners are installed once in the constructor and read the position
 * only when clicked, so a recycled holder reports the row it currently shows.
 */
package com.norlavik.mapsforminecraftpe.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.mapsforminecraftpe.R;

/**
 * Holds one row of R.layout.fragment_artists_elements and passes clicks on the row and on its
 * favourite button to the listener with the current adapter position.
 */
public class ArtistViewHolder extends RecyclerView.ViewHolder {
    public TextView artistName, artistGenres;
    public ImageView artistPreview;
    public RatingBar rating;
    public ImageButton favoriteButton;
    public TextView newSkin;
    private TextView countView;
    private TextView countDownload;
    /**
     * Must not be null; a null listener throws on the first click.
     */
    private IMyViewHolderClicks mListener;

    public interface IMyViewHolderClicks {
        void onClickMainItem(View caller, int position);

        void onClickFavorite(ImageButton caller, int position);
    }

    public ArtistViewHolder(View itemView, IMyViewHolderClicks listener) {
        super(itemView);
        mListener = listener;
        artistName = itemView.findViewById(R.id.artistName);
        artistGenres = itemView.findViewById(R.id.artistGenres);
        artistPreview = itemView.findViewById(R.id.artistPreview);
        rating = itemView.findViewById(R.id.rating);
        favoriteButton = itemView.findViewById(R.id.favoriteButton);
        newSkin = itemView.findViewById(R.id.newSkin);
        countView = itemView.findViewById(R.id.countView);
        countDownload = itemView.findViewById(R.id.countDownload);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while the row is being removed or
                // before layout, and it is passed on as is.
                mListener.onClickMainItem(v, getAdapterPosition());
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button itself is passed, typed as ImageButton, so the listener can change
                // its icon without a cast.
                mListener.onClickFavorite(favoriteButton, getAdapterPosition());
            }
        });
    }

    /**
     * The text is shown exactly as given, so the caller formats the count.
     */
    public void setView(String count) {
        countView.setText(count);
    }

    public void setDownload(String count) {
        countDownload.setText(count);
    }
}
