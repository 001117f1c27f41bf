/*
 * Fills each seealso row with the name, category, first image and rating of the matching
 * ParseJsonModel, for a read-only list.
 */
package com.norlavik.mapsforminecraftpe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.mapsforminecraftpe.R;
import com.norlavik.mapsforminecraftpe.models.ParseJsonModel;
import com.norlavik.mapsforminecraftpe.viewholders.AlsoHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AlsoAdapter extends RecyclerView.Adapter<AlsoHolder> {
    private ArrayList<ParseJsonModel> mParse = new ArrayList<>();

    public AlsoAdapter(ArrayList<ParseJsonModel> parse) {
        // The default empty list is replaced by the given reference, which may be null. In that
        // case getItemCount reports 0 and nothing binds.
        this.mParse = parse;
    }

    @Override
    public AlsoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.seealso, parent, false);
        return new AlsoHolder(v);
    }

    @Override
    public void onBindViewHolder(AlsoHolder holder, final int position) {
        holder.name.setText(mParse.get(position).name);
        holder.genres.setText(mParse.get(position).category);
        // Only the first URL is used, so each item needs at least one image. Fit with centerCrop
        // fills the view, and the placeholder shows while loading.
        Picasso.get().load(mParse.get(position).urlsImages.get(0))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .into(holder.preview);
        holder.rating.setRating((float) mParse.get(position).rating);
    }

    @Override
    public int getItemCount() {
        if (mParse != null)
            return mParse.size();
        else return 0;
    }
}
