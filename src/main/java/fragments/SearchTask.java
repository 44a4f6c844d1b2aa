/*
 * Runs one search on a worker thread. It reads the panel address and credentials from the
 * settings, fetches the panel's live, movie and series lists and, if asked, its XMLTV guide, and
 * keeps the entries whose name or title contains the query, ignoring case. Each kind fills its own
 * list of string maps. A category entry is added only for a non-empty list, so rows come out in
 * the order live, movies, series. The lists go to the fragment on the main thread only after every
 * fetch has finished; there the adapters are replaced and the results view is shown.
 */
package fragments;

import android.app.Activity;
import android.util.Log;
import android.util.Xml;

import com.nathnetwork.orplayer.encryption.Encrypt;
import com.nathnetwork.orplayer.util.Methods;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import settings.Settings;
import settings.SettingsStore;

/**
 * Searches the panel's live channels, movies, series and programme guide for a query, off the
 * main thread, then hands the results to the fragment on the main thread.
 */
public class SearchTask implements Runnable {

    /**
     * Fields copied from each player_api entry of that kind; any other field is dropped, and
     * "name" must be among them because matches reads it.
     */
    static final String[] LIVE_KEYS = {"name", "stream_id", "stream_icon", "direct_source"};
    static final String[] VOD_KEYS = {"name", "stream_id", "stream_icon", "direct_source", "container_extension"};
    static final String[] SERIES_KEYS = {"name", "series_id", "cover", "plot", "cast", "director", "genre",
            "releaseDate", "rating", "backdrop_path", "episode_run_time"};

    private final SearchFragment fragment;
    private final boolean liveTv, vod, epg;
    private final String query;

    public SearchTask(SearchFragment fragment, boolean liveTv, String query, boolean vod, boolean epg) {
        this.fragment = fragment;
        this.liveTv = liveTv;
        // Lower-cased once with Locale.ROOT, so matches only has to lower-case the candidate:
        // "NEWS" becomes "news" and matches "World News 24".
        this.query = query.toLowerCase(Locale.ROOT);
        this.vod = vod;
        this.epg = epg;
    }

