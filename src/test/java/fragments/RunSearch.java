/*
 * Drives the app end to end against a live panel. It stores the profile, launches the search
 * screen, runs one search and prints each results row with its card titles and each guide row,
 * then draws the window into a PNG. All inputs come from system properties with local defaults.
 */
package fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, against a running IPTV panel (README "Run"):
 * mvn test -Dtest=RunSearch -Dquery=news [-Depg=true] [-Dserver=... -Dusername=... -Dpassword=...]
 * Prints the results rows with their cards and the guide rows, and saves target/search-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunSearch {

    @Test
    public void run() throws Exception {
        // The defaults point at a panel on the local machine with demo credentials.
        SearchHost.storeProfile(RuntimeEnvironment.getApplication(), System.getProperty("server", "http://127.0.0.1:8080"),
                System.getProperty("username", "demo"), System.getProperty("password", "secret"));
        SearchFragment fragment = SearchHost.launch();
        fragment.searchButton.performClick();
        // Boolean.getBoolean is true only when the property's text is true, ignoring case, so
        // without -Depg=true the live, movie and series search runs.
        SearchHost.search(fragment, System.getProperty("query", "news"), Boolean.getBoolean("epg")
                ? fragment.searchEpgButton : fragment.searchTvVodSeriesButton);

        for (int row = 0; row < fragment.resultsRecycler.getAdapter().getItemCount(); row++) {
            System.out.println(SearchHost.row(fragment, row).titleView.getText() + ": "
                    + String.join(", ", SearchHost.cardTitles(fragment, row)));
        }
        for (String row : SearchHost.guideRows(fragment)) {
            System.out.println("GUIDE: " + row);
        }

        // Scrolls back to the first row so the picture shows the top of the results.
        fragment.resultsRecycler.scrollToPosition(0);
        for (int i = 0; i < 20; i++) { // Glide loads the pictures on its own threads
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = fragment.requireActivity().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        // The first drawing is thrown away: after another second of main-looper time the bitmap is
        // cleared and drawn again, so the PNG holds the later frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picture.eraseColor(Color.TRANSPARENT);
        screen.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/search-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/search-screen.png");
    }
}
