/*
 * Binds map items to list rows. Each row shows view and download counts looked up by item id in a
 * shared SparseArray, plus a favorite state read from the local ORM table. Tapping a row opens a
 * PreviewDetail and posts ShowAdsNotify(1), which MainActivity turns into an interstitial. The
 * same tap raises the item's countView under "mapsinfo" in Firebase and caches the committed value
 * in the map. Tapping the heart toggles a favorite row in the local table along with the button's
 * icon and tag.
 */
package com.norlavik.mapsforminecraftpe.adapters;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.norlavik.mapsforminecraftpe.R;
import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.ShowAdsNotify;
import com.norlavik.mapsforminecraftpe.fragments.ArtistsFragment;
import com.norlavik.mapsforminecraftpe.fragments.PreviewDetail;
import com.norlavik.mapsforminecraftpe.models.MapsInfo;
import com.norlavik.mapsforminecraftpe.models.ParseJsonModel;
import com.norlavik.mapsforminecraftpe.ormmodels.SqlSkinFavorite;
import com.norlavik.mapsforminecraftpe.smallbang.SmallBang;
import com.norlavik.mapsforminecraftpe.viewholders.ArtistViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistViewHolder> {
    private ArrayList<ParseJsonModel> mParse;
    private ArtistsFragment mFragment;
    private DatabaseReference mDatabase;
    /**
     * Maps item id to counts. The caller's SparseArray reference is stored as is, so puts made
     * here and by the caller land in the same map.
     */
    private SparseArray<MapsInfo> mapsInfos;
    private SqlSkinFavorite orm;
    private int mPreviousPosition = 0;

    public ArtistAdapter(ArrayList<ParseJsonModel> parse, ArtistsFragment fragment, SparseArray<MapsInfo> map) {
        this.mParse = parse;
        this.mFragment = fragment;
        mDatabase = FirebaseDatabase.getInstance().getReference().child("mapsinfo");
        mapsInfos = map;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_artists_elements, parent, false);
        // orm is set here. RecyclerView creates a holder before binding one, so orm exists by the
        // first onBindViewHolder.
        orm = new SqlSkinFavorite();
        return new ArtistViewHolder(v, new ArtistViewHolder.IMyViewHolderClicks() {
            @Override
            public void onClickMainItem(View caller, int position) {
                // NO_POSITION arrives when the holder no longer maps to an adapter item. Without
                // this check, mParse.get(-1) would throw.
                if (position == RecyclerView.NO_POSITION)
                    return;
                // The "preview" tag check keeps fast repeated taps from stacking a second preview.
                if (mFragment.getActivity().getSupportFragmentManager().findFragmentByTag("preview") == null) {
                    FragmentTransaction transaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(PreviewDetail.newInstance(mParse.get(position), mFragment.getDataList(), position), "preview");
                    transaction.commitAllowingStateLoss();
                    EventBus.getDefault().post(new ShowAdsNotify(1));
                    // The view count is bumped inside a database transaction, so concurrent
                    // viewers do not overwrite each other. doTransaction may run more than once
                    // with fresher data, off the main thread, so the id is taken now and the local
                    // map gets the committed value in onComplete.
                    final int id = mParse.get(position).id;
                    mDatabase.child(String.valueOf(id)).runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            MapsInfo curMapsInfo = mutableData.getValue(MapsInfo.class);
                            // A missing node starts with countView 1, which counts this first
                            // view.
                            if (curMapsInfo == null) {
                                curMapsInfo = new MapsInfo();
                                curMapsInfo.countView = 1;
                                mutableData.setValue(curMapsInfo);
                                return Transaction.success(mutableData);
                            }
                            curMapsInfo.countView++;
                            Log.e("DB_TEST: ", String.valueOf(curMapsInfo.countView));
                            mutableData.setValue(curMapsInfo);
                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed,
                                               DataSnapshot dataSnapshot) {
                            Log.e("asd", "postTransaction:onComplete:" + databaseError);
                            if (committed) {
                                // Only a committed result is cached, under the id captured before
                                // the transaction. A row shows the new count the next time it is
                                // bound.
                                mapsInfos.put(id, dataSnapshot.getValue(MapsInfo.class));
                            }
                        }
                    });
                }
            }

            @Override
            public void onClickFavorite(ImageButton caller, int position) {
                if (position == RecyclerView.NO_POSITION)
                    return;
                // onBindViewHolder sets the tag to match the stored state, so each tap flips both
                // the icon and the favorite row.
                if (caller.getTag() == "notfavorite_b") {// if tag is not favorite
                    caller.setBackgroundResource(R.drawable.ic_favorite_24dp);
                    SmallBang smallBang = SmallBang.attach2Window(mFragment.getActivity());
                    smallBang.bang(caller);
                    caller.setTag("favorite_b");
                    SqlSkinFavorite model = new SqlSkinFavorite();
                    model.skin = mParse.get(position).id;
                    // Adding saves one row holding the item id. Removing deletes every row whose
                    // skinid matches that id.
                    model.save();
                } else {
                    caller.setBackgroundResource(R.drawable.ic_favorite_outline_24dp);
                    caller.setTag("notfavorite_b");
                    new Delete().from(SqlSkinFavorite.class).where("skinid = ?", mParse.get(position).id).execute();
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final ArtistViewHolder holder, final int position) {
        // Items with no cached counts show "0" for both views and downloads.
        if (mapsInfos.get(mParse.get(position).id) != null) {
            MapsInfo info = mapsInfos.get(mParse.get(position).id);
            holder.setView(String.valueOf(info.countView));
            holder.setDownload(String.valueOf(info.countDownload));
        } else {
            holder.setView("0");
            holder.setDownload("0");
        }
        holder.artistName.setText(mParse.get(position).name);
        holder.artistGenres.setText(mParse.get(position).category);
        Picasso.get()
                .load(mParse.get(position).urlsImages.get(0))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .into(holder.artistPreview);
        holder.rating.setRating((float) mParse.get(position).rating);
        // Both branches set the icon and the tag because holders are reused. Without either
        // branch, the previous item's state would carry into this row.
        if (orm.ifFavorite(String.valueOf(mParse.get(position).id))) {
            holder.favoriteButton.setBackgroundResource(R.drawable.ic_favorite_24dp);
            holder.favoriteButton.setTag("favorite_b");
        } else {
            holder.favoriteButton.setBackgroundResource(R.drawable.ic_favorite_outline_24dp);
            holder.favoriteButton.setTag("notfavorite_b");
        }
        // The badge is likewise shown or hidden explicitly, so a recycled holder does not keep it.
        if (mParse.get(position).newskin)
            holder.newSkin.setVisibility(View.VISIBLE);
        else holder.newSkin.setVisibility(View.GONE);
        mPreviousPosition = position;
    }

    /**
     * Only the list reference is replaced. Rows change when the caller notifies the adapter.
     */
    public void setItems(ArrayList<ParseJsonModel> parse) {
        mParse = parse;
    }

    /**
     * Stores the value without notifying the adapter. The row picks it up the next time it is
     * bound.
     */
    public void putDownloadsInToMap(int skinId, MapsInfo info) {
        mapsInfos.put(skinId, info);
    }

    public void setMap(SparseArray<MapsInfo> map) {
        // Replaces the whole map, and notifyDataSetChanged rebinds every row so all counts reload.
        mapsInfos = map;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view instead of a crash.
        if (mParse != null)
            return mParse.size();
        else return 0;
    }
}
