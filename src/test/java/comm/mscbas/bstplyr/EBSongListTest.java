/*
 * Starts the main screen before each test and opens song lists from its pages, then checks their
 * order, their Play all and Add to queue buttons, the row menu's Share and how back leaves
 * multi-select. Song order is read with titles() and the queue with queue(). The local
 * assertPlaying checks the queue, the title shown in the now-playing sheet and the player.
 * Recently Added gets extra media store rows through add before the page is opened, so the inserts
 * must come first.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.fragments.EBMainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The song-list screen (issue 4): recently added and played opened from the Playlists page (album,
 * artist, genre and folder: EBMainScreenTest; a playlist: EBPlaylistsTest), its Play all and Add to
 * queue buttons, the row menu's Share and leaving multi-select there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EBSongListTest extends EBUser {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void recentlyAddedListsEverySongNewestFirst() {
        // The store stamps its own inserts alike, so these two get their own dates.
        long now = System.currentTimeMillis() / 1000;
        // One hour after and one hour before now: Echo must sort first and Foxtrot last.
        add("/sdcard/Music/new/echo.mp3", "Echo", now + 3600);
        add("/sdcard/Music/old/foxtrot.mp3", "Foxtrot", now - 3600);
        page(5);
        tap("Recently Added");
        List<String> titles = titles();
        // Four songs exist from the start, plus the two inserts.
        assertEquals(6, titles.size());
        assertEquals("Echo", titles.get(0));
        assertEquals("Foxtrot", titles.get(5));
    }

    private void add(String path, String title, long dateAdded) {
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds, which is why the time above is divided by 1000.
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DURATION, 1000);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void recentlyPlayedIsEmptyFirstThenListsPlayedSongsNewestFirst() {
        page(5);
        tap("Recently Played");
        // Before any play the list is empty and the not-found view shows.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.not_found).getVisibility());
        assertEquals(0, titles().size());
        back();
        page(0);
        tap("Alpha");
        tap("Charlie");
        page(5);
        tap("Recently Played");
        // Playing Alpha and then Charlie lists Charlie first.
        assertEquals(Arrays.asList("Charlie", "Alpha"), titles());
        // No cursor may be left open once the list is built.
        assertEquals(Collections.emptyList(), EBHost.openCursors());
    }

    @Test
    public void playAllStartsTheFirstWithTheQueueMadeOfTheList() {
        page(2);
        tap("Ben Brook");
        tap("Play all");
        // Play all replaces the queue with the list: this artist's two songs give Charlie, Delta,
        // and Charlie plays.
        assertPlaying("Charlie", "Charlie", "Delta");
        // Again with the service already bound.
        back();
        page(1);
        tap("First Light");
        tap("Play all");
        // The second Play all replaces the first queue rather than adding to it.
        assertPlaying("Alpha", "Alpha", "Bravo");
    }

    private void assertPlaying(String title, String... queue) {
        // The queue is given in order as varargs, and title is the song shown in the bottom sheet.
        assertEquals(Arrays.asList(queue), queue());
        assertEquals(title, text(R.id.bottom_sheet_song_title));
        assertTrue(EBMainActivity.player.getMediaPlayer().isPlaying());
    }

    @Test
    public void addToQueueAppendsTheListWithoutRepeats() {
        tap("Charlie");
        page(1);
        tap("First Light");
        tap("Add to queue");
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), queue());
        // A second Add to queue adds nothing, since both songs are already queued.
        tap("Add to queue");
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo"), queue());
        back();
        page(2);
        tap("Ben Brook");
        tap("Add to queue");
        // The artist's list adds only Delta, as Charlie is already queued.
        assertEquals(Arrays.asList("Charlie", "Alpha", "Bravo", "Delta"), queue());
    }

    @Test
    public void rowMenuShareOffersTheSongsFile() {
        page(4);
        tap("Jazz");
        menu("Delta", R.id.share);
        Intent send = shared();
        // Sharing one song uses ACTION_SEND with a single stream URI, unlike a playlist's
        // SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri("/sdcard/Music/Jazz/delta.mp3"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backEndsMultiSelectBeforeLeavingTheList() {
        page(3);
        tap("Rock");
        longPress("Alpha");
        assertEquals(View.VISIBLE, visibility(R.id.multi_select_options));
        // The first back only ends multi-select and keeps the list open; the second back leaves
        // the list.
        back();
        assertEquals(View.GONE, visibility(R.id.multi_select_options));
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles());
        back();
        assertTrue(shown() instanceof EBMainFragment);
    }
}
