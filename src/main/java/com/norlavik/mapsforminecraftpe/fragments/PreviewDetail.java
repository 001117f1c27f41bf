/*
 * Shows one map's preview in a dialog, with its title, category, description, screenshots, a
 * favorite toggle and four other maps picked at random. The action button downloads the map's zip
 * into the worlds folder on external storage, then unpacks it there; once that succeeds, the same
 * button launches the game's package instead. The download and unzip tasks share mProgressDialog,
 * mFile and the orientation lock. Unzipping is chained from the download's onPostExecute, and a
 * successful unzip sets ifUnzip and raises the map's download count in the Firebase database. On
 * first creation the description may be translated in the background, and onSaveInstanceState
 * keeps the translated text, the random picks and the unzip state across recreation.
 */
package com.norlavik.mapsforminecraftpe.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.norlavik.mapsforminecraftpe.R;
import com.norlavik.mapsforminecraftpe.adapters.AlsoAdapter;
import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.NeedUpdateItem;
import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.ShowAdsNotify;
import com.norlavik.mapsforminecraftpe.models.MapsInfo;
import com.norlavik.mapsforminecraftpe.models.ParseJsonModel;
import com.norlavik.mapsforminecraftpe.ormmodels.SqlSkinFavorite;
import com.norlavik.mapsforminecraftpe.utils.NetworkStatusChecker;
import com.norlavik.mapsforminecraftpe.utils.RecyclerItemClickListener;
import com.norlavik.mapsforminecraftpe.utils.RequestPermission;
import com.norlavik.mapsforminecraftpe.utils.TranslatorBackgroundTask;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog fragment built by newInstance; onCreate reads its arguments and onCreateDialog builds the
 * whole view, so any field set from arguments must be read in onCreate before onCreateDialog uses
 * it.
 */
public class PreviewDetail extends DialogFragment {
    private AppCompatButton button;
    private LinearLayout mMain;
    private String mDesc, mName, mCategory;
    private TextView desc, title, category;
    /**
     * The zip written by DownloadFileAsync; it is set only after the target path passes
     * isInsideFolder, and UnZipFileAsync deletes it after a successful unzip.
     */
    private File mFile;
    private ProgressDialog mProgressDialog;
    /**
     * Screenshot addresses from mData; empty entries are skipped when the image views are built.
     */
    private ArrayList<String> urls;
    /**
     * True once the map has been unpacked; it switches the button from downloading to launching
     * and is saved under "unzip".
     */
    private boolean ifUnzip = false;
    private ParseJsonModel mData;
    private ScrollView mScrollView;
    private ImageButton mLike;
    private Bitmap mMainBitmap;
    private DatabaseReference mDatabase;
    private int mPosition;
    /**
     * Filled only inside the download count transaction, so it stays null unless that transaction
     * read an existing node.
     */
    private MapsInfo maps;
    /**
     * Full candidate list passed in through the arguments; each "also" preview opened from here
     * gets the same list.
     */
    private ArrayList<ParseJsonModel> mAlsoItems;
    private RecyclerView mRecycleView;
    private AlsoAdapter mAlsoAdapter;
    /**
     * The four suggestions shown in the horizontal list; drawn once, then restored from the saved
     * state under "random".
     */
    ArrayList<ParseJsonModel> randomItems = new ArrayList<>();
    /**
     * True when mDesc holds a translated text, so a recreated dialog adds the translation credit
     * link again.
     */
    private boolean ifTranslate = false;


