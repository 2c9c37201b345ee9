/*
 * Builds the main activity on a populated media store and prints what the user would see, all
 * inside one Robolectric test. The whole decor tree is first flattened once into a list in layout
 * order. Two passes then read that list: first for tab strips, then for song lists. Every printed
 * view must pass onScreen, so pages beside the current one are skipped. The same decor view is
 * then drawn into a bitmap, so the picture matches the printed state.
 */
package comm.mscbas.bstplyr;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import comm.mscbas.bstplyr.activity.EBMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: fills the media store from a listing (system property songs), grants the
 * read permission, launches the main screen, prints what it shows and writes a picture of it
 * (system property png). Run: mvn -q test -Dtest=EBStart -Dsongs=stubs/songs.tsv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EBStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // When the songs property is unset, the listing is read from stubs/songs.tsv relative to
        // the working directory. The media store is filled and the permission granted before the
        // activity is built.
        EBHost.fillMediaStore(app, EBHost.readListing(new File(System.getProperty("songs", "stubs/songs.tsv"))));
        EBHost.grantReadPermission(app);
        // setup() drives the activity through create, start, resume and visible, so the decor view
        // is attached and laid out before it is read below.
        EBMainActivity activity = Robolectric.buildActivity(EBMainActivity.class).setup().get();
        EBHost.idle();

        View decor = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        // Collects depth first, each parent before its children, so tabs and rows print in the
        // order they appear in the layout.
        collect(decor, views);
        for (View v : views) {
            if (v instanceof TabLayout && onScreen(v)) {
                TabLayout tabs = (TabLayout) v;
                StringBuilder line = new StringBuilder("Tabs:");
                // Selected tab in brackets, e.g. three tabs A, B, C with B selected gives "Tabs:
                // A [B]  C".
                for (int i = 0; i < tabs.getTabCount(); i++)
                    line.append(i == tabs.getSelectedTabPosition() ? " [" : "  ").append(tabs.getTabAt(i).getText())
                            .append(i == tabs.getSelectedTabPosition() ? "]" : "");
                System.out.println(line);
            }
        }
        for (View v : views) {
            if (v instanceof RecyclerView && onScreen(v)) {
                RecyclerView list = (RecyclerView) v;
                // The count covers every adapter item, but the loop prints only laid-out children.
                // A list of 40 songs can therefore print "List (40 rows):" followed by far fewer
                // lines.
                System.out.println("List (" + list.getAdapter().getItemCount() + " rows):");
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (!onScreen(row))
                        continue;
                    List<View> cells = new ArrayList<>();
                    collect(row, cells);
                    List<String> texts = new ArrayList<>();
                    for (View cell : cells)
                        if (cell instanceof TextView && onScreen(cell) && ((TextView) cell).getText().length() > 0)
                            texts.add(((TextView) cell).getText().toString());
                    System.out.println("  " + String.join(" | ", texts));
                }
            }
        }

        // Relies on the decor having been laid out by setup(). A width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/main-screen.png"));
        // A bare file name such as main.png has no parent folder, so nothing is created.
        if (png.getParentFile() != null)
            png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), into);
    }

    // Shown and at least partly inside the window: pages beside the current one and hidden sheets are not.
    private static boolean onScreen(View view) {
        // isShown requires the view and each ancestor to be VISIBLE. getGlobalVisibleRect is false
        // when parents clip the view entirely.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }
}
