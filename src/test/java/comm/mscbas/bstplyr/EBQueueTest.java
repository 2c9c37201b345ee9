/*
 * Checks the queue bottom sheet through simulated touches: all tests but one first queue four
 * songs, open the sheet from song_list and tap Bravo. They then drag rows by their move handle or
 * swipe them sideways, and compare the visible rows with the plain and shuffled queues held in
 * storage. The list field holds the sheet's RecyclerView once the queue is open and is read by the
 * lottie and swipe helpers, so it must be set before they run. undo presses the Snackbar's action,
 * and answer confirms or cancels the clear dialog. The shuffle tests check that edits keep both
 * stored orders, and the stored index, in step with the sheet's song.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.service.EBMediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The queue sheet (issue 6, job 8) with a queue of four songs, driven by touches on its
 * DragDropSwipeRecyclerView: rows drag by their handle and swipe sideways.
 */
@RunWith(RobolectricTestRunner.class)
public class EBQueueTest extends EBPlaybackUser {
    /**
     * Set by openQueueOfFourPlayingBravo, or by a test itself after opening the sheet; null until
     * then, so lottie and swipe need it set first.
     */
    RecyclerView list;

    /** Four songs queued, the queue sheet open, Bravo tapped in it and playing. */
    private void openQueueOfFourPlayingBravo() {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie", "Delta");
        click(R.id.song_list);
        list = a.findViewById(R.id.current_list);
        // Tapping Bravo in the sheet plays it, giving stored index 1 in the plain order Alpha,
        // Bravo, Charlie, Delta.
        click(row(list, "Bravo"));
    }