    @Override
    public void run() {
        SettingsStore store = Settings.get();
        // A missing or undecryptable setting decrypts to "". An empty server gives a URL with no
        // protocol, so the panel requests fail and their lists stay empty.
        String server = Encrypt.decrypt(store.getString("ORT_PROFILE_SERVER", ""));
        // Both values are URL-encoded, so a password such as "p@ss word" is sent as "p%40ss+word".
        String credentials = "username=" + encode(Encrypt.decrypt(store.getString("ORT_PROFILE_USERNAME", "")))
                + "&password=" + encode(Encrypt.decrypt(store.getString("ORT_PROFILE_PASSWORD", "")));
        // Each list request appends its action name to this prefix; the guide uses the same
        // credentials on xmltv.php instead.
        String api = server + "/player_api.php?" + credentials + "&action=";

        final ArrayList<HashMap<String, String>> live = new ArrayList<>(), movies = new ArrayList<>(),
                series = new ArrayList<>(), guide = new ArrayList<>(), categories = new ArrayList<>();
        if (liveTv) {
            search(api + "get_live_streams", LIVE_KEYS, live);
        }
        // Movies and series are both searched under the vod flag, with one request each.
        if (vod) {
            search(api + "get_vod_streams", VOD_KEYS, movies);
            search(api + "get_series", SERIES_KEYS, series);
        }
        if (epg) {
            searchGuide(server + "/xmltv.php?" + credentials, guide);
        }
        // Ids and names are fixed per kind, and an empty kind adds no category, so a search that
        // only hits series yields a single row.
        addCategory(categories, live, "0000001", "Live TV");
        addCategory(categories, movies, "0000004", "Movies");
        addCategory(categories, series, "0000005", "Series");

        // the screen may have been closed while the search ran
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Every list is complete before this post and the worker does not touch them afterwards,
        // so the fragment reads them only on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.liveTvResults = live;
                fragment.vodResults = movies;
                fragment.seriesResults = series;
                fragment.epgResults = guide;
                fragment.searchResults = categories;
                // New adapters over the fresh lists replace the previous search's adapters;
                // showResults is called only after both are set, so the view appears already
                // filled.
                fragment.resultsRecycler.setAdapter(fragment.new CategoryAdapter(categories));
                fragment.listView.setAdapter(fragment.new EpgListAdapter(fragment.requireContext(), guide));
                fragment.showResults();
            }
        });
    }

    /**
     * Java always supports UTF-8, so the fallback to the raw value is not expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static void addCategory(ArrayList<HashMap<String, String>> categories,
                                    ArrayList<HashMap<String, String>> results, String id, String name) {
        if (!results.isEmpty()) {
            HashMap<String, String> category = new HashMap<>();
            category.put("category_id", id);
            category.put("category_name", name);
            categories.add(category);
        }
    }

    private boolean matches(String text) {
        return text.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Keeps the entries of a player_api list whose name contains the query.
     */
    private void search(String url, String[] keys, ArrayList<HashMap<String, String>> results) {
        // The whole response is read into memory and parsed as one JSON array. Any failure,
        // including a reply that is not an array, clears the list so no partial results appear.
        try {
            JSONArray list = new JSONArray(read(new URL(url).openStream()));
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();
                for (String key : keys) {
                    // A missing or JSON-null field becomes "", so every kept map has every key in
                    // the array and matches never sees null.
                    item.put(key, entry.isNull(key) ? "" : entry.get(key).toString());
                }
                if (matches(item.get("name"))) {
                    results.add(item);
                }
            }
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "search failed", e);
            results.clear();
        }
    }

    /**
     * Keeps the programmes of the XMLTV guide whose title contains the query, each with its
     * channel's name and icon.
     */
    private void searchGuide(String url, ArrayList<HashMap<String, String>> results) {
        // Map each channel id to its first display name and to its icon, filled from the channel
        // elements. A programme finds its channel's name and icon only if that channel element
        // came earlier in the file.
        HashMap<String, String> names = new HashMap<>(), icons = new HashMap<>();
        // Whenever a saved local XMLTV file exists, it takes the place of the panel's xmltv.php;
        // try-with-resources closes either stream.
        try (InputStream in = Methods.isXmlEpgSource()
                ? new FileInputStream(Methods.xmlEpgFile()) : new URL(url).openStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration or use
            // its default.
            parser.setInput(in, null);
            String channel = null;
            HashMap<String, String> programme = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // The end of a programme is handled before the start-tag filter below. The
                // finished programme is kept if its title matches, and clearing it lets later icon
                // tags count as channel icons again.
                if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                    if (matches(programme.get("title"))) {
                        results.add(programme);
                    }
                    programme = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "channel":
                        channel = parser.getAttributeValue(null, "id");
                        break;
                    case "display-name":
                        // Only a channel's first display-name is kept; nextText reads the
                        // element's text and leaves the parser on its end tag.
                        if (!names.containsKey(channel)) {
                            names.put(channel, parser.nextText());
                        }
                        break;
                    case "icon":
                        // Icons inside a programme are ignored; only icons outside one go to the
                        // current channel.
                        if (programme == null) {
                            icons.put(channel, parser.getAttributeValue(null, "src"));
                        }
                        break;
                    case "programme":
                        String id = parser.getAttributeValue(null, "channel");
                        programme = new HashMap<>();
                        // An unknown channel shows its id as the name and no icon; title and
                        // description stay "" until their elements are read.
                        programme.put("name", names.containsKey(id) ? names.get(id) : id);
                        programme.put("stream_icon", icons.containsKey(id) ? icons.get(id) : "");
                        programme.put("pr_time", time(parser.getAttributeValue(null, "start"))
                                + " - " + time(parser.getAttributeValue(null, "stop")));
                        programme.put("title", "");
                        programme.put("description", "");
                        break;
                    case "title":
                        programme.put("title", parser.nextText());
                        break;
                    case "desc":
                        programme.put("description", parser.nextText());
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "guide search failed", e);
            results.clear();
        }
    }

    // XMLTV times read yyyyMMddHHmmss, then an offset: keeps HH:mm
    private static String time(String xmltvTime) {
        // Characters 8 to 11 are the hour and minute, so a start whose digits end in 210000 gives
        // "21:00"; the offset after them is not read.
        return xmltvTime.substring(8, 10) + ":" + xmltvTime.substring(10, 12);
    }

    /**
     * Reads the stream to its end in 8 KiB chunks and closes it; decoding once at the end keeps a
     * UTF-8 character split across two chunks intact.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
