/*
 * Drives the main screen through the EBUser helpers to check favourites, playlists and
 * multi-select end to end. Each test starts the activity in setUp, moves between pages with
 * page(n), taps rows and menus, and then asserts on both the visible list and the data stored
 * through EBStorageUtil or EBDatabaseHelper. The private helpers create, count, title and select
 * build on those calls, so a test can set up a playlist or a selection in one line. The tests
 * expect page 5 to hold the Playlists page with its Create Playlist row. Shared intents and toasts
 * are read back through Robolectric shadows.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.fragments.EBCreatePlaylistFragment;
import comm.mscbas.bstplyr.fragments.EBFavFragment;
import comm.mscbas.bstplyr.fragments.EBMainFragment;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBStorageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Favourites, playlists and multi-select (issue 7), used from the main screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EBPlaylistsTest extends EBUser {

    @Before
    public void setUp() {
        // Each test begins from a newly started main screen, and the tests below assume its song
        // list already holds Alpha, Bravo, Charlie and Delta.
        start();
    }

    @Test
    public void aFavouriteFromTheRowMenuShowsInFavouritesUntilRemovedThere() {
        ListView menu = menu("Alpha");
        // Index 3 of the row's popup menu is the favourite toggle, so its title shows whether the
        // song is a favourite and flips after it is chosen.
        assertEquals("Add to Favorite", title(menu, 3));
        choose(menu, R.id.add_to_fav);
        assertEquals("Remove from Favorite", title(menu("Alpha"), 3));
        page(5);
        tap("Favourites");
        // Opening Favourites first shows an overlay dialog while the main fragment stays on
        // screen; only after two seconds of main-looper time does the overlay close and the
        // favourites fragment take over.
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        assertTrue(shown() instanceof EBMainFragment);
        // idleFor moves the paused main looper's clock two seconds ahead so the delayed switch
        // runs; EBHost.idle is called after it before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EBHost.idle();
        assertFalse(overlay.isShowing());
        assertTrue(shown() instanceof EBFavFragment);
        assertEquals(Arrays.asList("Alpha"), titles());
        // In the favourites list the row's more button removes the song at once, leaving the
        // not-found view and an empty stored favourites list.
        tap(row("Alpha").findViewById(R.id.more));
        assertEquals(0, titles().size());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.not_found).getVisibility());
        assertTrue(new EBStorageUtil(a).getFav().isEmpty());
    }

    @Test
    public void leavingTheAppDuringTheFavouritesOverlayStillOpensThem() {
        page(5);
        tap("Favourites");
        // Pausing and stopping before the two-second delay ends checks that the pending switch to
        // favourites is not lost; it must still show once the activity resumes.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.start().resume();
        EBHost.idle();
        assertTrue(shown() instanceof EBFavFragment);
    }

    private static String title(ListView menu, int index) {
        // Popup menu rows are adapter items of type MenuItem, so index counts from the top of the
        // menu.
        return ((MenuItem) menu.getAdapter().getItem(index)).getTitle().toString();
    }

    /**
     * Creates a playlist from the Playlists page with the songs ticked in order; ends on that page.
     */
    private void create(String name, String... songs) {
        // Starts and ends on page 5 so callers can read the new playlist's row straight after;
        // songs are tapped in the given order, which the tests expect to become the playlist
        // order.
        page(5);
        tap("Create Playlist");
        type(R.id.playlist_name, name);
        for (String song : songs)
            tap(song);
        tap("Save");
        page(5);
    }

    private String count(String playlist) {
        // Reads the row's song counter, for example "2 Song(s)" for a playlist of two.
        return ((TextView) row(playlist).findViewById(R.id.playlist_number)).getText().toString();
    }

    @Test
    public void aPlaylistIsCreatedOpenedRenamedEditedSharedAndDeleted() {
        create("Road", "Alpha", "Bravo");
        assertEquals("2 Song(s)", count("Road"));
        tap("Road");
        // Opening a playlist lists its songs in the order they were ticked.
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles());
        back();
        // page(5) is called again after back before the Playlists rows are used.
        page(5);

        menu("Road", R.id.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), "Road")).setText("Trip");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EBHost.idle();
        assertNull(find(screen(), "Road"));
        assertEquals("2 Song(s)", count("Trip"));

        // Edit reopens the create fragment with the existing songs still ticked, so tapping
        // Charlie adds a third song rather than replacing the set.
        menu("Trip", R.id.edit);
        assertTrue(shown() instanceof EBCreatePlaylistFragment);
        tap("Charlie");
        tap("Save");
        page(5);
        assertEquals("3 Song(s)", count("Trip"));
        tap("Trip");
        assertEquals("Trip", text(R.id.title));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles());
        back();
        page(5);

        menu("Trip", R.id.share);
        Intent send = shared();
        // Sharing a playlist sends one SEND_MULTIPLE intent whose stream list holds each song's
        // file URI in playlist order, across folders.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(uri("/sdcard/Music/Rock/alpha.mp3"), uri("/sdcard/Music/Rock/bravo.mp3"),
                uri("/sdcard/Music/Jazz/charlie.mp3")), files);

        // Delete takes effect without any dialog: the row disappears at once and the empty-list
        // view shows.
        menu("Trip", R.id.delete);
        assertNull(find(screen(), "Trip"));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void sharingLeavesOutASongWhoseFileTheStoreNoLongerHolds() {
        // "Gone" points at a path the media store does not hold, while "Alpha" matches a stored
        // song.
        ArrayList<EBSongModel> songs = new ArrayList<>(Arrays.asList(
                new EBSongModel("Gone", "/sdcard/Music/gone.mp3", "gone.mp3", "1000", "Lost", "9", null, "Nobody", 0),
                new EBSongModel("Alpha", "/sdcard/Music/Rock/alpha.mp3", "alpha.mp3", "200000", "First Light", "1", null, "Ann Arbor", 0)));
        // The playlist is written straight into the database, skipping the create screen, so it
        // can hold a song the store lacks.
        new EBDatabaseHelper(a).createPlaylist(new EBPlaylistModel(-1, "Old", 2, songs, null, null));
        page(5);
        menu("Old", R.id.share);
        // Sharing the whole playlist drops the missing file and still shares the rest.
        assertEquals(Arrays.asList(uri("/sdcard/Music/Rock/alpha.mp3")), shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        tap("Old");
        // Sharing the missing song alone starts no activity and shows a "Song not found" toast
        // instead.
        menu("Gone", R.id.share);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Song not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNameOrNoTickedSongIsRefused() {
        page(5);
        tap("Create Playlist");
        // Alpha is ticked with no name, so the name check fires first; tapping Alpha again unticks
        // it, leaving a name but no songs.
        tap("Alpha");
        tap("Save");
        assertEquals("Enter a playlist name", ShadowToast.getTextOfLatestToast());
        tap("Alpha");
        type(R.id.playlist_name, "Road");
        tap("Save");
        assertEquals("Select at least one song", ShadowToast.getTextOfLatestToast());
        // Both refusals keep the create screen open and save nothing, as the empty Playlists page
        // shows afterwards.
        assertTrue(shown() instanceof EBCreatePlaylistFragment);
        back();
        page(5);
        assertEquals(View.VISIBLE, screen().findViewById(R.id.not_found).getVisibility());
    }

    @Test
    public void theRowMenuAddsASongToAPlaylistOnceOrToANewOne() {
        create("Road", "Alpha");
        page(0);
        // Bravo is added to Road twice; the count of 2 shows the second add is ignored rather than
        // stored as a duplicate.
        menu("Bravo", R.id.add_to_playlist);
        pick("Road");
        menu("Bravo", R.id.add_to_playlist);
        pick("Road");
        page(5);
        assertEquals("2 Song(s)", count("Road"));

        page(0);
        menu("Delta", R.id.add_to_playlist);
        // Passing null to pick takes the new-playlist path: the picker closes and the create
        // screen opens with Delta already ticked, so only a name is needed.
        pick(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown() instanceof EBCreatePlaylistFragment);
        type(R.id.playlist_name, "Solo");
        tap("Save");
        page(5);
        assertEquals("1 Song(s)", count("Solo"));
        tap("Solo");
        assertEquals(Arrays.asList("Delta"), titles());
    }

    private void select(String... songs) {
        // The first song is long-pressed on page 0 to enter multi-select; the rest are tapped,
        // which in that mode adds them to the selection.
        page(0);
        longPress(songs[0]);
        for (int i = 1; i < songs.length; i++)
            tap(songs[i]);
    }

    @Test
    public void multiSelectFavouritesAndSharesTheSelectionAndBackEndsIt() {
        select("Alpha", "Bravo", "Charlie");
        // While songs are selected, the multi-select bar replaces the main bar.
        assertEquals(View.VISIBLE, visibility(R.id.multi_select_options));
        assertEquals(View.GONE, visibility(R.id.main_bar));
        // The favourite button toggles the whole selection: the first press stores all three in
        // list order and the second removes them.
        tap(a.findViewById(R.id.fav_multi_select));
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), titles(new EBStorageUtil(a).getFav()));
        tap(a.findViewById(R.id.fav_multi_select));
        assertTrue(new EBStorageUtil(a).getFav().isEmpty());

        // The selection survives both favourite presses, so sharing sends all three files, and
        // sharing then ends multi-select.
        tap(a.findViewById(R.id.share_multi_select));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(View.GONE, visibility(R.id.multi_select_options));

        // Unticking the only selected song ends multi-select.
        select("Delta");
        tap("Delta");
        assertEquals(View.GONE, visibility(R.id.multi_select_options));
        select("Delta");
        // Back with a selection active ends multi-select, brings back the main bar and stays on
        // the main fragment instead of leaving the screen.
        back();
        assertEquals(View.GONE, visibility(R.id.multi_select_options));
        assertEquals(View.VISIBLE, visibility(R.id.main_bar));
        assertTrue(shown() instanceof EBMainFragment);
    }

    @Test
    public void multiSelectAddsTheSelectionToAPlaylistPlaysAndQueuesIt() {
        create("Road", "Delta");
        select("Alpha", "Bravo", "Charlie");
        tap(a.findViewById(R.id.delete_multi_select));
        pick("Road");
        // Road held Delta, so adding Alpha, Bravo and Charlie brings it to 4 songs.
        page(5);
        assertEquals("4 Song(s)", count("Road"));

        select("Bravo", "Charlie");
        tap(a.findViewById(R.id.more_multi_select));
        // Play all replaces the queue with the selection, starts its first song and ends
        // multi-select.
        choose(popup(), R.id.play_all);
        assertEquals(Arrays.asList("Bravo", "Charlie"), queue());
        assertEquals("Bravo", text(R.id.bottom_sheet_song_title));
        assertTrue(EBMainActivity.player.getMediaPlayer().isPlaying());
        assertEquals(View.GONE, visibility(R.id.multi_select_options));

        select("Alpha", "Charlie");
        tap(a.findViewById(R.id.more_multi_select));
        // The expected queue keeps Charlie once, not twice, with Alpha placed before it: Bravo,
        // Alpha, Charlie.
        choose(popup(), R.id.add_to_Queue);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), queue());
    }
}