    /**
     * Packs the shown map, the candidate list and a position into the arguments bundle, which the
     * fragment manager keeps across recreation, unlike plain fields.
     */
    public static PreviewDetail newInstance(ParseJsonModel model, ArrayList<ParseJsonModel> also, int adapter_position) {
        PreviewDetail fragment = new PreviewDetail();
        Bundle args = new Bundle();
        args.putParcelableArrayList("parce", also);
        args.putParcelable("key", model);
        args.putInt("pos", adapter_position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database reference points at the "mapsinfo" node; the per-map child is chosen later
        // by mData.id.
        mData = getArguments().getParcelable("key");
        mAlsoItems = getArguments().getParcelableArrayList("parce");
        mPosition = getArguments().getInt("pos");
        mDatabase = FirebaseDatabase.getInstance().getReference().child("mapsinfo");
    }

    /**
     * Builds the dialog's content view and wires every listener; a non-null savedInstanceState
     * means recreation, so the description, translation flag, unzip state and random picks come
     * from the bundle instead of mData or a new draw.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.previewcard, null);
        mName = mData.name;
        mCategory = mData.category;
        urls = mData.urlsImages;
        if (savedInstanceState == null) {
            mDesc = mData.desc;
        } else {
            mDesc = savedInstanceState.getString("desc_preview");
            ifTranslate = savedInstanceState.getBoolean("translate");
        }
        button = view.findViewById(R.id.button);
        // The unzip state must be restored before the button listener can run, since the listener
        // branches on ifUnzip.
        if (savedInstanceState != null) {
            ifUnzip = savedInstanceState.getBoolean("unzip");
            if (ifUnzip) {
                setButtonOpenMC();
            }
        }
        // Every tap needs a network connection and an installed game, even when the map is already
        // unpacked and only a launch is wanted.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkStatusChecker.isNetworkAvailable(getContext())) {
                    Toast.makeText(getActivity(), R.string.internet_issue, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A null launch intent means no activity of that package can be started, so
                // nothing else is tried.
                Intent startMinecraft = getActivity().getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
                if (startMinecraft == null) {
                    Toast.makeText(getContext(), R.string.error_instal_mc, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ifUnzip) {
                    if (startMinecraft != null) {
                        // Stopping the game's background process first makes it start fresh;
                        // killBackgroundProcesses can throw, for example without the needed
                        // permission, and that is only logged before the launch goes on.
                        try {
                            ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses("com.mojang.minecraftpe");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startActivity(startMinecraft);
                    }
                } else {
                    // Without write permission the tap only asks for it; the download starts on a
                    // later tap once the permission is granted.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        RequestPermission.setWriteExternalPermission(getContext());
                    } else {
                        startDownload();
                    }
                }
            }
        });
        title = view.findViewById(R.id.previewTitle);
        category = view.findViewById(R.id.previewCategory);
        desc = view.findViewById(R.id.previewDesc);
        // On recreation after a translation, the saved translated text gets the same credit link
        // that the translation task added.
        if (ifTranslate) {
            String indicated_text = getString(R.string.string_copyright_yandex);
            SpannableString str = new SpannableString(mDesc + "\n" + indicated_text);
            // The span runs from the end of the description to the end of the string, so it covers
            // the newline and the credit; for a 10-character description and a 20-character credit
            // the string has 31 characters and the span is 10 to 31.
            str.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://translate.yandex.ru/"));
                            startActivity(intent);
                        }

                        // Paints the link in the description's own text color instead of the
                        // default link color.
                        @Override
                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                            super.updateDrawState(ds);
                            ds.setColor(desc.getCurrentTextColor());

                        }
                    },
                    mDesc.length(), mDesc.length() + indicated_text.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what lets a ClickableSpan receive taps; the transparent
            // highlight hides the tap flash.
            desc.setMovementMethod(LinkMovementMethod.getInstance());
            desc.setHighlightColor(Color.TRANSPARENT);
            desc.setText(str);
        } else {
            desc.setText(mDesc);
            desc.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        mMain = view.findViewById(R.id.imagesBlock);
        mLike = view.findViewById(R.id.faroviteButtonCard);
        mScrollView = view.findViewById(R.id.scrollViewCard);
        mRecycleView = view.findViewById(R.id.alsoItems);

        // Draws four distinct indices whose items are named differently from the shown map; with s
        // = 10 and n = 3, any n2 of 3, or one with the same name, is drawn again.
        if (savedInstanceState == null) {
            Random rand = new Random();
            // The list must not be empty, since nextInt(0) throws, and it needs four items named
            // differently from mData, or a draw loop keeps going.
            int s = mAlsoItems.size();
            int n = rand.nextInt(s);
            while (mAlsoItems.get(n).name.equals(mData.name)) {
                n = rand.nextInt(s);
            }
            int n2 = rand.nextInt(s);
            while (n == n2 || mAlsoItems.get(n2).name.equals(mData.name)) {
                n2 = rand.nextInt(s);
            }
            int n3 = rand.nextInt(s);
            while (n2 == n3 || n == n3 || mAlsoItems.get(n3).name.equals(mData.name)) {
                n3 = rand.nextInt(s);
            }
            int n4 = rand.nextInt(s);
            while (n3 == n4 || n2 == n4 || n == n4 || mAlsoItems.get(n4).name.equals(mData.name)) {
                n4 = rand.nextInt(s);
            }
            randomItems.add(mAlsoItems.get(n));
            randomItems.add(mAlsoItems.get(n2));
            randomItems.add(mAlsoItems.get(n3));
            randomItems.add(mAlsoItems.get(n4));
        } else {
            randomItems = savedInstanceState.getParcelableArrayList("random");
        }
        mAlsoAdapter = new AlsoAdapter(randomItems);
        mRecycleView.setAdapter(mAlsoAdapter);

        // Tapping a suggestion closes this preview and opens a new one for that item with the same
        // candidate list.
        mRecycleView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                dismiss();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // commitAllowingStateLoss lets the transaction commit even if the activity state
                // has already been saved.
                ft.add(PreviewDetail.newInstance(randomItems.get(position), mAlsoItems, mData.id), "preview");
                ft.commitAllowingStateLoss();
                EventBus.getDefault().post(new ShowAdsNotify(1));
            }
        }));
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecycleView.setLayoutManager(lm);
        title.setText(mName);
        category.setText(mCategory);
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                // Each non-empty address gets its own ImageView that Picasso fills later, stacked
                // in the images block in list order.
                if (!urls.get(i).isEmpty()) {
                    ImageView image = new ImageView(getContext());
                    // Reverse orientations get no layout params.
                    if (getScreenOrientation(getActivity()) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        newLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        // applyDimension returns pixels as a float and the cast truncates; at a
                        // density of 2.625, 4 dp gives 10.5 and so 10 pixels of bottom margin.
                        newLayoutParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                        image.setLayoutParams(newLayoutParams);
                    } else if (getScreenOrientation(getActivity()) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        newLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        // The negative margin pulls the next screenshot up over this one; at a
                        // density of 2, -12 dp is -24 pixels.
                        newLayoutParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -12, getResources().getDisplayMetrics()));
                        image.setLayoutParams(newLayoutParams);
                    }
                    Picasso.get()
                            .load(urls.get(i))
                            .into(image);
                    mMain.addView(image);
                }
            }
            if (savedInstanceState == null) {
                mScrollView.smoothScrollTo(0, 0);
            }
        }
        // Posting defers the scroll until after the pending layout, so the view ends at the top
        // once the added images are measured.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        // The heart starts filled or hollow from the favorites table, and the view tag records
        // that state for the click listener.
        SqlSkinFavorite sqlSkinFavorite = new SqlSkinFavorite();
        if (sqlSkinFavorite.ifFavorite(String.valueOf(mData.id))) {
            mLike.setBackgroundResource(R.drawable.ic_favorite_24dp);
            mLike.setTag("favorite_b");
        } else {
            mLike.setBackgroundResource(R.drawable.ic_favorite_outline_24dp);
            mLike.setTag("notfavorite_b");
        }
        mLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag decides the direction: a hollow heart becomes filled, grows from 1.7 to
                // 1 scale over 300 ms and saves a row; a filled heart becomes hollow and its rows
                // are deleted.
                if (v.getTag() == "notfavorite_b") {
                    v.setBackgroundResource(R.drawable.ic_favorite_24dp);
                    PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.7f, 1f);
                    PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.7f, 1f);
                    ObjectAnimator oa2 = ObjectAnimator.ofPropertyValuesHolder(v, p2, p1);
                    oa2.setDuration(300);
                    oa2.start();
                    v.setTag("favorite_b");
                    SqlSkinFavorite sqlSkinFavorite = new SqlSkinFavorite();
                    sqlSkinFavorite.skin = mData.id;
                    sqlSkinFavorite.save();
                } else {
                    v.setBackgroundResource(R.drawable.ic_favorite_outline_24dp);
                    v.setTag("notfavorite_b");
                    // Removes every favorites row whose skinid column equals this map's id.
                    new Delete().from(SqlSkinFavorite.class).where("skinid = ?", mData.id).execute();
                }
            }
        });
        // One progress dialog is shared by both tasks; it cannot be cancelled by the user and is
        // dismissed only in their onPostExecute.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage("Downloading file..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        ImageButton close = view.findViewById(R.id.previewClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        // The built view goes into an AlertDialog with the MyDialog style, which the fragment then
        // shows.
        return new AlertDialog.Builder(getActivity(), R.style.MyDialog)
                .setView(view)
                .setCancelable(true)
                .create();
    }

    /**
     * Entry point of the install chain: download, then unzip, then the download count update.
     */
    private void startDownload() {
        new DownloadFileAsync().execute(mData.urlDownload);
    }

    /**
     * Requests the orientation matching the current display rotation, so the screen keeps its
     * orientation while the download and unzip run; both tasks' onPostExecute set it back to
     * unspecified.
     */
    public void lockRotation(Context context) {
        int rotation = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            // Covers ROTATION_270 and any other value.
            default:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * Turns the action button into the launch button: red background, launch label and no
     * drawables.
     */
    private void setButtonOpenMC() {
        button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_red_500));
        button.setText(R.string.open_mc);
        button.setCompoundDrawables(null, null, null, null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts the optional translation; mDesc and desc come from onCreateDialog, and the null check
     * skips translation when mDesc was not set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String language = Locale.getDefault().getLanguage();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean enabled = preferences.getBoolean("translate_option", true);
        // Translation runs only on first creation, only when the "translate_option" preference is
        // on (default true) and only for a device language other than English; a recreated dialog
        // reuses the saved text instead.
        if (enabled && mDesc != null && !language.equals("en") && savedInstanceState == null) {
            if (NetworkStatusChecker.isNetworkAvailable(getContext())) {
                // The language pair is English to the device language; a German device gives
                // "en-de".
                String lang = "en-" + language;
                // The translation runs in the background, so the dialog shows at once; its result
                // replaces the description if the preview is still open. A null result leaves the
                // original description in place.
                TranslatorBackgroundTask translatorTask = new TranslatorBackgroundTask() {
                    @Override
                    protected void onPostExecute(String title) {
                        // isAdded keeps a result that arrives after the dialog was removed from
                        // touching getString or the views.
                        if (title != null && isAdded()) {
                            String indicated_text = getString(R.string.string_copyright_yandex);
                            SpannableString str = new SpannableString(title + "\n" + indicated_text);
                            mDesc = title;
                            // mDesc is replaced before the span is set, so the translated text is
                            // what onSaveInstanceState stores.
                            str.setSpan(
                                    new ClickableSpan() {
                                        @Override
                                        public void onClick(View textView) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("http://translate.yandex.ru/"));
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                                            super.updateDrawState(ds);
                                            ds.setColor(desc.getCurrentTextColor());

                                        }
                                    },
                                    title.length(), title.length() + indicated_text.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            desc.setMovementMethod(LinkMovementMethod.getInstance());
                            desc.setHighlightColor(Color.TRANSPARENT);
                            desc.setText(str);
                            ifTranslate = true;
                        }
                    }
                };
                translatorTask.execute(mDesc, lang);
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The entry animation is set only on first creation, so a recreated dialog appears without it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            this.getDialog().getWindow().getAttributes().windowAnimations = R.style.MyAnimation_Top;
        }
    }

    /**
     * Reports the position, the map id and maps, which is null unless the download count
     * transaction read an existing node.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().post(new NeedUpdateItem(mPosition, mData.id, maps));
    }

    /**
     * Keys read back by onCreateDialog are "desc_preview", "translate", "unzip" and "random".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("skin_preview", mPosition);
        outState.putString("title_preview", mName);
        outState.putString("category_preview", mCategory);
        outState.putString("desc_preview", mDesc);
        outState.putParcelableArrayList("random", randomItems);
        outState.putBoolean("unzip", ifUnzip);
        outState.putBoolean("translate", ifTranslate);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Unpacks the downloaded zip named by params[0] into the worlds folder and reports progress as
     * an entry count; a successful run marks the map installed and bumps its download count.
     */
    class UnZipFileAsync extends AsyncTask<String, String, String> {
        /**
         * Size of the copy buffer and of the buffered output stream, in bytes.
         */
        static final int BUFFER = 2048;

        /**
         * Reuses the dialog the download already shows, changing only its message and resetting
         * the bar to 0.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                if (mProgressDialog != null) {
                    mProgressDialog.setMessage(getString(R.string.unzip));
                    mProgressDialog.setProgress(0);
                }
            }
        }

        /**
         * Returns null on success; any exception, including a name that escapes the worlds folder,
         * ends the whole unzip.
         */
        @Override
        protected String doInBackground(String... params) {
            File outdir = new File(Environment.getExternalStorageDirectory() + "/games/com.mojang/minecraftWorlds/");
            // The same path DownloadFileAsync wrote, because onPostExecute there passes
            // mData.name.
            String location = Environment.getExternalStorageDirectory() + "/games/com.mojang/minecraftWorlds/" + params[0] + ".zip";
            try {
                if (!isInsideFolder(new File(location), outdir)) {
                    throw new IOException("Invalid map name: " + params[0]);
                }
                FileInputStream fin = new FileInputStream(location);
                try (ZipInputStream zin = new ZipInputStream(fin)) {
                    // The bar's maximum is the total entry count, directories included, matching
                    // n, which counts every entry read.
                    mProgressDialog.setMax(zipEntriesCount(location));
                    // The trailing separator keeps a sibling such as "minecraftWorlds2" from
                    // passing the prefix test.
                    String outdirPath = outdir.getCanonicalPath() + File.separator;
                    ZipEntry ze = null;
                    int n = 0;
                    // n counts skipped entries too, so the bar still reaches its maximum when some
                    // entries are not written.
                    while ((ze = zin.getNextEntry()) != null) {
                        File newFile = new File(outdir, ze.getName());
                        n++;
                        publishProgress(n + "");
                        // skip entries that would be written outside the worlds folder
                        if (!newFile.getCanonicalPath().startsWith(outdirPath)) {
                            continue;
                        }
                        // Files already on disk are left untouched, so unpacking a map a second
                        // time does not replace its files.
                        if (newFile.exists()) {
                            continue;
                        }
                        if (ze.isDirectory()) {
                            if (!newFile.exists()) {
                                newFile.mkdirs();
                            }
                            continue;
                        }
                        byte data[] = new byte[BUFFER];
                        // Archives need not list folders as entries of their own.
                        newFile.getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(newFile);
                        try (BufferedOutputStream dest = new BufferedOutputStream(fout, BUFFER)) {
                            int count;
                            // Copies the current entry only; read returns -1 at the end of that
                            // entry, not at the end of the archive.
                            while ((count = zin.read(data, 0, BUFFER)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Anything but null tells onPostExecute that the map was not installed.
                return e.toString();
            }

            // Null tells onPostExecute that every entry was processed without an exception.
            return null;
        }

        /**
         * Each value is the running entry count from doInBackground.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Finishes the chain on the main thread: releases the dialog and the orientation, then on
         * success switches the button, animates it and counts the download.
         */
        @Override
        protected void onPostExecute(String s) {
            // A null activity means the fragment is detached, so the dialog and views are left
            // alone.
            if (getActivity() == null) return;
            mProgressDialog.dismiss();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (s != null) {
                Toast.makeText(getActivity(), R.string.unzip_error, Toast.LENGTH_SHORT).show();
                return;
            }
            setButtonOpenMC();
            PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 2f, 1f);
            PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 2f, 1f);
            ObjectAnimator oa2 = ObjectAnimator.ofPropertyValuesHolder(button, p2, p1);
            oa2.setDuration(300);
            oa2.start();
            EventBus.getDefault().post(new ShowAdsNotify(1));
            // Runs as a Firebase transaction so concurrent downloads each add one instead of
            // overwriting each other.
            mDatabase.child(String.valueOf(mData.id)).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    maps = mutableData.getValue(MapsInfo.class);
                    // A missing node, or an empty local value on a first call, is committed as it
                    // is with no count written.
                    if (maps == null) {
                        return Transaction.success(mutableData);
                    }
                    // A stored count of 41 becomes 42.
                    maps.countDownload = maps.countDownload + 1;
                    mutableData.setValue(maps);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                }
            });
            // Set after success only, so a failed unzip keeps the button on the download path.
            ifUnzip = true;
            try {
                // The zip is no longer needed once unpacked; a failed delete is only logged.
                if (mFile.exists()) {
                    mFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens the archive separately just to read its entry count, and closes it before
         * returning.
         */
        int zipEntriesCount(String zipFileName) throws IOException {
            ZipFile zipFile = new ZipFile(zipFileName);
            int count = zipFile.size();
            zipFile.close();
            return count;
        }
    }

    /**
     * Downloads the URL in params[0] to the map's zip in the worlds folder, publishing percent
     * progress, and returns null on success or the error text on an IOException.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setMessage(getString(R.string.download_file));
            mProgressDialog.setMax(100);
            mProgressDialog.show();
            // The rotation lock is released by this task's onPostExecute on failure, or by the
            // unzip task's on success.
            lockRotation(getContext());
        }

        @Override
        protected String doInBackground(String... params) {
            int count;
            try {
                File worldsDir = new File(Environment.getExternalStorageDirectory() + "/games/com.mojang/minecraftWorlds/");
                // The file name comes from the map name, so isInsideFolder rejects a name such as
                // "../x" that would resolve outside the worlds folder.
                File target = new File(worldsDir, mData.name + ".zip");
                if (!isInsideFolder(target, worldsDir)) {
                    throw new IOException("Invalid map name: " + mData.name);
                }
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Content length in bytes, or -1 when the server does not send it.
                int length = connection.getContentLength();
                // A second connection is opened by openStream to read the body; the first one only
                // supplied the length.
                try (InputStream input = new BufferedInputStream(url.openStream(),
                        8192)) {
                    // createNewFile does nothing if the file exists, and FileOutputStream then
                    // truncates it, so an older zip is overwritten.
                    mFile = target;
                    mFile.createNewFile();
                    try (OutputStream output = new FileOutputStream(mFile)) {
                        byte data[] = new byte[1024];
                        // A long total avoids int overflow in total * 100 for files above about 21
                        // MB.
                        long total = 0;

                        while ((count = input.read(data)) != -1) {

                            // After 512 of 2048 bytes, the published value is 512 * 100 / 2048,
                            // that is 25.
                            total += count;
                            // An unknown (-1) or zero length gives no percentage.
                            if (length > 0)
                                publishProgress(""
                                        + (int) ((total * 100) / length));
                            output.write(data, 0, count);

                        }
                        output.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Anything but null tells onPostExecute that the download failed.
                return e.toString();
            }
            return null;
        }

        /**
         * Each value is a whole percent from 0 to 100, matching the maximum set in onPreExecute.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }


        @Override
        protected void onPostExecute(String s) {
            // Unzipping starts only after a download that ended without an IOException. A failed
            // one closes the progress dialog, frees the rotation and says so.
            if (s != null) {
                if (getActivity() != null) {
                    mProgressDialog.dismiss();
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    Toast.makeText(getActivity(), R.string.internet_issue, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The unzip gets the map name, not the file path, and rebuilds the path itself.
            new UnZipFileAsync().execute(mData.name);
        }
    }

    /**
     * onCreate reads mData from the arguments, so a value set here before onCreate is replaced.
     */
    public void setData(ParseJsonModel data) {
        this.mData = data;
    }

    /**
     * Canonical paths resolve ".." and links; appending the separator makes "/w/maps" accept
     * "/w/maps/a.zip" but not "/w/maps2/a.zip" or "/w/maps" itself.
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    /**
     * Turns the display rotation and size into an orientation constant, using whether the display
     * is taller than wide to tell a portrait-first device from a landscape-first or square one.
     */
    private int getScreenOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width
                || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            // A portrait-first phone at ROTATION_90 is wider than tall, so it lands here and gives
            // landscape; this branch never returns a reverse orientation.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // A landscape-first tablet at ROTATION_0, wider than tall, lands here and gives
            // landscape; 180 and 270 map to the reverse orientations.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }
}
