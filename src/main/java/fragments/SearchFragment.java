/*
 * Searches live TV, VOD and series, or programme guide (EPG) entries, for a typed query and shows
 * the hits as vertical category rows, each holding a horizontal strip of cards. A button tap
 * checks the query, switches to the loading panel and hands the query and flags to a SearchTask
 * run on a new thread. The public lists liveTvResults, vodResults, seriesResults and epgResults
 * are what the adapters read, and card clicks index those same lists by position. CategoryAdapter
 * gives each row an inner adapter chosen by category_id. Card sizes are computed in onCreateView,
 * before any card is bound, and every card adapter reads them.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.nathnetwork.orplayer.MovieInfoActivity;
import com.nathnetwork.orplayer.ORPlayerMainActivity;
import com.nathnetwork.orplayer.ORPlayerSpeedyLinearLayoutManager;
import com.nathnetwork.orplayer.PlayStreamEPGActivity;
import com.nathnetwork.orplayer.SeriesActivity;
import com.nathnetwork.orplayer.encryption.Encrypt;
import com.nathnetwork.orplayer.util.Config;
import com.nathnetwork.orplayer.util.Methods;
import com.nathnetwork.orplayer.util.ORPlayerLinearLayoutManager;
import com.studio.atvxc.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import settings.Settings;
import storage.LocalStore;

/**
 * State lives in public fields that the inner adapters and holders read through the enclosing
 * instance. The adapters and CategoryViewHolder are inner classes because they call
 * requireContext(), openVodItem, openSeriesItem or read fragment fields. The two static holders
 * only look up their own views.
 */
public class SearchFragment extends Fragment {


    /**
     * Real display size in pixels, set once in onCreateView and used only to derive the card size.
     */
    public int screenHeight;
    public int screenWidth;
    /**
     * Integer division of densityDpi by the default 160, so fractions are dropped: 480 dpi gives
     * 3, 420 dpi gives 2, 240 dpi gives 1, and anything under 160 dpi gives 0.
     */
    public int densityScale;
    /**
     * VOD and series cards use cardWidth by cardHeight. Live cards use cardWidth on both sides.
     * Each bind applies these values, so they must be set before the first bind.
     */
    public int cardHeight;
    public int cardWidth;

    /**
     * Each entry maps field names to string values. The card adapters and click handlers index
     * these lists by adapter position, so a list must not change order between binding a card and
     * clicking it.
     */
    public ArrayList<HashMap<String, String>> liveTvResults = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> vodResults = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> seriesResults = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> epgResults = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> searchResults;
    public ArrayList<HashMap<String, String>> recentResults = new ArrayList<HashMap<String, String>>();
    /**
     * Stream id of the VOD item opened most recently, written by openVodItem.
     */
    public String selectedStreamId = "";

    public LinearLayout searchResultsView, progressLayout;

    public ListView listView;

    public LinearLayoutManager resultsLayoutManager;

    public FrameLayout searchHolder;
    public Button searchTvVodSeriesButton, searchEpgButton, cancelButton;
    public EditText searchEditText;
    public ImageButton searchButton;

