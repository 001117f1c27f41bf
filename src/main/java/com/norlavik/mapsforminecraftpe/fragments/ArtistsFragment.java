/*
 * Shows the map catalogue. The fragment downloads a JSON array with Volley, parses each element in
 * reverse order into mDataList, then gives ArtistAdapter either that full list or a filtered copy
 * chosen by the spinner, the search text, the favorites table or the "new" flag. Firebase supplies
 * per-map counters in mapsInfos: each load reads them once, and a child listener then keeps them
 * current. EventBus events change the top margin and redraw single rows. onViewCreated must build
 * every view and database reference before onStart registers the bus and brings the database
 * online, and state survives recreation through Bridge plus two explicit ints.
 */
package com.norlavik.mapsforminecraftpe.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.norlavik.mapsforminecraftpe.R;
import com.norlavik.mapsforminecraftpe.adapters.ArtistAdapter;
import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.HeightBanner;
import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.NeedUpdateItem;
import com.norlavik.mapsforminecraftpe.models.MapsInfo;
import com.norlavik.mapsforminecraftpe.models.ParseJsonModel;
import com.norlavik.mapsforminecraftpe.ormmodels.SqlSkinFavorite;
import com.norlavik.mapsforminecraftpe.utils.ConstantManager;
import com.norlavik.mapsforminecraftpe.widget.LeBubbleTextViewHelper;
import com.norlavik.mapsforminecraftpe.widget.LeBubbleView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.livefront.bridge.Bridge;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists maps loaded from a remote JSON array, filters them by spinner category,
 * search text, favorites or the "new" flag, and hosts the navigation drawer. The drawer positions
 * 1, 3 and 4 double as the current view mode kept in mSelectedPosition.
 */
