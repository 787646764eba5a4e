/*
 * Runs the app once against a local podcast host that serves copies of the app's own audio asset
 * under the remote episode names. The launcher screen loads its episode list from there. It waits
 * until the list shows rows, delivering service intents and idling the main looper meanwhile. Then
 * it lays the window out at 1080 by 1920, prints the toolbar title and each row's visible texts,
 * and writes the drawn screen as a PNG under target. The host is stopped in finally even if
 * waiting or drawing throws.
 */
package com.mivorio.dev459376.app855359;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import podcasthost.PodcastHost;

/**
 * The start example (not a test: `mvn test` does not pick it). It does the host's part: starts the
 * podcast host stand-in, launches the launcher screen, prints what it shows and saves a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SystemDriver system = new SystemDriver();
        // The host listens on the port of the podcast_host resource, so the app's requests reach
        // it.
        PodcastHost host = PodcastHost.start(Uri.parse(system.app.getString(R.string.podcast_host)).getPort(),
                episodeFolder(system));
        try {
            Podcast34651 activity = Robolectric.buildActivity(Podcast34651.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Waits up to 20 seconds until the adapter has items and the RecyclerView has laid out
            // child rows. Each round also delivers started service intents so the app's services
            // run.
            system.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getChildCount() > 0, 20_000);
            View screen = activity.getWindow().getDecorView();
            // A fixed exact size gives every view bounds to draw in; the bitmap below uses the
            // same 1080 by 1920.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            System.out.println("Title: " + toolbar.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // The class's NATIVE graphics mode is what makes this draw real pixels into the
            // bitmap.
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } finally {
            // Stopping the host here frees its port for the next run even after a failure.
            host.stop();
        }
    }

    /** The host's episode files: the app's own sound asset under each remote episode's name. */
    static File episodeFolder(SystemDriver system) throws Exception {
        // The folder persists under target between runs; REPLACE_EXISTING lets each run overwrite
        // earlier copies.
        File folder = new File("target/podcast-host");
        folder.mkdirs();
        String[] files = system.app.getResources().getStringArray(R.array.Podcast34651_track_files);
        String asset = null;
        for (String file : files) {
            // The last entry not starting with http becomes the source asset; if there is none,
            // nothing is copied.
            if (!file.startsWith("http")) {
                asset = file;
            }
        }
        for (String file : files) {
            if (file.startsWith("http") && asset != null) {
                try (InputStream in = system.app.getAssets().open(asset)) {
                    // Each copy is named after the last path segment of its remote URI, the name
                    // the app will request from the host.
                    Files.copy(in, new File(folder, Uri.parse(file).getLastPathSegment()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return folder;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts and views that are not VISIBLE are left out; each kept text ends with "
            // | ".
            return text.length() > 0 && view.getVisibility() == View.VISIBLE ? text + " | " : "";
        }
        StringBuilder out = new StringBuilder();
        // Children are visited depth-first in order, so texts print in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
