/*
 * Drives the main activity under Robolectric as a user would, with EBHost supplying the media
 * store, the permission and the services. Each test launches the app, taps tabs or types in the
 * search field, then reads back what the lists show. The helpers turn the screen into strings:
 * page finds a tab's fragment by its pager tag, rows joins each shown row's texts with " | ", and
 * settle runs the looper, the background work and 100 ms of frames after each action, so
 * assertions see the finished screen.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.fragments.EBRecentFragment;
import comm.mscbas.bstplyr.model.EBPlaylistModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The main screen as a user meets it: the first start, the read permission, the library tabs,
 * search, and opening an album, artist, genre or folder.
 */
@RunWith(RobolectricTestRunner.class)
public class EBMainScreenTest {

    @Test
    public void firstStartCreatesRecentlyPlayedOnce() {
        EBHost.launch().pause().stop().destroy();
        EBDatabaseHelper database = new EBDatabaseHelper(RuntimeEnvironment.getApplication());
        EBPlaylistModel recent = database.getRecentlyPlayed();
        assertNotNull(recent);
        // Recently Played takes id 1, so it is the first playlist created.
        assertEquals(1, recent.getId());
        assertEquals("Recently Played", recent.getName());

        // A second start on the same application must find the existing Recently Played and not
        // add another, so the count stays at 1.
        Robolectric.buildActivity(EBMainActivity.class).setup();
        settle();
        assertEquals(1, database.getPlaylists().size());
    }

    @Test
    public void withoutPermissionAsksForItThenLoadsOnceGranted() {
        // Only the media store is filled; without the read permission the activity has to ask for
        // it.
        EBHost.fillMediaStore(RuntimeEnvironment.getApplication(), EBHost.SONGS);
        EBMainActivity activity = Robolectric.buildActivity(EBMainActivity.class).setup().get();
        settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only READ_MEDIA_AUDIO is requested, though grantReadPermission grants the older storage
        // permission too.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO), Arrays.asList(request.requestedPermissions));
        TextView message = activity.findViewById(R.id.permission_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewPager).getVisibility());

        // Robolectric shows no dialog, so the answer is given by calling the callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(message.getText().toString(), message.getText().toString().contains("denied"));
        assertEquals(View.GONE, activity.findViewById(R.id.viewPager).getVisibility());