public class ArtistsFragment extends Fragment implements AdapterView.OnItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the complete parsed list: dataToArray only appends to it and the loaders only clear
     * it, so every filter reads from it without shrinking it. Bridge saves it and restores it
     * through the generated injector.
     */
    @State
    ArrayList<ParseJsonModel> mDataList = new ArrayList<>();
    /**
     * Keyed by each Firebase child key parsed as an int. The same instance goes to the adapter
     * constructor, and updateNames clears and refills it in place rather than replacing it.
     */
    @State
    SparseArray<MapsInfo> mapsInfos = new SparseArray<>();
    private IDrawerItem mDrawerSkins;
    private IDrawerItem mDrawerExit;
    private IDrawerItem mDrawerTranslate;
    private IDrawerItem mDrawerAbout;
    private IDrawerItem mDrawerFavorite;
    private IDrawerItem mDrawerNew;
    private RecyclerView mRecycleView;
    private ArtistAdapter mArtistAdapter;
    private Spinner mSpinner;
    private Toolbar mToolbar;
    private RequestQueue mRequestQueue;
    private FloatingActionButton mFab;
    private SearchView searchView;
    /**
     * True while the search action view is expanded. It keeps the fab hidden and stops a finished
     * load from reapplying the category filter over the search results.
     */
    private boolean isSearchSelected;
    private MenuItem searchItem;
    /**
     * The spinner label last applied. It is null until the first spinner selection or search
     * collapse, and it then falls back to the first ARRAY_CATEGORY value, which the filters treat
     * as no filter.
     */
    private String chosenCategory;
    /**
     * 1 means all maps, 3 favorites, 4 new maps. Modes 3 and 4 hide the spinner and the fab and
     * disable pull-to-refresh.
     */
    private int mSelectedPosition = 1;
    /**
     * Counts the first two spinner selection callbacks so that they do not scroll the list. From
     * the third one on, a selection also scrolls to the top.
     */
    private int mSpinnerSelections;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Read from the launch intent. After the next successful load it selects the new-maps drawer
     * item and is reset to false.
     */
    private boolean ifNewSkin;
    private boolean isSelect;
    private Drawer mDrawer;
    private DatabaseReference mDatabase;
    private DatabaseReference mLiveDatabase;
    /** The live-update listener; each load replaces it, and onDestroy removes it. */
    private ChildEventListener mChildEventListener;
    private LeBubbleTextViewHelper mSearchHelper;
    private LeBubbleTextViewHelper mCategoryHelper;
    /**
     * Element count of the last JSON array loaded, either from the network or from the cache. It
     * is shown as the all-maps badge and saved across recreation.
     */
    private int mCountAllSkin = 0;
    private SharedPreferences mPrefs;
    private AdView mAdView;

    /**
     * Returns the live field and not a copy, so any change a caller makes shows up in every later
     * filter.
     */
    public ArrayList<ParseJsonModel> getDataList() {
        return mDataList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passes false for attachToRoot because the fragment manager attaches the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_artists, container, false);
    }

    /**
     * Unregisters from EventBus and takes the Firebase connection offline, mirroring onStart.
     * mLiveDatabase is assigned in onViewCreated, which always runs before onStart.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        mLiveDatabase.getDatabase().goOffline();
        super.onStop();
    }

    /**
     * Handle back button
     *
     * @return boolean
     */
    public boolean backButtonWasPressed() {
        // Returns true when the press was consumed. An open drawer is closed first; otherwise an
        // expanded search is collapsed. Returning false leaves the press to the caller.
        if (mDrawer != null && mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
            return true;
        }
        if (searchView != null) {
            if (!searchView.isIconified()) {
                searchItem.collapseActionView();
                return true;
            }
            // The search view is iconified, so there is nothing to collapse.
            return false;
        }
        return false;
    }

    @Override
    public void onPause() {

        super.onPause();
        // A helper is non-null only when onViewCreated created it, which happens only while its
        // hint is not yet marked as seen in preferences.
        if (mSearchHelper != null) {
            mSearchHelper.dismissBubblePopupWindow();
        }
        if (mCategoryHelper != null) {
            mCategoryHelper.dismissBubblePopupWindow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop. The subscribers are the two onMessageEvent methods,
        // which run on the main thread.
        EventBus.getDefault().register(this);
        // mDatabase and mLiveDatabase share one FirebaseDatabase instance, so going online or
        // offline affects both listeners.
        mLiveDatabase.getDatabase().goOnline();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // @State fields must be restored before the adapter is built, because the adapter receives
        // the restored mapsInfos instance and the mode filters read the restored mDataList.
        Bridge.restoreInstanceState(this, savedInstanceState);
        mRecycleView = view.findViewById(R.id.recycle);
        mFab = view.findViewById(R.id.fab);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner becomes visible only once an ad has loaded. Until then it keeps whatever
        // visibility the layout gives it.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.setVisibility(View.VISIBLE);
            }

        });

        // Both references point at the same "mapsinfo" child. mDatabase serves the one-off read in
        // updateNames, and mLiveDatabase holds the child listener and switches the connection
        // online and offline.
        mDatabase = FirebaseDatabase.getInstance().getReference().child("mapsinfo");
        mLiveDatabase = FirebaseDatabase.getInstance().getReference().child("mapsinfo");
        // The extra is removed after it is read, because getIntent returns the same intent after
        // recreation and would otherwise switch to new-maps mode again.
        ifNewSkin = getActivity().getIntent().getBooleanExtra("intent_new_skin", false);
        if (ifNewSkin)
            getActivity().getIntent().removeExtra("intent_new_skin");
        // An explicit restore of the mode and count. With no saved state, mSelectedPosition keeps
        // its default of 1.
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState. The explicit value
            // overrides any mode restored by Bridge.
            mSelectedPosition = savedInstanceState.getInt("drawaer_favorite");
            mCountAllSkin = savedInstanceState.getInt("all_count_skins");
        }
        // Favorites and new maps are filters over data already loaded, so pull-to-refresh is
        // turned off in those modes.
        if (mSelectedPosition == 3 || mSelectedPosition == 4) {
            mSwipeRefreshLayout.setEnabled(false);
        } else {
            mSwipeRefreshLayout.setEnabled(true);
        }

        mRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only in all-maps mode with search closed: a downward scroll hides the fab and
                // any other scroll shows it. For example, dy=12 hides it and dy=-5 or 0 shows it.
                if (!(mSelectedPosition == 3 || mSelectedPosition == 4) && (!isSearchSelected)) {
                    if (dy > 0 && mFab.isShown())
                        mFab.hide();
                    else if (dy <= 0)
                        mFab.show();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When scrolling stops, the fab comes back after 2000 ms if it is still hidden.
                // The conditions are checked again when the runnable runs, because the mode or the
                // search may have changed during the delay.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mFab.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mFab.isShown() && !isSearchSelected && !(mSelectedPosition == 3 || mSelectedPosition == 4)) {
                                mFab.show();
                            }
                        }
                    }, 2000);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the fab counts as having seen the search hint. helper1 is stored as
                // true, so no bubble is created on later starts.
                if (mSearchHelper != null) {
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("helper1", true);
                    editor.apply();
                    mSearchHelper.dismissBubblePopupWindow();
                }

                // Expanding fires the expand listener registered below, which sets
                // isSearchSelected.
                MenuItemCompat.expandActionView(searchItem);
                mFab.hide();
            }
        });
        // Instantiate the RequestQueue.
        mRequestQueue = Volley.newRequestQueue(getContext());

        isSelect = true;

        mToolbar = view.findViewById(R.id.toolbar);
        mSpinner = view.findViewById(R.id.spinner_nav);
        // Labels are built in enum declaration order, so spinner position i maps to
        // ARRAY_CATEGORY.values()[i]. setDataFromCategory relies on this mapping, and index 0
        // means every category.
        String[] category_array = new String[ConstantManager.ARRAY_CATEGORY.values().length];
        for (int i = 0; i < category_array.length; i++) {
            category_array[i] = String.valueOf(ConstantManager.ARRAY_CATEGORY.values()[i]);
        }

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, R.id.weekofday, category_array) {

            // Restyles only the closed spinner view with a white bold label placed left of the
            // arrow icon. getDropDownView is not overridden, so dropdown rows keep the plain
            // layout.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView label = v.findViewById(R.id.weekofday);
                label.setTextColor(Color.WHITE);
                ImageView image = v.findViewById(R.id.icon_spinner);
                image.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                SpannableString span = new SpannableString(label.getText());
                span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
                label.setText(span);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.LEFT_OF, image.getId());
                label.setLayoutParams(layoutParams);
                return v;
            }

        };


        // The menu is inflated straight into the toolbar, so searchItem and searchView come from
        // the toolbar's menu and not from an options-menu callback.
        mToolbar.inflateMenu(R.menu.menu_main);

        searchItem = mToolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query leaves the shown list as it is. The category view comes back only
                // when the search collapses.
                if (newText.length() > 0) {
                    // Both the query and each name are lowercased, so the match is a
                    // case-insensitive substring test. It scans all of mDataList and ignores the
                    // chosen category.
                    setDataFromSearchQuery(mDataList, newText.toLowerCase());
                    mRecycleView.scrollToPosition(0);
                }
                return false;
            }
        });


        // The switch stores its state under translate_option, which defaults to true. It is not
        // selectable, so toggling it never changes the drawer's current mode.
        mDrawerTranslate = new SwitchDrawerItem()
                .withName(getString(R.string.translate_text))
                .withIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_g_translate_black_24dp))
                .withChecked(mPrefs.getBoolean("translate_option", true))
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putBoolean("translate_option", isChecked);
                        editor.apply();
                    }
                })
                .withIconTintingEnabled(true)

                .withSelectable(false);

        mDrawerSkins = new PrimaryDrawerItem().withIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_wb_sunny_black_24px))
                .withName(R.string.drawer_skins)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorPrimaryDark))
                .withIconTintingEnabled(true);

        mDrawerFavorite = new PrimaryDrawerItem().withIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_black_24px))
                .withName(R.string.drawer_favorite)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorPrimaryDark))
                .withIconTintingEnabled(true);

        mDrawerNew = new PrimaryDrawerItem().withIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_new_releases_black_24dp))
                .withName(R.string.drawer_newskins)
                .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.colorPrimaryDark))
                .withIconTintingEnabled(true);

        mDrawerAbout = new PrimaryDrawerItem().withIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_mail_outline_black_24px))
                .withName(R.string.drawer_about)
                .withIconTintingEnabled(true);

        mDrawerExit = new PrimaryDrawerItem().withIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_power_settings_new_black_24px))
                .withName(R.string.drawer_exit)
                .withIconTintingEnabled(true);


        ProfileDrawerItem profileDrawerItem = new ProfileDrawerItem().withName("www.maps.example").withEmail("twitter: @example_dev").withIcon(R.mipmap.ic_launcher);

        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(getActivity())
                .withHeaderBackground(R.drawable.background_nav)
                .withSelectionListEnabledForSingleProfile(false)
                .withThreeSmallProfileImages(false)
                .withOnlySmallProfileImagesVisible(true)
                .withTextColor(Color.WHITE)
                .addProfiles(profileDrawerItem)
                .build();
        //if you want to update the items at a later time it is recommended to keep it in a variable
        mDrawer = new DrawerBuilder()
                .withActivity(getActivity())
                .withToolbar(mToolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        mDrawerSkins,
                        new DividerDrawerItem(),
                        mDrawerFavorite,
                        mDrawerNew,
                        mDrawerTranslate,
                        mDrawerAbout,
                        new DividerDrawerItem(),
                        mDrawerExit

                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {

                        // Badges are recomputed on every open. The favorites badge counts table
                        // rows, including ids missing from the current list. For example, a load
                        // of 120 entries with 3 flagged new shows 120 and 3.
                        mDrawer.updateBadge(mDrawerSkins.getIdentifier(), new StringHolder(String.valueOf(mCountAllSkin)));
                        List<SqlSkinFavorite> list = new Select().from(SqlSkinFavorite.class).execute();
                        mDrawer.updateBadge(mDrawerFavorite.getIdentifier(), new StringHolder(String.valueOf(list.size())));
                        int countNewskin = 0;
                        if (mDataList.size() != 0) {
                            for (int i = 0; i < mDataList.size(); i++) {
                                if (mDataList.get(i).newskin)
                                    countNewskin++;
                            }
                        }
                        mDrawer.updateBadge(mDrawerNew.getIdentifier(), new StringHolder(String.valueOf(countNewskin)));
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        switch (position) {
                            case 1:
                                setItemsAfterCloseSearch(mDataList);
                                mSpinner.setVisibility(View.VISIBLE);
                                mToolbar.setTitle(R.string.maps_title);
                                mFab.show();
                                mDrawer.closeDrawer();
                                mRecycleView.scrollToPosition(0);
                                mSwipeRefreshLayout.setEnabled(true);
                                break;

                            case 3:
                                mSpinner.setVisibility(View.GONE);
                                // Search is collapsed before filtering because the collapse
                                // listener calls setItemsAfterCloseSearch, which would otherwise
                                // replace the favorites list with the category list.
                                if (!searchView.isIconified()) {
                                    searchItem.collapseActionView();
                                }
                                setFavoriteSkins();
                                mToolbar.setTitle(R.string.drawer_favorite);
                                mFab.hide();
                                mDrawer.closeDrawer();
                                mRecycleView.scrollToPosition(0);
                                mSwipeRefreshLayout.setEnabled(false);
                                break;

                            case 4:
                                // Collapsed first, as for favorites.
                                if (!searchView.isIconified()) {
                                    searchItem.collapseActionView();
                                }
                                setNewSkins();
                                mSpinner.setVisibility(View.GONE);
                                mToolbar.setTitle(R.string.maps_title_new);
                                mFab.hide();
                                mDrawer.closeDrawer();
                                mRecycleView.scrollToPosition(0);
                                mSwipeRefreshLayout.setEnabled(false);
                                break;

                            case 6:
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                // Create and show the dialog.
                                DialogAbout dialog = new DialogAbout();
                                ft.add(dialog, "about");
                                ft.commitAllowingStateLoss();

                                // About and exit are actions, not modes. The highlight goes back
                                // to the current mode, and false keeps the click listener from
                                // firing again.
                                mDrawer.setSelectionAtPosition(mSelectedPosition, false);
                                mDrawer.closeDrawer();

                                break;

                            case 8:
                                mDrawer.setSelectionAtPosition(mSelectedPosition, false);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                                // set title
                                alertDialogBuilder.setTitle(getString(R.string.edit_save));

                                // set positive button: open the store page
                                alertDialogBuilder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        try {
                                            // Opens the store page through the market scheme.
                                            // Without an app to handle it, startActivity throws
                                            // ActivityNotFoundException, which is caught to show a
                                            // toast.
                                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                            Intent in = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(in);
                                        } catch (ActivityNotFoundException anfe) {
                                            Toast toast = Toast.makeText(getActivity(), "Couldn't launch the Google Play market", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                        // count_launch is stored as 10 whether or not the store
                                        // page opened.
                                        editor.putInt("count_launch", 10);
                                        editor.apply();
                                    }

                                });

                                // set neutral button: close the app
                                alertDialogBuilder.setNeutralButton(R.string.edit_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // The neutral button finishes the host activity after
                                        // closing the dialog.
                                        getActivity().finish();
                                    }
                                });

                                // set negative button: dismiss
                                alertDialogBuilder.setNegativeButton(R.string.edit_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialogBuilder.show();
                                break;
                        }
                        // Only the list modes become the current mode. About and exit leave
                        // mSelectedPosition unchanged.
                        if (position == 1 || position == 3 || position == 4) {
                            mSelectedPosition = position;
                        }
                        // Returning true tells the drawer the click was handled, so each case
                        // closes the drawer itself where it needs to.
                        return true;
                    }
                })
                .build();
        // Highlights the saved mode without firing the click listener, so the list is not filtered
        // twice here.
        mDrawer.setSelectionAtPosition(mSelectedPosition, false);

        // Assign LisenerTo SearchView
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Collapsing always restores the category-filtered list, whatever the mode, which
                // is why the favorites and new cases collapse before they filter.
                isSearchSelected = true;
                mFab.hide();
                return true;

            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mFab.show();
                isSearchSelected = false;
                setItemsAfterCloseSearch(mDataList);
                return true;
            }
        });
        // The toolbar search icon stays hidden, so search opens only through the fab expanding the
        // action view.
        searchItem.setVisible(false);

        // The spinner reports its initial selection once it is laid out, and that first callback
        // is among those mSpinnerSelections counts without scrolling.
        mSpinner.setAdapter(spinnerArrayAdapter);
        mSpinner.setOnItemSelectedListener(this);
        mToolbar.setTitleTextColor(Color.WHITE);

        // The adapter starts with no items and shares the mapsInfos instance that updateNames
        // refills.
        mArtistAdapter = new ArtistAdapter(null, this, mapsInfos);
        mRecycleView.setAdapter(mArtistAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecycleView.setLayoutManager(linearLayoutManager);

        mToolbar.setTitle(R.string.maps_title);

        // A restored favorites or new mode is applied again from the restored mDataList, because
        // neither mode triggers a network load.
        if (mSelectedPosition == 3) {
            mSpinner.setVisibility(View.GONE);
            mToolbar.setTitle(R.string.drawer_favorite);
            mFab.hide();
            setFavoriteSkins();
        }
        if (mSelectedPosition == 4) {
            mToolbar.setTitle(R.string.maps_title_new);
            mSpinner.setVisibility(View.GONE);
            mFab.hide();
            setNewSkins();
        }


        // Each hint is shown until it is acknowledged. helper1 is set by tapping its bubble or the
        // fab, and helper2 by tapping its bubble.
        boolean searchHelperShown = mPrefs.getBoolean("helper1", false);
        boolean categoryHelperShown = mPrefs.getBoolean("helper2", false);
        if (!searchHelperShown) {
            mSearchHelper = new LeBubbleTextViewHelper(getActivity().getString(R.string.helper_search), 0.5f, LeBubbleView.ArrowDirection.RIGHT);
            mSearchHelper.init(mFab);
            mSearchHelper.getBubbleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mSearchHelper.dismissBubblePopupWindow();
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("helper1", true);
                    editor.apply();
                }
            });
        }
        if (!categoryHelperShown) {
            mCategoryHelper = new LeBubbleTextViewHelper(getActivity().getString(R.string.helper_category), 0.9f, LeBubbleView.ArrowDirection.TOP);
            mCategoryHelper.init(mSpinner);
            mCategoryHelper.getBubbleView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCategoryHelper.dismissBubblePopupWindow();
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("helper2", true);
                    editor.apply();
                }
            });
        }
            // The bubbles are shown after the fab's next layout pass, when anchor positions are
            // known. Any exception from showing them is printed and not rethrown.
            mFab.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!searchHelperShown) {
                            mSearchHelper.show();
                        }
                        if (!categoryHelperShown) {
                            mCategoryHelper.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // load_skins asks for a forced reload. It is cleared once the request is queued, and
            // the count drops to 0 until a response sets it again.
            boolean refresh = mPrefs.getBoolean("load_skins", false);
            // A network load runs on first creation, after a new-map launch, or on a forced
            // refresh. Otherwise a recreated fragment shows its restored list without a request.
            if (savedInstanceState == null || ifNewSkin || refresh) {
                setRequestQueue(mRequestQueue, mArtistAdapter, true);
                if (refresh) {
                    mCountAllSkin = 0;
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("load_skins", false);
                    editor.apply();
                }
            }
        }

        @Override
        public void onSaveInstanceState (Bundle outState){
            super.onSaveInstanceState(outState);
            // Bridge stores the @State fields. The mode and the count are written directly under
            // the keys onViewCreated reads back.
            Bridge.saveInstanceState(this, outState);
            outState.putInt("drawaer_favorite", mSelectedPosition);
            outState.putInt("all_count_skins", mCountAllSkin);

        }


        private void setRequestQueue(final RequestQueue requestQueue, final ArtistAdapter rvAdapter,
                final boolean showprogress){
            // The progress bar belongs to the activity layout. It is shown only for loads that ask
            // for it, while a swipe refresh uses the layout's own indicator.
            final ProgressBar progressBar = getActivity().findViewById(R.id.progressBar);
            if (showprogress)
                progressBar.setVisibility(View.VISIBLE);
            JsonArrayRequest request = new JsonArrayRequest("https://maps.example/maps/data-full.json",
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // An empty array changes nothing: the list, the count and both
                            // indicators keep their current state.
                            if (response.length() > 0) {

                                mDataList.clear();
                                mCountAllSkin = response.length();
                                // Elements are parsed from last to first, so [A, B, C] becomes C,
                                // B, A in mDataList. An element that fails to parse is skipped and
                                // the loop goes on.
                                for (int i = response.length(); i > 0; i--) {
                                    try {
                                        dataToArray(response, i - 1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The list shown may be a filtered copy, so the chosen category is
                                // applied again to the new data.
                                if (mSelectedPosition == 1 && !isSearchSelected)
                                    setItemsAfterCloseSearch(mDataList);
                                rvAdapter.notifyDataSetChanged();
                                if (ifNewSkin) {
                                    // Selecting position 4 with true fires the click listener,
                                    // which switches to new-maps mode exactly as a user tap would.
                                    mDrawer.setSelectionAtPosition(4, true);
                                    ifNewSkin = false;
                                }
                                mSwipeRefreshLayout.setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                    // After the retries fail, the fragment falls back to the body Volley cached
                    // for the same URL. With no cached entry nothing is changed.
                    if (requestQueue.getCache().get("https://maps.example/maps/data-full.json") != null) {
                        mDataList.clear();
                        // The cached bytes are decoded with the platform's default charset.
                        setDataFromCache(rvAdapter, new String(requestQueue.getCache().get("https://maps.example/maps/data-full.json").data));
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            // Timeout of 2500 ms with 3 retries. Volley adds timeout × multiplier on each retry,
            // so multiplier 1.0 doubles it: 2500, 5000, 10000 and 20000 ms over up to four
            // attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, 3, 1.0f));
            requestQueue.add(request);
            // The counter read starts as soon as the request is queued, in parallel with the
            // download and not after it.
            updateNames();
        }


        /**
         * Parses in the same reverse order as the network path but does not reapply the category.
         * Unlike that path, one bad element ends the loop, keeping only the elements parsed before
         * it.
         */
        private void setDataFromCache (ArtistAdapter rvAdapter, String dataFromCache){
            if (dataFromCache != null) {
                JSONArray response = null;
                try {
                    response = new JSONArray(dataFromCache);
                    mCountAllSkin = response.length();
                    for (int i = response.length() - 1; i > -1; i--) {
                        dataToArray(response, i);
                    }
                    rvAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getActivity(), R.string.internet_issue, Toast.LENGTH_SHORT).show();
            }
        }


        /**
         * Copies only fields that are present and not null, so missing fields keep the
         * ParseJsonModel defaults. The new flag is set to false explicitly when absent.
         */
        private void dataToArray (JSONArray jsonArray,int i) throws JSONException {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            ParseJsonModel model = new ParseJsonModel();
            if (!jsonObject.isNull("name")) {
                model.name = jsonObject.getString("name");
            }
            if (!jsonObject.isNull("category")) {
                model.category = jsonObject.getString("category");
            }
            if (!jsonObject.isNull("youtubeurl")) {
                model.urlYoutube = jsonObject.getString("youtubeurl");
            }
            if (!jsonObject.isNull("desc")) {
                model.desc = jsonObject.getString("desc");
            }
            if (!jsonObject.isNull("rating")) {
                model.rating = jsonObject.getDouble("rating");
            }
            if (!jsonObject.isNull("url")) {
                model.urlDownload = jsonObject.getString("url");
            }
            if (!jsonObject.isNull("urls")) {
                // urls is an array of objects, each probed for keys url0 to url9. Every value
                // found is appended in array order, then key order: [{"url0":a,"url2":b}] gives
                // [a, b]. Keys from url10 on are ignored.
                JSONArray urlArray = jsonObject.optJSONArray("urls");
                for (int j = 0; j < urlArray.length(); j++) {
                    JSONObject urlObject = urlArray.getJSONObject(j);
                    for (int k = 0; k < 10; k++) {
                        if (!urlObject.isNull("url" + k)) {
                            model.urlsImages.add(urlObject.getString("url" + k));
                        }
                    }
                }
            }
            if (!jsonObject.isNull("id")) {
                model.id = jsonObject.getInt("id");
            }
            if (!jsonObject.isNull("new")) {
                model.newskin = jsonObject.getBoolean("new");
            } else {
                model.newskin = false;
            }
            mDataList.add(model);

        }


        /**
         * position is the spinner index. The label is stored in chosenCategory so that later loads
         * and search collapses apply it again. Index 0 hands mDataList itself to the adapter.
         */
        private void setDataFromCategory (ArrayList < ParseJsonModel > dataList,int position){

            ArrayList<ParseJsonModel> temporarilyDataList = new ArrayList<>();
            chosenCategory = String.valueOf(ConstantManager.ARRAY_CATEGORY.values()[position]);
            if (dataList.size() != 0) {
                if (!chosenCategory.equals(String.valueOf(ConstantManager.ARRAY_CATEGORY.values()[0]))) {
                    // count starts at -1 and is raised before each add, so every insert index
                    // equals the list's current size. This works as an append and keeps the source
                    // order.
                    int count = -1;
                    for (int i = 0; i < dataList.size(); i++) {
                        // Exact, case-sensitive match on the category string.
                        if (dataList.get(i).category.equals(chosenCategory)) {
                            count++;
                            temporarilyDataList.add(count, dataList.get(i));
                        }
                    }
                    mArtistAdapter.setItems(temporarilyDataList);
                } else {
                    mArtistAdapter.setItems(dataList);
                }
            } else {
                mArtistAdapter.setItems(dataList);
            }
            mArtistAdapter.notifyDataSetChanged();
        }


        /**
         * Same filter as setDataFromCategory, but it reuses the stored chosenCategory instead of a
         * spinner position.
         */
        private void setItemsAfterCloseSearch (ArrayList < ParseJsonModel > dataList){
            ArrayList<ParseJsonModel> temporarilyDataList = new ArrayList<>();
            if (chosenCategory == null) {
                chosenCategory = String.valueOf(ConstantManager.ARRAY_CATEGORY.values()[0]);
            }
            if (dataList.size() != 0 && !chosenCategory.equals(String.valueOf(ConstantManager.ARRAY_CATEGORY.values()[0]))) {
                int count = -1;
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).category.equals(chosenCategory)) {
                        count++;
                        temporarilyDataList.add(count, dataList.get(i));
                    }
                }
                mArtistAdapter.setItems(temporarilyDataList);
            } else {
                mArtistAdapter.setItems(dataList);
            }
            mArtistAdapter.notifyDataSetChanged();
        }


        private void setDataFromSearchQuery (ArrayList < ParseJsonModel > dataList, String query){
            // A null query or an empty list leaves the adapter untouched.
            if (dataList.size() != 0 && query != null) {
                ArrayList<ParseJsonModel> searchDataList = new ArrayList<>();
                int count = -1;
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).name.toLowerCase().contains(query)) {
                        count++;
                        searchDataList.add(count, dataList.get(i));
                    }
                }
                mArtistAdapter.setItems(searchDataList);
                mArtistAdapter.notifyDataSetChanged();
            }
        }

        /**
         * The outer loop keeps the favorites table's order. Each row matches the first mDataList
         * entry with the same id, and rows with no match are skipped: rows 7, 9, 3 with only 7 and
         * 3 loaded show 7, then 3.
         */
        private void setFavoriteSkins () {
            List<SqlSkinFavorite> list = new Select().from(SqlSkinFavorite.class).execute();
            if (list.size() != 0) {
                ArrayList<ParseJsonModel> temporarilyDataList = new ArrayList<>();
                int count = -1;
                for (int i = 0; i < list.size(); i++) {
                    for (int b = 0; b < mDataList.size(); b++) {
                        if (mDataList.get(b).id == list.get(i).skin) {
                            count++;
                            temporarilyDataList.add(count, mDataList.get(b));
                            break;
                        }
                    }
                }

                mArtistAdapter.setItems(temporarilyDataList);
                mArtistAdapter.notifyDataSetChanged();
            } else {
                // With no favorite rows the adapter gets null, the same as its initial state, and
                // a toast explains the empty screen.
                mArtistAdapter.setItems(null);
                Toast.makeText(getActivity(), "doesn't have favorites maps", Toast.LENGTH_SHORT).show();
                mArtistAdapter.notifyDataSetChanged();
            }
        }


        private void setNewSkins () {
            if (mDataList.size() != 0) {
                ArrayList<ParseJsonModel> temporarilyDataList = new ArrayList<>();
                int count = -1;
                for (int i = 0; i < mDataList.size(); i++) {
                    if (mDataList.get(i).newskin) {
                        count++;
                        temporarilyDataList.add(count, mDataList.get(i));
                    }
                }
                mArtistAdapter.setItems(temporarilyDataList);
                mArtistAdapter.notifyDataSetChanged();
                // count still at -1 means no entry carries the new flag, so the list is empty and
                // the same toast as the no-data case is shown.
                if (count == -1)
                    Toast.makeText(getActivity(), "doesn't have new maps", Toast.LENGTH_SHORT).show();
            } else {
                mArtistAdapter.setItems(null);
                Toast.makeText(getActivity(), "doesn't have new maps", Toast.LENGTH_SHORT).show();
                mArtistAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemSelected (AdapterView < ? > parent, View view,int position, long id){
            // Selections are ignored in favorites and new modes, where the spinner is hidden.
            if (!(mSelectedPosition == 3 || mSelectedPosition == 4)) {
                // The first two callbacks only raise the counter to 2, and from the third on each
                // selection also scrolls to the top. Either way the category filter is applied.
                if (mSpinnerSelections >= 2) {
                    mRecycleView.scrollToPosition(0);
                } else
                    mSpinnerSelections++;
                setDataFromCategory(mDataList, position);
            }
        }

        @Override
        public void onNothingSelected (AdapterView < ? > parent){

        }


        /**
         * Fetches a message array on its own queue and stores each non-null id under
         * intent_new_skin, so the last element with an id wins. Nothing runs once the activity is
         * finishing.
         */
        private void writeNewSkin () {
            if (!getActivity().isFinishing()) {
                RequestQueue requestQueue = Volley.newRequestQueue(getContext());
                JsonArrayRequest request = new JsonArrayRequest("https://www.maps.example/sfm/msg.json",
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                if (response.length() > 0) {
                                    JSONObject jsonObject = null;
                                    for (int i = 0; i < response.length(); i++) {
                                        try {
                                            jsonObject = response.getJSONObject(i);
                                            if (!jsonObject.isNull("id")) {
                                                SharedPreferences.Editor editor = mPrefs.edit();
                                                editor.putInt("intent_new_skin", jsonObject.getInt("id"));
                                                editor.apply();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1.0f));
                requestQueue.add(request);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent (HeightBanner event){
            // message is used as the top margin in pixels. The cast requires the swipe layout's
            // parent to be a CoordinatorLayout.
            if (mSwipeRefreshLayout != null) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mSwipeRefreshLayout.getLayoutParams();
                params.setMargins(0, event.message, 0, 0);
                mSwipeRefreshLayout.setLayoutParams(params);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent (NeedUpdateItem event){
            if (mRecycleView != null) {
                // The optional map is stored in the adapter under key, then only the row at index
                // message is redrawn.
                if (event.maps != null)
                mArtistAdapter.putDownloadsInToMap(event.key, event.maps);
                mRecycleView.getAdapter().notifyItemChanged(event.message);
            }
        }

        @Override
        public void onRefresh () {
            // Reloads after 1000 ms without the progress bar. The swipe indicator is turned off
            // only by a non-empty successful response.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen may have been left during the delay.
                    if (isAdded()) {
                        setRequestQueue(mRequestQueue, mArtistAdapter, false);
                    }
                }
            }, 1000);

        }

        private void updateNames () {
            // The one-off read rebuilds mapsInfos. Every child key must parse as an int, or
            // Integer.valueOf throws. The adapter gets setMap once the loop reaches the last
            // child: with 50 children, on the 50th.
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mapsInfos.clear();
                    int count = 0;
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        MapsInfo map = data.getValue(MapsInfo.class);
                        mapsInfos.put(Integer.valueOf(data.getKey()), map);
                        count++;
                        // With zero children the loop never runs, so mapsInfos stays cleared and
                        // setMap is not called.
                        if (count >= dataSnapshot.getChildrenCount()) {
                            mArtistAdapter.setMap(mapsInfos);
                        }

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // The previous listener is removed first, so repeated loads keep exactly one live
            // listener.
            if (mChildEventListener != null) {
                mLiveDatabase.removeEventListener(mChildEventListener);
            }
            mChildEventListener = mLiveDatabase.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    MapsInfo mapsInfo = dataSnapshot.getValue(MapsInfo.class);
                    if (mapsInfo != null) {
                        // Only entries already known whose countView or countDownload changed are
                        // replaced and redrawn. Keys not yet read wait for the next full read.
                        if (mapsInfos.get(Integer.valueOf(dataSnapshot.getKey())) != null) {
                            if (mapsInfos.get(Integer.valueOf(dataSnapshot.getKey())).countView != mapsInfo.countView || mapsInfos.get(Integer.valueOf(dataSnapshot.getKey())).countDownload != mapsInfo.countDownload) {
                                mapsInfos.put(Integer.valueOf(dataSnapshot.getKey()), mapsInfo);
                                mArtistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        @Override
        public void onDestroy () {
            super.onDestroy();
            Bridge.clear(this);
            // The live listener is detached, and the shared request queue is stopped so its
            // dispatchers process no further requests.
            if (mChildEventListener != null) {
                mLiveDatabase.removeEventListener(mChildEventListener);
            }
            if (mRequestQueue != null) {
                mRequestQueue.stop();
            }
        }

    }