    public ORPlayerLinearLayoutManager vodLayoutManager;
    /**
     * Loaded in onCreateView. The live-card click reads its "streamFormat" entry to pick the file
     * extension of a built stream URL.
     */
    public SharedPreferences prefs;
    public RecyclerView resultsRecycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);


        resultsRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerview_main_search);
        // One category per vertical row, laid out from the top because stackFromEnd is false. Each
        // row nests its own horizontal RecyclerView (see CategoryViewHolder).
        resultsLayoutManager = new ORPlayerSpeedyLinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        resultsLayoutManager.setStackFromEnd(false);
        resultsRecycler.setLayoutManager(resultsLayoutManager);
        // The outer list takes no focus itself. Nested scrolling is off, and clipping to children
        // and padding is disabled so rows may draw outside their bounds and into the padding area.
        resultsRecycler.setFocusable(false);
        resultsRecycler.setNestedScrollingEnabled(false);
        resultsRecycler.setClipToPadding(false);
        resultsRecycler.setClipChildren(false);


        searchHolder = (FrameLayout) rootView.findViewById(R.id.layout_search_holder);

        searchTvVodSeriesButton = (Button) rootView.findViewById(R.id.btn_search_tv_vod_series);
        searchEpgButton = (Button) rootView.findViewById(R.id.btn_search_epg);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        searchEditText = (EditText) rootView.findViewById(R.id.ed_search);
        searchButton = (ImageButton) rootView.findViewById(R.id.btn_search_frm);
        listView = (ListView) rootView.findViewById(R.id.listView);
        searchResultsView = (LinearLayout) rootView.findViewById(R.id.layout_search_view);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.layout_progress);
        TextView txt_search_title = (TextView) rootView.findViewById(R.id.txt_search_title);
        TextView txt_search_desc = (TextView) rootView.findViewById(R.id.txt_search_desc);
        // Private preferences file named by Config.BUNDLE_ID, kept for the live-card stream format
        // lookup.
        prefs = requireContext().getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE);
        new LocalStore(requireContext());

        // When isEpgStale reports the guide file unusable, the EPG search button and its title and
        // description are hidden, leaving only the TV/VOD/series search.
        if (isEpgStale()) {
            searchEpgButton.setVisibility(View.GONE);
            txt_search_title.setVisibility(View.GONE);
            txt_search_desc.setVisibility(View.GONE);
        }

        // Start with the results panel shown and the progress panel hidden.
        showResults();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // On API 30 and newer the activity's display reports its real size. On older versions
        // getMetrics fills the structure first and getRealMetrics then overwrites it. Either way
        // the full real size is what ends up in displayMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = requireActivity().getDisplay();
            display.getRealMetrics(displayMetrics);
        } else {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            requireActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        densityScale = displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        // TV devices size cards to an eighth of the screen width. Other devices use a third of the
        // screen height. Each is trimmed by 10 px per density step, and the height is 1.5 times
        // the width. Example: 1920 px wide at 320 dpi gives densityScale 2, cardWidth 240 - 20 =
        // 220 and cardHeight (int)(220 * 1.5) = 330. A phone 2400 px tall at 480 dpi gives 800 -
        // 30 = 770 by 1155.
        if (Methods.isTvBuild() || Methods.isTvDevice(requireContext())) {
            cardHeight = (int) ((screenWidth / 8 - (10 * densityScale)) * 1.5);
            cardWidth = screenWidth / 8 - (10 * densityScale);
        } else {
            cardHeight = (int) ((screenHeight / 3 - (10 * densityScale)) * 1.5);
            cardWidth = screenHeight / 3 - (10 * densityScale);
        }

        searchTvVodSeriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The soft keyboard is closed on every tap, whether or not the query is valid.
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                // An empty query only puts an error on the field. No search starts and the loading
                // panel is not shown.
                if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                    searchEditText.setError(requireContext().getString(R.string.xc_search_empty));
                } else {
                    showLoading();
                    // Flags are (liveTv, vod, epg): this button searches live TV and VOD with EPG
                    // off.
                    loadCategories(searchEditText.getText().toString(), true, true, false);
                }
            }
        });

        searchEpgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                    searchEditText.setError(requireContext().getString(R.string.xc_search_empty));
                } else {
                    showLoading();
                    // Same flow as the TV/VOD/series button, but with vod off and epg on. Live TV
                    // stays on for both buttons.
                    loadCategories(searchEditText.getText().toString(), true, false, true);
                }
            }
        });

        // Reopens the search box: the results panel is shown, the search holder made visible and
        // focus moved into the text field.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResults();
                searchHolder.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
            }
        });

        // The image button shows focus only by swapping its background between the search and
        // search_n drawables.
        searchButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchButton.setBackgroundResource(R.drawable.search);
                } else {
                    searchButton.setBackgroundResource(R.drawable.search_n);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes the whole hosting activity, not just this fragment.
                requireActivity().finish();
            }
        });

        return rootView;
    }

    /**
     * showLoading and showResults are exact opposites, so after either call exactly one of the two
     * panels is visible.
     */
    public final void showLoading() {
        searchResultsView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    public final void showResults() {
        searchResultsView.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * The SearchTask constructor takes (fragment, liveTv, query, vod, epg), an order different
     * from this method's parameters. Keep them matched when adding flags. The method returns as
     * soon as the thread starts. The loading panel stays up until showResults is called.
     */
    public final void loadCategories(String query, boolean liveTv, boolean vod, boolean epg) {
        Log.d("XCIPTV_TAG", "-----------------------------calling getCat()");
        // the search itself runs off the main thread
        SearchTask searchTask = new SearchTask(this, liveTv, query, vod, epg);
        new Thread(searchTask).start();
    }

    /**
     * All fields come from seriesResults at currentItem, so the index must be a position in that
     * list. An index outside it throws.
     */
    public final void openSeriesItem(int currentItem) {

        final String name_txt = seriesResults.get(currentItem).get("name");

        String genre_txt = seriesResults.get(currentItem).get("genre");

        String desc_txt = seriesResults.get(currentItem).get("plot");

        String producer_txt = seriesResults.get(currentItem).get("cast");

        String director_txt = seriesResults.get(currentItem).get("director");

        String rating_txt = seriesResults.get(currentItem).get("rating");
        String backdrop_path = seriesResults.get(currentItem).get("backdrop_path");

        String cover = seriesResults.get(currentItem).get("cover");
        String releasedate = seriesResults.get(currentItem).get("releaseDate");
        final String series_id = seriesResults.get(currentItem).get("series_id");
        final String episode_run_time = seriesResults.get(currentItem).get("episode_run_time");

        // The current category is recorded in Settings as SERIES before the activity starts.
        Settings.get().putString("ORT_WHICH_CAT", "SERIES");
        Intent mIntent = new Intent(requireContext(),
                SeriesActivity.class);
        mIntent.putExtra("name", name_txt);
        mIntent.putExtra("cover", cover);
        mIntent.putExtra("series_id", series_id);
        mIntent.putExtra("episode_run_time", episode_run_time);
        // Builds one line from the localized labels. For rating 7.5 and genre Drama it reads
        // "<Rating>: 7.5  <Genre>: Drama <Date>: " followed by releaseDate, with two spaces before
        // the genre label and one before the date label. A missing key prints as null through
        // string concatenation.
        mIntent.putExtra("program_desc", requireContext().getString(R.string.xc_rating) + ": " + rating_txt + "  "
                + requireContext().getString(R.string.xc_genre) + ": " + genre_txt
                + " " + requireContext().getString(R.string.xc_date) + ": " + releasedate);
        requireContext().startActivity(mIntent);

    }


    /**
     * Opens the movie info screen for the vodResults entry at currentItem. It also builds the
     * playback URL the screen receives. The stored username and password pass through
     * Encrypt.decrypt and are then URL-encoded, so reserved characters become escapes; a space,
     * for example, becomes "+".
     */
    public final void openVodItem(int currentItem) {
        selectedStreamId = vodResults.get(currentItem).get("stream_id");

        String username = Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_USERNAME", ""));
        String password = Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_PASSWORD", ""));
        // If encoding throws, the decrypted values are used as they are.
        try {
            username = URLEncoder.encode(username, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }

        String final_vod_name = vodResults.get(currentItem).get("name");
        String poster = vodResults.get(currentItem).get("stream_icon");
        selectedStreamId = vodResults.get(currentItem).get("stream_id");
        String direct_source = vodResults.get(currentItem).get("direct_source");

        String container_extension = vodResults.get(currentItem).get("container_extension");

        String url;
        // Any stored VOD portal value other than the default "no" is used as the URL base in place
        // of the profile server.
        if (!Settings.get().getString("ORT_VOD_PORTAL", "no").equals("no")) {
            url = Settings.get().getString("ORT_VOD_PORTAL", "no");
        } else {
            url = Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_SERVER", ""));
        }

        // Example: base <server>, user "a b", password "p@ss", stream_id 42 and extension mkv give
        // <server>/movie/a+b/p%40ss/42.mkv. A non-empty direct_source is passed through unchanged
        // instead. direct_source must be present, since it is compared with equals.
        String final_vod_link = url + "/movie/" + username + "/" + password + "/";
        Settings.get().putString("ORT_WHICH_CAT", "VOD");
        Intent ii = new Intent(requireContext(), MovieInfoActivity.class);
        ii.putExtra("name", final_vod_name);
        ii.putExtra("stream_id", selectedStreamId);
        ii.putExtra("stream_icon", poster);
        if (direct_source.equals(""))
            ii.putExtra("streamurl", final_vod_link + selectedStreamId + "." + container_extension);
        else
            ii.putExtra("streamurl", direct_source);
        if (Settings.get().getString("ORT_WHICH_PANEL", "xtreamcodes").equals("ezserver")) {
            String temp = "";
            if (!poster.equals("")) {
                temp = poster.replaceAll(" ", "%20");
                temp = temp.replaceAll("\\\\", "");
                temp = temp.replaceAll("http://:", Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_SERVER", "")));
            }
            ii.putExtra("poster", temp);
        }

        // The position is sent as a string, not an int.
        ii.putExtra("position", String.valueOf(currentItem));
        requireContext().startActivity(ii);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * ListView adapter for programme guide hits. Each map is read for name, title, pr_time,
     * description and stream_icon. name and stream_icon must be non-null because they are
     * uppercased and compared.
     */
    public class EpgListAdapter extends BaseAdapter {

        public Context context;
        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<String, String>();
        public LayoutInflater inflater;
        public String iconUrl = "";

        public EpgListAdapter(Context c, ArrayList<HashMap<String, String>> a) {
            context = c;
            items = a;
        }

        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return getTitle();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, replacing the passed convertView. currentItem
            // therefore holds the map of the row bound last.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_search_program_list_item, parent, false);
            currentItem = items.get(position);

            TextView txt_channel_name = (TextView) convertView.findViewById(R.id.txt_channel_name);
            TextView txt_epg_title = (TextView) convertView.findViewById(R.id.txt_epg_title);
            TextView txt_epg_time = (TextView) convertView.findViewById(R.id.txt_epg_time);
            TextView txt_epg_desc = (TextView) convertView.findViewById(R.id.txt_epg_desc);
            ImageView img_channel_logo = (ImageView) convertView.findViewById(R.id.img_channel_logo);
            txt_channel_name.setText(currentItem.get("name").toUpperCase());
            txt_epg_title.setText(currentItem.get("title"));
            txt_epg_time.setText(currentItem.get("pr_time"));
            txt_epg_desc.setText(currentItem.get("description"));

            // An empty icon shows the bundled logo. Any other icon URL is rewritten the same way
            // openVodItem rewrites posters before loading.
            if (currentItem.get("stream_icon").equals("")) {

                RequestBuilder<Drawable> glideRequest = Glide.with(requireContext())
                        .load(R.drawable.logo).fitCenter();

                glideRequest.into(img_channel_logo);
            } else {
                iconUrl = currentItem.get("stream_icon");
                iconUrl = iconUrl.replaceAll(" ", "%20");
                iconUrl = iconUrl.replaceAll("\\\\", "");
                iconUrl = iconUrl.replaceAll("http://:", Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_SERVER", "")));
                // Outside demo mode the logo is the placeholder while the icon loads. An exception
                // while starting the load is caught, and the row is still returned.
                if (!Settings.get().getBoolean("ORT_isDemo", false)) {
                    try {
                        RequestBuilder<Drawable> glideRequest = Glide.with(requireContext()).load(iconUrl).fitCenter();
                        glideRequest.placeholder(R.drawable.logo).into(img_channel_logo);
                    } catch (Exception e) {
                    }
                } else {
                    // Demo mode decodes the icon at 6 by 6 pixels and center-crops it into the
                    // view.
                    RequestBuilder<Drawable> glideRequest = Glide.with(requireContext()).load(iconUrl).override(6, 6).centerCrop();
                    glideRequest.into(img_channel_logo);
                }
            }


            return convertView;
        }

        /**
         * getItem returns whatever this returns for every position.
         */
        public String getTitle() {
            return null;
        }
    }

    /**
     * Row holder for CategoryAdapter. Each row gets its own horizontal layout manager. The
     * fragment field vodLayoutManager is overwritten each time a holder is built, so it refers to
     * the manager of the most recently created row.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public RecyclerView vodRecycler;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_cat_name_ch);
            vodRecycler = (RecyclerView) itemView.findViewById(R.id.recyler_vod);
            vodLayoutManager = new ORPlayerLinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false);
            vodRecycler.setLayoutManager(vodLayoutManager);
        }
    }

    /**
     * One vertical row per category map, with the row's title taken from category_name in upper
     * case.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {

        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<String, String>();

        public CategoryAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return createViewHolder(parent);
        }

        public CategoryViewHolder createViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_cat_item, parent, false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategoryHolder((CategoryViewHolder) holder, position);
        }

        public void bindCategoryHolder(final CategoryViewHolder holder, final int position) {
            // currentItem is overwritten on every bind, so it holds the map bound last, not
            // necessarily a visible one. category_name and category_id must be non-null.
            currentItem = items.get(position);
            holder.titleView.setText(currentItem.get("category_name").toUpperCase());
            Log.d("XCIPTV_TAG", currentItem.get("category_name").toUpperCase());
            // a recycled row still holds the listener of its earlier bind
            holder.vodRecycler.clearOnScrollListeners();
            // category_id 0000001 gets a live adapter over liveTvResults, 0000004 a VOD adapter
            // over vodResults and 0000005 a series adapter over seriesResults. Any other id sets
            // no adapter, so a recycled row keeps the adapter it had, but without a scroll
            // listener.
            if (currentItem.get("category_id").equals("0000001")) {
                LiveTvAdapter orPlayerLiveTVListAdapter = new LiveTvAdapter(liveTvResults);
                holder.vodRecycler.setAdapter(orPlayerLiveTVListAdapter);
                // The shared static flag is true only while this row is not scrolling.
                holder.vodRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ORPlayerMainActivity.scrollIdle = true;
                        } else {
                            ORPlayerMainActivity.scrollIdle = false;
                        }
                    }
                });
            } else if (currentItem.get("category_id").equals("0000004")) {
                VodAdapter orPlayerListAdapter = new VodAdapter(vodResults);
                holder.vodRecycler.setAdapter(orPlayerListAdapter);
                // The VOD row installs the same idle-tracking listener as the live row.
                holder.vodRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ORPlayerMainActivity.scrollIdle = true;
                        } else {
                            ORPlayerMainActivity.scrollIdle = false;
                        }
                    }
                });
            } else if (currentItem.get("category_id").equals("0000005")) {
                SeriesAdapter orPlayerSeriesListAdapter = new SeriesAdapter(seriesResults);
                holder.vodRecycler.setAdapter(orPlayerSeriesListAdapter);
                // The series row uses the same idle-tracking listener again.
                holder.vodRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            ORPlayerMainActivity.scrollIdle = true;
                        } else {
                            ORPlayerMainActivity.scrollIdle = false;
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holder for orplayer_vod_item cards. It is static because it only looks up its own views.
     * SeriesAdapter uses it as well.
     */
    public static class VodViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView posterView;
        public ImageView favView;
        public CardView cardView;

        public VodViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_movie_name);
            posterView = (ImageView) itemView.findViewById(R.id.img_poster);
            favView = (ImageView) itemView.findViewById(R.id.img_fav);
            cardView = (CardView) itemView.findViewById(R.id.cardview_vod);
        }
    }

    public class VodAdapter extends RecyclerView.Adapter {

        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<String, String>();

        public VodAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return createViewHolder(parent);
        }

        public VodViewHolder createViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_item, parent, false);
            return new VodViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVodHolder((VodViewHolder) holder, position);
        }

        /**
         * Unlike live icons, the VOD poster URL is loaded as stored, without rewriting. Outside
         * demo mode the VOD placeholder shows while it loads. In demo mode it is decoded at 6 by 9
         * pixels.
         */
        public void bindVodHolder(final VodViewHolder holder, final int position) {
            currentItem = items.get(position);
            if (!Settings.get().getBoolean("ORT_isDemo", false)) {
                RequestBuilder<Drawable> glideRequest = Glide.with(requireContext())
                        .load(currentItem.get("stream_icon"))
                        .placeholder(R.drawable.xciptv_vod).centerCrop();
                glideRequest.into(holder.posterView);
            } else {
                RequestBuilder<Drawable> glideRequest = Glide.with(requireContext())
                        .load(currentItem.get("stream_icon"))
                        .override(6, 9).centerCrop();
                glideRequest.into(holder.posterView);
            }

            // The favourite icon is tagged with the stream id but always hidden here.
            holder.favView.setTag(currentItem.get("stream_id"));
            holder.favView.setVisibility(View.GONE);

            // The cast requires the card's parent in orplayer_vod_item to be a FrameLayout. Sizes
            // are reapplied on every bind, so a recycled card always takes the current card size.
            FrameLayout.LayoutParams layout_backdrop_holder_params = (FrameLayout.LayoutParams) holder.cardView.getLayoutParams();
            layout_backdrop_holder_params.height = cardHeight;
            layout_backdrop_holder_params.width = cardWidth;
            holder.cardView.setLayoutParams(layout_backdrop_holder_params);

            holder.cardView.setBackgroundResource(R.drawable.orplayer_card_not_selected);
            holder.cardView.setFocusable(true);
            // The bind position is stored as a String tag. The focus and click handlers parse it
            // back with Integer.parseInt, so they see the position at bind time, not a later
            // adapter position.
            holder.cardView.setTag(String.valueOf(position));
            holder.titleView.setVisibility(View.GONE);
            holder.titleView.setText(currentItem.get("name"));

            // The title is visible only while the card has focus, together with the selected
            // background. In demo mode a focused card's title becomes "Movie " plus the bound
            // position, for example "Movie 3".
            holder.cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int getPosition;
                    if (!hasFocus) {
                        holder.titleView.setVisibility(View.GONE);
                        holder.cardView.setBackgroundResource(R.drawable.orplayer_card_not_selected);
                    } else {
                        getPosition = Integer.parseInt(v.getTag().toString());
                        if (Settings.get().getBoolean("ORT_isDemo", false)) {
                            holder.titleView.setText("Movie " + String.valueOf(getPosition));
                        }
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.cardView.setBackgroundResource(R.drawable.orplayer_card_selected);
                    }
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens vodResults at the tagged position. This matches the card only because
                    // CategoryAdapter builds VodAdapter over that same list.
                    int currentPos = Integer.parseInt(v.getTag().toString());

                    openVodItem(currentPos);

                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    /**
     * Same view ids and layout as VodViewHolder, kept as a separate type for LiveTvAdapter.
     */
    public static class LiveViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView posterView;
        public ImageView favView;
        public CardView cardView;

        public LiveViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_movie_name);
            posterView = (ImageView) itemView.findViewById(R.id.img_poster);
            favView = (ImageView) itemView.findViewById(R.id.img_fav);
            cardView = (CardView) itemView.findViewById(R.id.cardview_vod);
        }
    }

    public class LiveTvAdapter extends RecyclerView.Adapter {

        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<String, String>();
        public String iconUrl = "";
        public DrawableCrossFadeFactory crossFadeFactory;

        /**
         * One cross-fade factory per adapter, reused by every bind. With cross-fade enabled, Glide
         * fades the previous drawable out while the new one fades in.
         */
        public LiveTvAdapter(ArrayList items) {

            DrawableCrossFadeFactory.Builder dfb = new DrawableCrossFadeFactory.Builder();
            dfb.setCrossFadeEnabled(true);
            crossFadeFactory = dfb.build();
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return createViewHolder(parent);
        }

        public LiveViewHolder createViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_item, parent, false);
            return new LiveViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLiveHolder((LiveViewHolder) holder, position);
        }

        public void bindLiveHolder(final LiveViewHolder holder, final int position) {
            currentItem = items.get(position);


            // An empty icon shows the bundled logo, still with the cross-fade.
            if (currentItem.get("stream_icon").equals("")) {

                RequestBuilder<Drawable> glideRequest = Glide.with(requireContext())
                        .load(R.drawable.logo).fitCenter();

                glideRequest.transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory));
                glideRequest.into(holder.posterView);
            } else {
                iconUrl = currentItem.get("stream_icon");
                iconUrl = iconUrl.replaceAll(" ", "%20");
                iconUrl = iconUrl.replaceAll("\\\\", "");
                iconUrl = iconUrl.replaceAll("http://:", Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_SERVER", "")));
                // Outside demo mode the logo is the placeholder. An exception while starting the
                // load is caught, and the card keeps its previous image.
                if (!Settings.get().getBoolean("ORT_isDemo", false)) {
                    try {
                        RequestBuilder<Drawable> glideRequest = Glide.with(requireContext()).load(iconUrl).fitCenter();
                        glideRequest.transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory));
                        glideRequest.placeholder(R.drawable.logo).into(holder.posterView);
                    } catch (Exception e) {
                    }
                } else {
                    // Demo mode decodes the icon at 6 by 6 pixels, without cross-fade.
                    RequestBuilder<Drawable> glideRequest = Glide.with(requireContext()).load(iconUrl).override(6, 6).centerCrop();
                    glideRequest.into(holder.posterView);
                }
            }

            holder.favView.setTag(currentItem.get("stream_id"));
            holder.favView.setVisibility(View.GONE);

            holder.cardView.setBackgroundResource(R.drawable.orplayer_card_not_selected);
            holder.cardView.setFocusable(true);
            // Unlike VOD and series cards, the tag here is an Integer. The click handler parses
            // its toString(), which works for either form.
            holder.cardView.setTag(position);
            holder.titleView.setVisibility(View.GONE);
            holder.titleView.setText(currentItem.get("name"));

            FrameLayout.LayoutParams layout_backdrop_holder_params = (FrameLayout.LayoutParams) holder.cardView.getLayoutParams();
            // Live cards are square: cardWidth on both sides, so 220 by 220 in the TV example from
            // onCreateView.
            layout_backdrop_holder_params.height = cardWidth;
            layout_backdrop_holder_params.width = cardWidth;
            holder.cardView.setLayoutParams(layout_backdrop_holder_params);

            holder.cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        holder.titleView.setVisibility(View.GONE);
                        holder.cardView.setBackgroundResource(R.drawable.orplayer_card_not_selected);
                    } else {
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.cardView.setBackgroundResource(R.drawable.orplayer_card_selected);
                    }
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The credentials are decrypted and URL-encoded again on every click. On an
                    // encoding failure the raw decrypted values are kept.
                    String username = Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_USERNAME", ""));
                    String password = Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_PASSWORD", ""));
                    try {
                        username = URLEncoder.encode(username, "UTF-8");
                        password = URLEncoder.encode(password, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }
                    // Category TV and the category name "RECENT SEARCH" are stored in Settings
                    // before the player starts.
                    Settings.get().putString("ORT_WHICH_CAT", "TV");
                    Settings.get().putString("ORT_CAT_NAME", "RECENT SEARCH");

                    int curentpos = Integer.parseInt(v.getTag().toString());
                    String final_url = "";
                    Intent ii = new Intent(requireContext(), PlayStreamEPGActivity.class);
                    // The click indexes liveTvResults directly rather than items. The two agree
                    // because CategoryAdapter builds this adapter over liveTvResults. With no
                    // direct_source the URL is server + "/live/" + user + "/" + password + "/" +
                    // stream_id + "." + the streamFormat preference. For example, stream 7 with
                    // format ts gives <server>/live/a+b/p%40ss/7.ts.
                    if (liveTvResults.get(curentpos).get("direct_source").equals("")) {
                        final_url = Encrypt.decrypt(Settings.get().getString("ORT_PROFILE_SERVER", "")) + "/live/" + username + "/" + password + "/";
                        ii.putExtra("streamurl", final_url + liveTvResults.get(curentpos).get("stream_id") + "." + prefs.getString("streamFormat", null));
                    } else {
                        final_url = liveTvResults.get(curentpos).get("direct_source");
                        ii.putExtra("streamurl", final_url);
                    }
                    ii.putExtra("name", liveTvResults.get(curentpos).get("name"));
                    ii.putExtra("stream_id", liveTvResults.get(curentpos).get("stream_id"));
                    // Position is sent as a string, like the VOD screen receives it.
                    ii.putExtra("position", String.valueOf(curentpos));
                    requireContext().startActivity(ii);

                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    /**
     * Binds series cards like VOD cards, with three differences: the image comes from cover,
     * favView is tagged with series_id, and clicks go through openSeriesItem.
     */
    public class SeriesAdapter extends RecyclerView.Adapter {

        public ArrayList<HashMap<String, String>> items;
        public HashMap<String, String> currentItem = new HashMap<String, String>();

        public SeriesAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            return createViewHolder(parent);
        }

        /**
         * Series cards reuse VodAdapter's holder and the same VOD item layout.
         */
        public VodViewHolder createViewHolder(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.orplayer_vod_item, parent, false);
            return new VodViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSeriesHolder((VodViewHolder) holder, position);
        }

        public void bindSeriesHolder(final VodViewHolder holder, final int position) {
            currentItem = items.get(position);

            // Outside demo mode the logo is the placeholder, not the VOD one. Demo mode decodes at
            // 6 by 9 pixels.
            if (!Settings.get().getBoolean("ORT_isDemo", false)) {
                RequestBuilder<Drawable> glideRequest = Glide.with(requireContext())
                        .load(currentItem.get("cover"))
                        .placeholder(R.drawable.logo).centerCrop();
                glideRequest.into(holder.posterView);
            } else {
                RequestBuilder<Drawable> glideRequest = Glide.with(requireContext())
                        .load(currentItem.get("cover"))
                        .override(6, 9).centerCrop();
                glideRequest.into(holder.posterView);
            }
            holder.favView.setTag(currentItem.get("series_id"));
            holder.favView.setVisibility(View.GONE);

            holder.cardView.setBackgroundResource(R.drawable.orplayer_card_not_selected);
            holder.cardView.setFocusable(true);
            holder.cardView.setTag(String.valueOf(position));
            holder.titleView.setVisibility(View.GONE);
            holder.titleView.setText(currentItem.get("name"));

            // Series cards take the same card size as VOD cards, reapplied on each bind.
            FrameLayout.LayoutParams layout_backdrop_holder_params = (FrameLayout.LayoutParams) holder.cardView.getLayoutParams();
            layout_backdrop_holder_params.height = cardHeight;
            layout_backdrop_holder_params.width = cardWidth;
            holder.cardView.setLayoutParams(layout_backdrop_holder_params);

            holder.cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int getPosition;
                    if (!hasFocus) {
                        holder.titleView.setVisibility(View.GONE);
                        holder.cardView.setBackgroundResource(R.drawable.orplayer_card_not_selected);
                    } else {
                        getPosition = Integer.parseInt(v.getTag().toString());
                        // Demo mode labels focused series cards "Movie " plus the bound position
                        // too.
                        if (Settings.get().getBoolean("ORT_isDemo", false)) {
                            holder.titleView.setText("Movie " + String.valueOf(getPosition));
                        }
                        holder.titleView.setVisibility(View.VISIBLE);
                        holder.cardView.setBackgroundResource(R.drawable.orplayer_card_selected);
                    }
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tagged position indexes seriesResults inside openSeriesItem, which
                    // matches because this adapter is built over that list.
                    int currentPos = Integer.parseInt(v.getTag().toString());

                    openSeriesItem(currentPos);

                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    // an EPG file that is empty or larger than 19 MB counts as unusable
    public final boolean isEpgStale() {
        // Only an XML guide source is checked; any other source is never stale. File.length()
        // returns 0 for a missing file, so a missing file counts as stale too. Example: 20,971,520
        // bytes is 20.0 MiB and stale, and 19.5 MiB is stale as well. Exactly 19.0 MiB is kept.
        if (Methods.isXmlEpgSource()) {
            File xml_file = new File("/data/data/" + Config.BUNDLE_ID + "/epg.xml");
            // 1048576 is 1024 * 1024: the size in MiB, fractions kept.
            double file_size = xml_file.length() / 1048576.0;
            if (file_size > 19) {
                return true;
            } else if (file_size == 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