    @Test
    public void songListOpensTheQueueWhoseTappedRowPlaysMarkedAndUnswipeable() {
        openQueueOfFourPlayingBravo();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(a.findViewById(R.id.queue_bottom_sheet)).getState());
        assertPlaying("Bravo");
        assertEquals(1, storage.loadAudioIndex());
        // Only the playing row shows its animation view.
        for (String title : ALL)
            assertEquals(title.equals("Bravo"), lottie(title).getVisibility() == View.VISIBLE);
        // Robolectric ends a looping animation after two rounds, so count its starts instead.
        int[] starts = {0};
        for (String title : ALL)
            lottie(title).addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    starts[0]++;
                }
            });
        // The first click, made while Bravo plays, starts no animation; the second click restarts
        // the playing row's animation.
        click(R.id.play_image);
        assertEquals(0, starts[0]);
        click(R.id.play_image);
        assertTrue(starts[0] > 0);

        // The playing song refuses a left swipe, so the rows and the stored queue stay unchanged.
        swipe("Bravo", -1);
        assertEquals(ALL, rows(list));
        assertEquals(ALL, titles(storage.loadAudio()));
    }

    @Test
    public void draggingARowByItsHandleReordersTheQueue() {
        openQueueOfFourPlayingBravo();
        View alpha = row(list, "Alpha");
        // Alpha's handle is dragged down 2.2 row heights, past Bravo and Charlie, so it lands
        // third; Bravo becomes index 0 and stays marked.
        drag(alpha.findViewById(R.id.move), 0.5f, 0.5f, 0, alpha.getHeight() * 2.2f);
        List<String> order = Arrays.asList("Bravo", "Charlie", "Alpha", "Delta");
        assertEquals(order, rows(list));
        assertEquals(order, titles(storage.loadAudio()));
        assertEquals(0, storage.loadAudioIndex());
        assertEquals(View.VISIBLE, lottie("Bravo").getVisibility());
        // Next follows the new order: Charlie, then Alpha.
        click(R.id.next);
        assertPlaying("Charlie");
        click(R.id.next);
        assertPlaying("Alpha");
    }

    @Test
    public void swipingLeftRemovesWithUndoAndRightTogglesFavourite() {
        openQueueOfFourPlayingBravo();
        // A left swipe on Charlie removes it from view and from storage at once; Undo restores it
        // to its old place, and the playing index stays 1.
        swipe("Charlie", -1);
        List<String> without = Arrays.asList("Alpha", "Bravo", "Delta");
        assertEquals(without, rows(list));
        assertEquals(without, titles(storage.loadAudio()));
        undo();
        assertEquals(ALL, rows(list));
        assertEquals(ALL, titles(storage.loadAudio()));
        assertEquals(1, storage.loadAudioIndex());
        // Next then plays Charlie; swiping Delta away leaves Alpha, Bravo, Charlie, so the next
        // click wraps round to Alpha.
        click(R.id.next);
        assertPlaying("Charlie");
        swipe("Delta", -1);
        click(R.id.next);
        assertPlaying("Alpha");

        // A right swipe toggles the favourite without removing the row: the first adds Bravo with
        // a toast, the second removes it, and the queue keeps three songs.
        swipe("Bravo", 1);
        assertEquals(Arrays.asList("Bravo"), titles(storage.getFav()));
        assertEquals("Added to Favorite", ShadowToast.getTextOfLatestToast());
        swipe("Bravo", 1);
        assertTrue(storage.getFav().isEmpty());
        List<String> left = Arrays.asList("Alpha", "Bravo", "Charlie");
        assertEquals(left, rows(list));
        assertEquals(left, titles(storage.loadAudio()));
    }

    @Test
    public void inShuffleModeDragSwipeAndUndoKeepBothQueuesRight() {
        openQueueOfFourPlayingBravo();
        click(R.id.shuffle);
        // The shuffled order is copied before any edit, so the expected order can be changed by
        // hand alongside the app's.
        List<String> shuffled = new ArrayList<>(titles(storage.getSuffledSongs()));
        assertEquals(shuffled, rows(list));
        // Drag the first row below the second.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // If Bravo is first, the second row is dragged instead, so the moved song is never the
        // playing one.
        if (shuffled.get(0).equals("Bravo"))
            first = list.findViewHolderForAdapterPosition(1).itemView;
        String moved = ((TextView) first.findViewById(R.id.song_title)).getText().toString();
        // A drag of 1.2 row heights moves the row one place down; the expected list mirrors it by
        // removing the song and reinserting it at from + 1.
        drag(first.findViewById(R.id.move), 0.5f, 0.5f, 0, first.getHeight() * 1.2f);
        int from = shuffled.indexOf(moved);
        shuffled.add(from + 1, shuffled.remove(from));
        assertEquals(shuffled, rows(list));
        assertEquals(shuffled, titles(storage.getSuffledSongs()));
        // Reordering the shuffled queue leaves the plain queue untouched, yet the stored index
        // follows Bravo's new place in the shuffled order.
        assertEquals(ALL, titles(storage.loadAudio()));
        int at = shuffled.indexOf("Bravo");
        assertEquals(at, storage.loadAudioIndex());

        // Swipe away the song after Bravo: Undo puts it back in both queues, and the service plays it next.
        String gone = shuffled.get((at + 1) % 4);
        swipe(gone, -1);
        List<String> shuffledWithout = new ArrayList<>(shuffled);
        shuffledWithout.remove(gone);
        List<String> plainWithout = new ArrayList<>(ALL);
        plainWithout.remove(gone);
        assertEquals(shuffledWithout, rows(list));
        assertEquals(shuffledWithout, titles(storage.getSuffledSongs()));
        assertEquals(plainWithout, titles(storage.loadAudio()));
        undo();
        assertEquals(shuffled, rows(list));
        assertEquals(shuffled, titles(storage.getSuffledSongs()));
        assertEquals(ALL, titles(storage.loadAudio()));
        // After Undo the restored song is still next; swiping away the song after it makes the
        // following next skip to at + 3.
        click(R.id.next);
        assertPlaying(gone);
        swipe(shuffled.get((at + 2) % 4), -1);
        click(R.id.next);
        assertPlaying(shuffled.get((at + 3) % 4));
    }

    @Test
    public void inShuffleModeEditsBeforeAnythingPlaysKeepTheSheetSongForPlay() {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie", "Delta");
        click(R.id.shuffle);
        List<String> order = new ArrayList<>(titles(storage.getSuffledSongs()));
        // No song is tapped in the sheet here; next is clicked until the bottom sheet shows the
        // third shuffled song, so its stored index is 2.
        while (order.indexOf(text(R.id.bottom_sheet_song_title)) != 2)
            click(R.id.next);
        String song = order.get(2);
        // After relaunch nothing is playing, which is the case this test covers: edits made before
        // any playback.
        relaunch();
        click(R.id.song_list);
        list = a.findViewById(R.id.current_list);
        // The first row dragged to the bottom, then the new first one swiped away and back.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // A drag of 3.2 row heights carries the first row to the bottom, so the sheet's song moves
        // from index 2 to 1.
        drag(first.findViewById(R.id.move), 0.5f, 0.5f, 0, first.getHeight() * 3.2f);
        order.add(3, order.remove(0));
        assertEquals(order, rows(list));
        assertEquals(1, storage.loadAudioIndex());
        // Swiping away the row before the sheet's song shifts its index to 0; Undo brings back
        // both the row and index 1.
        swipe(order.get(0), -1);
        assertEquals(0, storage.loadAudioIndex());
        undo();
        assertEquals(order, titles(storage.getSuffledSongs()));
        assertEquals(1, storage.loadAudioIndex());
        // Play next on the song before it: the sheet's song moves up, and stays the marked one.
        back();
        menu(order.get(0), R.id.play_next);
        // Play next moves the first song to just after the sheet's song, which rises to index 0
        // and keeps the animation; Play then starts that song.
        order.add(1, order.remove(0));
        assertEquals(order, titles(storage.getSuffledSongs()));
        assertEquals(0, storage.loadAudioIndex());
        click(R.id.song_list);
        assertEquals(View.VISIBLE, lottie(song).getVisibility());
        click(R.id.play_image);
        assertPlaying(song);
    }

    @Test
    public void clearAsksThenEmptiesTheQueueHidesSheetsTurnsShuffleOffAndStopsTheService() {
        openQueueOfFourPlayingBravo();
        click(R.id.shuffle);
        // Cancelling the clear dialog keeps all four songs and playback.
        click(R.id.clear);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, storage.loadAudio().size());
        assertPlaying("Bravo");

        // The service is captured before clearing so that its self-stop can be checked on that
        // same instance afterwards.
        EBMediaPlayerService service = EBMainActivity.player;
        click(R.id.clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storage.loadAudio().isEmpty());
        assertTrue(storage.getSuffledSongs().isEmpty());
        assertNull(storage.getCurrent());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(a.findViewById(R.id.queue_bottom_sheet)).getState());
        assertEquals(0, BottomSheetBehavior.from(a.findViewById(R.id.now_playing)).getPeekHeight());
        // The shuffle flag is read with a default of true, so this check only passes if the key
        // was stored as false, not if it was removed.
        assertFalse(a.getSharedPreferences("comm.plymp3.mp3plyr.MySharedPref1", 0).getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", true));
        assertEquals(View.GONE, a.findViewById(R.id.shuffle_bg).getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(EBMainActivity.serviceBound);

        // A new tap after clearing must build a one-song queue and play again.
        tapTracks("Delta");
        assertPlaying("Delta");
        assertEquals(Arrays.asList("Delta"), titles(storage.loadAudio()));
    }

    private LottieAnimationView lottie(String title) {
        return row(list, title).findViewById(R.id.lottieAnimationView);
    }

    /** Swipes the row two thirds of its width: left for -1, right for 1. */
    private void swipe(String title, int direction) {
        View row = row(list, title);
        // Drags horizontally from the row's centre by 0.66 of its width; for example a 300 px row
        // moves 198 px, with no vertical motion.
        drag(row, 0.5f, 0.5f, direction * row.getWidth() * 0.66f, 0);
    }

    private void undo() {
        // Searches every view under the window for a shown "Undo" text, since the Snackbar is not
        // part of the list.
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals("Undo")) {
                // The Snackbar lasts 2.75 s, and the swipe's row animation took most of it.
                assertTrue(v.performClick());
                EBHost.idle();
                // later(700) lets 700 ms more pass after the click before the test reads the
                // restored row.
                later(700);
                return;
            }
        // Fails the test when no visible Undo action exists, for example once the Snackbar has
        // timed out.
        throw new AssertionError("no Undo");
    }

    private void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is checked first so the button pressed belongs to the clear dialog and not
        // to some other latest dialog.
        assertEquals("Do you want to clear whole list?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(((AlertDialog) dialog).getButton(button));
    }
}