        // The grant is made before the granted result arrives, so any check of the permission
        // while handling it agrees with that result.
        EBHost.grantReadPermission(RuntimeEnvironment.getApplication());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(View.GONE, message.getVisibility());
        // Each row reads title then artist, in listing order.
        assertEquals(Arrays.asList("Alpha | Ann Arbor", "Bravo | Ann Arbor", "Charlie | Ben Brook", "Delta | Ben Brook"), rows(page(activity, 0)));
    }

    @Test
    public void eachTabListsTheLibrary() {
        EBMainActivity activity = EBHost.launch().get();
        EBDatabaseHelper database = new EBDatabaseHelper(activity);
        // Written straight to the database after launch, the playlist must still appear once its
        // tab is selected.
        database.createPlaylist(new EBPlaylistModel(-1, "Road Trip", 0, new ArrayList<>(), null, null));

        // Tabs 0 to 5 are tracks, albums, artists, genres, folders and playlists. Genres and
        // folders are sorted first, as only their contents are checked; the folders read Jazz and
        // Rock because each song's folder is named after its genre. The playlists tab lists only
        // the one made here.
        assertEquals(Arrays.asList("Alpha | Ann Arbor", "Bravo | Ann Arbor", "Charlie | Ben Brook", "Delta | Ben Brook"), rows(select(activity, 0)));
        assertEquals(Arrays.asList("First Light | Ann Arbor", "Night Train | Ben Brook", "Late Show | Ben Brook"), rows(select(activity, 1)));
        assertEquals(Arrays.asList("Ann Arbor | 2 Songs", "Ben Brook | 2 Songs"), rows(select(activity, 2)));
        assertEquals(Arrays.asList("Jazz | 2 Songs", "Rock | 2 Songs"), sorted(rows(select(activity, 3))));
        assertEquals(Arrays.asList("Jazz | 2 Songs", "Rock | 2 Songs"), sorted(rows(select(activity, 4))));
        assertEquals(Arrays.asList("Road Trip | 0 Song(s)"), rows(select(activity, 5)));
        // Every cursor the app's packages opened while loading the tabs must have been closed.
        assertEquals(Collections.emptyList(), EBHost.openCursors());
    }

    @Test
    public void searchFiltersTheShownTab() {
        EBMainActivity activity = EBHost.launch().get();
        EditText search = activity.findViewById(R.id.search);
        View tracks = page(activity, 0);

        // "Har" leaves only Charlie: the match ignores case, so "charlie" contains it, and no
        // other row does.
        search.setText("Har");
        settle();
        assertEquals(Arrays.asList("Charlie | Ben Brook"), rows(tracks));

        search.setText("zzz");
        settle();
        // With no match the list is hidden and the not-found view shown instead.
        assertEquals(View.GONE, tracks.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, tracks.findViewById(R.id.not_found).getVisibility());

        search.setText("");
        settle();
        assertEquals(View.VISIBLE, tracks.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(4, rows(tracks).size());

        // Typed on Tracks, the text also filters the Albums tab once it is selected, leaving the
        // one album containing "light".
        search.setText("light");
        settle();
        View albums = select(activity, 1);
        assertEquals(Arrays.asList("First Light | Ann Arbor"), rows(albums));

        // Into the album and back: the search stays, and the Tracks page reloaded behind it keeps
        // every song.
        ((RecyclerView) albums.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        settle();
        activity.onBackPressed();
        settle();
        search = activity.findViewById(R.id.search);
        assertEquals("light", search.getText().toString());
        assertEquals(Arrays.asList("First Light | Ann Arbor"), rows(page(activity, 1)));
        // No settle is needed here, as select settles after tapping the tab.
        search.setText("");
        assertEquals(4, rows(select(activity, 0)).size());

        // Any case matches, on every tab.
        new EBDatabaseHelper(activity).createPlaylist(new EBPlaylistModel(-1, "Road Trip", 0, new ArrayList<>(), null, null));
        // On genres, folders and playlists "rO" matches Rock or Road Trip but not Jazz; the text
        // is cleared after each tab so the next one starts unfiltered.
        for (int tab = 3; tab <= 5; tab++) {
            View page = select(activity, tab);
            search.setText("rO");
            settle();
            assertEquals(tab == 5 ? "Road Trip | 0 Song(s)" : "Rock | 2 Songs", String.join(",", rows(page)));
            search.setText("");
        }
    }

    @Test
    public void tappingAnAlbumArtistGenreOrFolderOpensItsSongs() {
        EBMainActivity activity = EBHost.launch().get();
        String[][] cases = {{"1", "Night Train", "Charlie"}, {"2", "Ann Arbor", "Alpha,Bravo"},
                {"3", "Jazz", "Charlie,Delta"}, {"4", "Rock", "Alpha,Bravo"}};
        // c[0] is the tab, c[1] the row tapped and the assertion message, c[2] the titles
        // expected; e.g. the album Night Train holds only Charlie.
        for (String[] c : cases)
            assertEquals(c[1], Arrays.asList(c[2].split(",")), open(activity, Integer.parseInt(c[0]), c[1]));
    }

    @Test
    public void aFolderHoldsJustItsOwnFilesAndAGenreWithoutANameIsListed() {
        EBMainActivity activity = EBHost.launch().get();
        // Echo lies in a folder below Rock, in its own genre Blues.
        EBHost.fillMediaStore(activity, Collections.singletonList(new String[]{"/sdcard/Music/Rock/Live/echo.mp3", "Echo", "Cy Coe", "Live", "Blues", "1000"}));
        // Reaches into the registered provider's helper field to edit its genres table directly,
        // leaving the new genre with a NULL name.
        SQLiteOpenHelper store = ReflectionHelpers.getField(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), "helper");
        store.getWritableDatabase().execSQL("UPDATE genres SET name = NULL WHERE name = 'Blues'");
        // The nameless genre is still listed, as no-EBGenre with its one song.
        assertEquals(Arrays.asList("Jazz | 2 Songs", "Rock | 2 Songs", "no-EBGenre | 1 Songs"), sorted(rows(select(activity, 3))));
        assertEquals(Arrays.asList("Jazz | 2 Songs", "Live | 1 Songs", "Rock | 2 Songs"), sorted(rows(select(activity, 4))));
        // The Rock folder holds only the files directly in it, not Echo from Rock/Live.
        assertEquals(Arrays.asList("Alpha", "Bravo"), open(activity, 4, "Rock"));
    }

    /**
     * Taps the row named name on the tab, and returns the titles the song list it opens shows.
     */
    private static List<String> open(EBMainActivity activity, int tab, String name) {
        // A row matches when its first shown text is the name; every matching row is clicked.
        RecyclerView list = select(activity, tab).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<>()).get(0).equals(name))
                list.getChildAt(i).performClick();
        settle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(name, shown instanceof EBRecentFragment);
        assertEquals(name, ((TextView) shown.getView().findViewById(R.id.title)).getText().toString());
        List<String> titles = new ArrayList<>();
        // Only the title, the part before the first " | ", is kept.
        for (String r : rows(shown.getView()))
            titles.add(r.split(" \\| ")[0]);
        // Going back brings the tabs back for the next call.
        activity.onBackPressed();
        settle();
        return titles;
    }

    /**
     * Runs the main looper, the background work and the screen's frames (100 ms of them).
     */
    static void settle() {
        EBHost.idle();
        // The 100 ms let frame callbacks and delayed posts run; the second idle finishes the work
        // they queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EBHost.idle();
    }

    /**
     * Taps the tab and returns its page's view.
     */
    static View select(EBMainActivity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(position).view.performClick();
        settle();
        return page(activity, position);
    }

    static View page(EBMainActivity activity, int position) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // FragmentPagerAdapter tags each page "android:switcher:", the pager's id and the
        // position; a page not yet created gives null here and the call throws.
        return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    /**
     * The rows the view's list shows, each as its texts joined by " | ".
     */
    static List<String> rows(View view) {
        RecyclerView list = view.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // A hidden list, as after a search with no match, reads as no rows.
        if (list.getVisibility() != View.VISIBLE)
            return rows;
        // Only rows laid out as children are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        return rows;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list.
        Collections.sort(list);
        return list;
    }

    private static List<String> texts(View view, List<String> into) {
        // Hidden or empty texts are skipped so they add no blank parts to a row.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            into.add(((TextView) view).getText().toString());
        // Children are walked depth-first, so texts come in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }
}
