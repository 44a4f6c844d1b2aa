/*
 * Checks the search screen against a local stub panel that serves a fixed catalogue. It covers
 * which rows and cards a query yields, where guide results come from, what each card's intent
 * carries, how the screen lays itself out and reacts to focus, and what a wrong password leaves.
 * One panel serves the whole class. Before each test the profile is stored again, and after each
 * the local guide file is removed, so tests do not leak into each other. Searches run on the real
 * worker thread, and SearchHost waits for them by idling the main looper.
 */
package fragments;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nathnetwork.orplayer.MovieInfoActivity;
import com.nathnetwork.orplayer.ORPlayerMainActivity;
import com.nathnetwork.orplayer.PlayStreamEPGActivity;
import com.nathnetwork.orplayer.SeriesActivity;
import com.nathnetwork.orplayer.util.Config;
import com.nathnetwork.orplayer.util.Methods;
import com.studio.atvxc.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import panel.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    static HttpServer panel;
    static String server;
    Context context;
    ORPlayerMainActivity activity;
    SearchFragment fragment;

    @BeforeClass
    public static void startPanel() throws Exception {
        // Port 0 lets the system pick a free port; the password holds an at sign and a space, so
        // the tests see URL encoding in requests and stream links.
        panel = PanelServer.start(0, Path.of("stubs/catalog"), "viewer", "p@ss word");
        server = "http://127.0.0.1:" + panel.getAddress().getPort();
    }

    @AfterClass
    public static void stopPanel() {
        panel.stop(0);
    }

    @Before
    public void storeProfile() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Restored before each test, which also undoes the wrong password that one test stores.
        SearchHost.storeProfile(context, server, "viewer", "p@ss word");
    }

    @After
    public void removeLocalGuide() {
        // A leftover file would make Methods.isXmlEpgSource true and switch later guide searches
        // to it.
        Methods.xmlEpgFile().delete();
    }

    void launch() {
        fragment = SearchHost.launch();
        activity = (ORPlayerMainActivity) fragment.requireActivity();
        // The search field is hidden at launch, so each launch opens it before any typing.
        fragment.searchButton.performClick();
    }

    void launchAndSearch(String query) throws Exception {
        launch();
        SearchHost.search(fragment, query, fragment.searchTvVodSeriesButton);
    }

    SearchFragment.CategoryViewHolder row(int position) {
        return SearchHost.row(fragment, position);
    }

    View card(int row, int position) {
        return SearchHost.card(fragment, row, position);
    }

    Intent click(View card) {
        card.performClick();
        // Cards start activities through the application, so the shadow application returns the
        // intent that was started.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    void writeLocalGuide(String xml) throws Exception {
        // The parent folder may not exist yet in the test file system.
        Methods.xmlEpgFile().getParentFile().mkdirs();
        Files.writeString(Methods.xmlEpgFile().toPath(), xml);
    }

    String setting(String key) {
        // Reads the shared preferences directly, the same file LocalStore uses, and gives null
        // when the key is unset.
        return context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void searchTvVodSeriesShowsARowPerKindWithTheMatchingCards() throws Exception {
        // Upper case on purpose: SearchTask lower-cases both sides, so the query still matches.
        launchAndSearch("NEWS");

        assertEquals(View.VISIBLE, fragment.searchResultsView.getVisibility());
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        // Three rows, one per non-empty kind, in the order live, movies, series.
        assertEquals(3, fragment.resultsRecycler.getAdapter().getItemCount());
        assertEquals("LIVE TV", row(0).titleView.getText().toString());
        assertEquals(List.of("World News 24", "City News Live"), SearchHost.cardTitles(fragment, 0));
        assertEquals("MOVIES", row(1).titleView.getText().toString());
        assertEquals(List.of("News of the Day", "Breaking News"), SearchHost.cardTitles(fragment, 1));
        assertEquals("SERIES", row(2).titleView.getText().toString());
        assertEquals(List.of("The Newsroom"), SearchHost.cardTitles(fragment, 2));
        // This button does not search the guide, so the guide list stays empty.
        assertEquals(0, fragment.listView.getAdapter().getCount());

        // an empty query only sets the field's error
        launch();
        SearchHost.search(fragment, "", fragment.searchTvVodSeriesButton);
        assertEquals(context.getString(R.string.xc_search_empty), fragment.searchEditText.getError().toString());
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        // No task ran, so the fragment never received results.
        assertNull(fragment.searchResults);
    }

    @Test
    public void searchTheGuideFromThePanelAndFromALocalFile() throws Exception {
        launch();
        SearchHost.search(fragment, "news", fragment.searchEpgButton);
        // Both titles contain "news"; each guide row reads channel name, title and start - stop
        // time, with the name shown upper-case.
        assertEquals(List.of("WORLD NEWS 24 | Morning News | 08:00 - 09:00",
                "SPORTS ARENA | Sports News | 18:00 - 18:30"), SearchHost.guideRows(fragment));
        // the EPG search takes live channels too, but not movies or series
        assertEquals(1, fragment.resultsRecycler.getAdapter().getItemCount());
        assertEquals("LIVE TV", row(0).titleView.getText().toString());

        // a local XMLTV file, even one under 1 MiB, is the guide's source
        writeLocalGuide("<?xml version=\"1.0\"?><tv><channel id=\"local\">"
                + "<display-name>Local One</display-name><icon src=\"\"/></channel>"
                + "<programme start=\"20261212210000 +0000\" stop=\"20261212220000 +0000\" channel=\"local\">"
                + "<title>Late News</title><desc>From the file.</desc></programme></tv>");
        launch();
        // A non-empty local file keeps the EPG button shown.
        assertEquals(View.VISIBLE, fragment.searchEpgButton.getVisibility());
        SearchHost.search(fragment, "news", fragment.searchEpgButton);
        // Traced through searchGuide: the display-name gives Local One, characters 8 to 11 of
        // start and stop give 21:00 - 22:00, and the panel's programmes no longer appear.
        assertEquals(List.of("LOCAL ONE | Late News | 21:00 - 22:00"), SearchHost.guideRows(fragment));
    }

    @Test
    public void liveCardOpensThePlayerWithTheStreamLink() throws Exception {
        launchAndSearch("world news");

        Intent intent = click(card(0, 0));

        assertEquals(PlayStreamEPGActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the server, /live/, the user name, the password URL-encoded as p%40ss+word,
        // the stream id and the ts format stored by SearchHost.
        assertEquals(server + "/live/viewer/p%40ss+word/101.ts", intent.getStringExtra("streamurl"));
        assertEquals("World News 24", intent.getStringExtra("name"));
        assertEquals("101", intent.getStringExtra("stream_id"));
        assertEquals("0", intent.getStringExtra("position"));
        // The click also records which kind of item was opened.
        assertEquals("TV", setting("ORT_WHICH_CAT"));
    }

    @Test
    public void movieCardOpensMovieInfoWithTheStreamLink() throws Exception {
        launchAndSearch("news");

        Intent intent = click(card(1, 0));
        assertEquals(MovieInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Same shape as the live link, with /movie/ and an .mp4 ending.
        assertEquals(server + "/movie/viewer/p%40ss+word/201.mp4", intent.getStringExtra("streamurl"));
        assertEquals("News of the Day", intent.getStringExtra("name"));
        assertEquals("VOD", setting("ORT_WHICH_CAT"));

        // a separate VOD portal replaces the server
        context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE).edit()
                .putString("ORT_VOD_PORTAL", "http://vod.example").commit();
        assertEquals("http://vod.example/movie/viewer/p%40ss+word/201.mp4",
                click(card(1, 0)).getStringExtra("streamurl"));

        // a direct source is used as it is
        assertEquals("http://cdn.example.tv/breaking-news.mp4", click(card(1, 1)).getStringExtra("streamurl"));
    }

    @Test
    public void seriesCardOpensTheSeries() throws Exception {
        // "newsroom" matches only the series, so the live and movie rows are skipped and the
        // series row is row 0.
        launchAndSearch("newsroom");

        Intent intent = click(card(0, 0));

        assertEquals(SeriesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("The Newsroom", intent.getStringExtra("name"));
        assertEquals("301", intent.getStringExtra("series_id"));
        assertEquals("", intent.getStringExtra("cover"));
        assertEquals("55", intent.getStringExtra("episode_run_time"));
        // The description line is assembled from the series entry's rating, genre and release
        // date.
        assertEquals("Rating: 8.1  Genre: Drama Date: 2012", intent.getStringExtra("program_desc"));
        assertEquals("SERIES", setting("ORT_WHICH_CAT"));
    }

    @Test
    public void screenLayoutAndControls() throws Exception {
        // an empty local guide is unusable: the EPG search is hidden
        writeLocalGuide("");
        // Launched without the helper so the search field can be checked while still hidden.
        fragment = SearchHost.launch();
        activity = (ORPlayerMainActivity) fragment.requireActivity();
        assertEquals(View.GONE, fragment.searchHolder.getVisibility());
        fragment.searchButton.performClick();
        assertEquals(View.VISIBLE, fragment.searchHolder.getVisibility());
        assertTrue(fragment.searchEditText.hasFocus());
        assertEquals(View.VISIBLE, fragment.searchTvVodSeriesButton.getVisibility());
        assertEquals(View.GONE, fragment.searchEpgButton.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_search_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_search_desc).getVisibility());

        fragment.cancelButton.performClick();
        // Cancel finishes the hosting activity.
        assertTrue(activity.isFinishing());

        // cards: a third of the screen height on a phone, an eighth of the width on a TV
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        // Each launch builds a new activity under the qualifiers just set.
        launch();
        // The expected sizes are in pixels for these qualifiers.
        assertEquals(610, fragment.cardWidth);
        assertEquals(915, fragment.cardHeight);
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-television-xhdpi");
        launch();
        assertEquals(220, fragment.cardWidth);
        assertEquals(330, fragment.cardHeight);
    }

    @Test
    public void focusedCardShowsItsTitleAndDemoModeHidesIt() throws Exception {
        launchAndSearch("news");
        View card = card(1, 0);
        TextView title = card.findViewById(R.id.txt_movie_name);
        // The title stays hidden until the card gains focus.
        assertEquals(View.GONE, title.getVisibility());

        card.getOnFocusChangeListener().onFocusChange(card, true);
        assertEquals(View.VISIBLE, title.getVisibility());
        // Focus also swaps the card background between the selected and not-selected drawables.
        assertEquals(R.drawable.orplayer_card_selected, shadowOf(card.getBackground()).getCreatedFromResId());
        card.getOnFocusChangeListener().onFocusChange(card, false);
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(R.drawable.orplayer_card_not_selected, shadowOf(card.getBackground()).getCreatedFromResId());

        // With ORT_isDemo set, a focused card shows a placeholder title instead of the movie's
        // name.
        context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE).edit()
                .putBoolean("ORT_isDemo", true).commit();
        card = card(1, 1);
        card.getOnFocusChangeListener().onFocusChange(card, true);
        assertEquals("Movie 1", ((TextView) card.findViewById(R.id.txt_movie_name)).getText().toString());
    }

    @Test
    public void wrongPasswordGivesNoResultsAndTheResultsViewBack() throws Exception {
        // Overwrites the profile stored before this test with a bad password.
        SearchHost.storeProfile(context, server, "viewer", "wrong");
        launch();
        // The EPG button runs the live search and the guide search, so both kinds of list see the
        // failed requests.
        SearchHost.search(fragment, "news", fragment.searchEpgButton);

        assertEquals(View.VISIBLE, fragment.searchResultsView.getVisibility());
        assertEquals(View.GONE, fragment.progressLayout.getVisibility());
        // SearchTask catches the failed requests and clears their lists, leaving no rows and no
        // guide entries while the results view still comes back.
        assertEquals(0, fragment.resultsRecycler.getAdapter().getItemCount());
        assertEquals(0, fragment.listView.getAdapter().getCount());
    }
}
