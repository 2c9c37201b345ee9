/*
 * Calls EBStorageUtil and EBDatabaseHelper directly, with no screen, to check the stored rules
 * behind the queue, favourites and the Recently Played playlist. Each test builds songs with the
 * song helper, whose path and file name come from the title, and these tests expect two songs
 * built from the same title to compare equal. The first test asserts the empty-queue defaults
 * before storing anything, so it relies on starting with empty storage.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBStorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules under the queue, favourites and Recently Played that the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EBRulesTest {
    /**
     * Robolectric's application for the running test, which backs both the preferences and the
     * database used here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static EBSongModel song(String title) {
        // For example song("a") has path /sdcard/Music/a.mp3 and file a.mp3; duration, album,
        // track and artist are the same for every song.
        return new EBSongModel(title, "/sdcard/Music/" + title + ".mp3", title + ".mp3", "1000", "Album", "1", null, "Artist", 0);
    }

    @Test
    public void queueDefaultsAndShuffledCopyAndRemovalWithUndo() {
        EBStorageUtil storage = new EBStorageUtil(context);
        assertTrue(storage.loadAudio().isEmpty());
        // An empty store reports -1 as the index, meaning no song is chosen.
        assertEquals(-1, storage.loadAudioIndex());
        assertNull(storage.getCurrent());

        ArrayList<EBSongModel> queue = new ArrayList<>(Arrays.asList(song("a"), song("b"), song("c")));
        storage.storeAudio(queue);
        // createNewShuffle returns the copy it also stores: the same three songs, while the plain
        // queue keeps its order.
        ArrayList<EBSongModel> shuffled = storage.createNewShuffle();
        assertEquals(shuffled, storage.getSuffledSongs());
        assertTrue(shuffled.containsAll(queue) && shuffled.size() == 3);
        assertEquals(queue, storage.loadAudio());

        // A swiped song leaves the plain queue, and Undo puts it back where it stood.
        assertEquals(1, storage.deleteFromList(song("b")));
        assertEquals(Arrays.asList(song("a"), song("c")), storage.loadAudio());
        storage.restoreAudio(song("b"), 1);
        assertEquals(queue, storage.loadAudio());
        assertEquals(-1, storage.deleteFromList(song("z")));

        storage.storeFav(song("a"));
        // Clearing empties both queues but leaves favourites alone.
        storage.clearCachedAudioPlaylist();
        assertTrue(storage.loadAudio().isEmpty() && storage.getSuffledSongs().isEmpty());
        assertTrue("favourites outlive a cleared queue", storage.isFav(song("a")));
    }

    @Test
    public void aListIsFavouriteOnlyWhenEverySongIsAndSelectionIsNotStored() {
        EBStorageUtil storage = new EBStorageUtil(context);
        EBSongModel a = song("a");
        a.setSelected(true);
        // a is first stored while marked selected, then stored again unselected; favourites still
        // hold two songs, so the second add is no duplicate and the flag is not kept.
        storage.storeFav(new ArrayList<>(Arrays.asList(a, song("b"))));
        storage.storeFav(song("a"));
        assertEquals(2, storage.getFav().size());
        assertFalse(storage.getFav().get(0).isSelected());
        assertTrue(storage.isFav(new ArrayList<>(Arrays.asList(song("a"), song("b")))));
        assertFalse(storage.isFav(new ArrayList<>(Arrays.asList(song("a"), song("c")))));
        // An empty list is never a favourite, so "every song is a favourite" does not hold when
        // there are no songs.
        assertFalse(storage.isFav(new ArrayList<>()));
        storage.removeFav(new ArrayList<>(Arrays.asList(song("a"), song("b"))));
        assertTrue(storage.getFav().isEmpty());
    }

    @Test
    public void recentlyPlayedMovesARepeatToTheEndAndKeepsFifty() {
        EBDatabaseHelper database = new EBDatabaseHelper(context);
        // The Recently Played playlist has to exist before updates, and it starts with no songs.
        database.createPlaylist(new EBPlaylistModel(-1, "Recently Played", 0, new ArrayList<>(), null, null));
        // 51 plays push s0 out to keep 50; replaying s10 then moves it to the end, leaving s1
        // first and s10 last.
        for (int i = 0; i < 51; i++)
            database.updateRecentlyPlayed(song("s" + i));
        database.updateRecentlyPlayed(song("s10"));
        ArrayList<EBSongModel> played = database.getRecentlyPlayed().getSongs();
        assertEquals(50, played.size());
        assertEquals("s1", played.get(0).getTitle());
        assertEquals("s10", played.get(49).getTitle());
        // The stored song count follows the trimmed list.
        assertEquals(50, database.getRecentlyPlayed().getNo_of_songs());
    }
}
