/*
 * Test helpers that do the host's part. They store an encrypted profile the way Encrypt.decrypt
 * reads it, launch the main activity, type and search, then read rows, cards and guide rows off
 * the screen. Each read first scrolls and idles the main looper, because RecyclerView only has
 * holders for laid-out positions.
 */
package fragments;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nathnetwork.orplayer.ORPlayerMainActivity;
import com.nathnetwork.orplayer.util.Config;
import com.studio.atvxc.R;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests and the run example: stores the profile as the app's profile
 * screen (not part of this project) would, encrypted as Encrypt.decrypt expects, launches the app,
 * types and searches, and reads what the screen shows.
 */
class SearchHost {

    static void storeProfile(Context context, String server, String username, String password) throws Exception {
        // commit writes at once, so the activity launched next reads these values; streamFormat is
        // stored as ts, matching the .ts ending the tests expect in live links.
        context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE).edit()
                .putString("ORT_PROFILE_SERVER", encrypt(server))
                .putString("ORT_PROFILE_USERNAME", encrypt(username))
                .putString("ORT_PROFILE_PASSWORD", encrypt(password))
                .putString("streamFormat", "ts")
                .commit();
    }

    static String encrypt(String value) throws Exception {
        // Mirrors Encrypt.decrypt with the same transformation and key; NO_WRAP keeps the text on
        // one line, which Base64.DEFAULT decoding accepts.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Config.PROFILE_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    static SearchFragment launch() {
        // setup drives the activity through create, start and resume, so the SearchFragment is
        // already attached in android.R.id.content.
        ORPlayerMainActivity activity = Robolectric.buildActivity(ORPlayerMainActivity.class).setup().get();
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Types the query and presses a search button, then waits until the results view is back.
     */
    static void search(SearchFragment fragment, String query, View button) throws InterruptedException {
        fragment.searchEditText.setText(query);
        button.performClick();
        // Polls up to 400 times at 25 ms, ten seconds in all, idling the main looper each time so
        // the task's posted result can run. A click that never shows progress, such as an empty
        // query, ends the loop at once.
        for (int i = 0; i < 400 && fragment.progressLayout.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted after progress was hidden.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SearchFragment.CategoryViewHolder row(SearchFragment fragment, int position) {
        // Scrolling and idling first lays the row out; findViewHolderForAdapterPosition gives null
        // for positions that are not laid out.
        fragment.resultsRecycler.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchFragment.CategoryViewHolder) fragment.resultsRecycler.findViewHolderForAdapterPosition(position);
    }

    static View card(SearchFragment fragment, int row, int position) {
        RecyclerView cards = row(fragment, row).vodRecycler;
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the card view inside the holder, the one whose click and focus listeners the
        // tests fire.
        return cards.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardview_vod);
    }

    static List<String> cardTitles(SearchFragment fragment, int row) {
        List<String> titles = new ArrayList<>();
        // The row is looked up again on each pass because card scrolls the outer list.
        for (int i = 0; i < row(fragment, row).vodRecycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) card(fragment, row, i).findViewById(R.id.txt_movie_name)).getText().toString());
        }
        return titles;
    }

    static List<String> guideRows(SearchFragment fragment) {
        ListAdapter adapter = fragment.listView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, which is read without
            // adding it to the list.
            View row = adapter.getView(i, null, fragment.listView);
            rows.add(((TextView) row.findViewById(R.id.txt_channel_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txt_epg_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txt_epg_time)).getText());
        }
        return rows;
    }
}
