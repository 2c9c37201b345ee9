/*
 * Plays the library through the screen with the helpers inherited from EBPlaybackUser: tapTracks
 * queues and plays songs, click and seek work the sheet, later lets time pass. Each test checks
 * the sheet's titles and the service's MediaPlayer, comparing positions within 3000 ms because
 * each click also moves the clock by 1.2 s. The shuffle and restart tests also read the stored
 * queues through storage.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;

import androidx.recyclerview.widget.RecyclerView;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.adapters.EBCurrentListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

import me.tankery.lib.circularseekbar.CircularSeekBar;

/**
 * Playback (issue 5, jobs 6, 7, 16) as a user drives it: tracks tapped in the Tracks tab, the
 * now-playing sheet's buttons and seek ring, the notification, a restart of the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class EBPlaybackTest extends EBPlaybackUser {

    @Test
    public void tappedTrackPlaysInTheSheetAndIsNewestInRecentlyPlayed() {
        launch();
        tapTracks("Charlie");
        assertPlaying("Charlie");
        assertEquals("Ben Brook", text(R.id.bottom_sheet_song_artist));
        tapTracks("Bravo");
        assertPlaying("Bravo");
        assertEquals("Ann Arbor", text(R.id.bottom_sheet_song_artist));

        page(5);
        click(R.id.recently_played);
        // Newest first: Bravo was tapped after Charlie.
        assertEquals(Arrays.asList("Bravo", "Charlie"), titles());
    }

    @Test
    public void pauseThenPlayResumesWhereItStopped() {
        launch();
        tapTracks("Alpha");
        later(10000);
        click(R.id.peek_play);
        assertFalse(player().isPlaying());
        int at = player().getCurrentPosition();
        assertTrue(at >= 10000);
        later(5000);
        click(R.id.play_image);
        assertTrue(player().isPlaying());
        // The five paused seconds must not move the position beyond the tolerance.
        assertEquals(at, player().getCurrentPosition(), 3000);
    }

    @Test
    public void nextAndPreviousStepThroughTheQueueAndWrap() {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie", "Delta");
        // Delta, tapped last, plays; next from the last song wraps to Alpha, and previous from the
        // first wraps back to Delta.
        click(R.id.next);
        assertPlaying("Alpha");
        click(R.id.prev);
        assertPlaying("Delta");
        click(R.id.peek_next);
        assertPlaying("Alpha");
        click(R.id.peek_next);
        assertPlaying("Bravo");
        click(R.id.peek_prev);
        assertPlaying("Alpha");
    }

    @Test
    public void draggingTheSeekRingMovesPlaybackAndAPausedSongResumesThere() throws Exception {
        launch();
        tapTracks("Alpha");
        // Opens the sheet so its seek ring can be dragged.
        click(R.id.peekView1);
        seek(0.5f);
        assertTrue(player().isPlaying());
        // Alpha lasts 200000 ms, so half the ring is 100000 ms and a quarter 50000 ms.
        assertEquals(100000, player().getCurrentPosition(), 3000);
        click(R.id.play_image);
        seek(0.25f);
        assertEquals(50000, player().getCurrentPosition(), 3000);
        // The notification's play action resumes the paused song at the seeked position.
        send(notification().actions[1].actionIntent);
        assertTrue(player().isPlaying());
        assertEquals(50000, player().getCurrentPosition(), 3000);
    }

    @Test
    public void songEndFollowsRepeatNoneAllAndOne() {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie", "Delta");
        click(R.id.peekView1);
        // None: the last song ends and playback stops; play starts the queue again.
        seek(0.98f);
        // 0.98 of Delta's 210000 ms is 205800 ms, about 4 s before the end, so 8 s of waiting
        // passes it.
        later(8000);
        assertFalse(player().isPlaying());
        assertEquals("Delta", text(R.id.bottom_sheet_song_title));
        click(R.id.play_image);
        assertPlaying("Alpha");
        // Play after the stop restarts the queue at Alpha from its start.
        assertTrue(player().getCurrentPosition() < 4000);
        seek(0.98f);
        later(8000);
        assertPlaying("Bravo");
        // All: the last song goes on to the first.
        click(R.id.repeat);
        // From Bravo, previous goes to Alpha and then wraps to Delta.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying("Delta");
        seek(0.98f);
        later(8000);
        assertPlaying("Alpha");
        // One: the song starts again.
        click(R.id.repeat);
        seek(0.98f);
        later(8000);
        assertPlaying("Alpha");
        // Repeat One restarts Alpha, so the position is small again.
        assertTrue(player().getCurrentPosition() < 8000);
    }

    @Test
    public void shuffleKeepsTheSongPlaysTheShuffledQueueAndOffReturnsToOrder() {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie", "Delta");
        later(5000);
        click(R.id.shuffle);
        // Turning shuffle on keeps Delta playing where it was.
        assertPlaying("Delta");
        assertTrue(player().getCurrentPosition() >= 5000);
        List<String> shuffled = titles(storage.getSuffledSongs());
        // The plain stored queue keeps its order; the shuffled one holds the same four songs and
        // is what the queue list shows.
        assertEquals(ALL, titles(storage.loadAudio()));
        assertTrue(shuffled.size() == 4 && shuffled.containsAll(ALL));
        assertEquals(shuffled, titles(((EBCurrentListAdapter) shownQueue().getAdapter()).getDataSet()));
        int at = shuffled.indexOf("Delta");
        click(R.id.next);
        // Next follows the shuffled order, wrapping with % 4.
        assertPlaying(shuffled.get((at + 1) % 4));
        click(R.id.next);
        assertPlaying(shuffled.get((at + 2) % 4));

        String playing = shuffled.get((at + 2) % 4);
        click(R.id.shuffle);
        assertPlaying(playing);
        click(R.id.next);
        // With shuffle off, next follows the plain order from the current song; e.g. from Bravo,
        // index 1, it goes to Charlie.
        assertPlaying(ALL.get((ALL.indexOf(playing) + 1) % 4));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsAct() throws Exception {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie");
        Notification n = notification();
        assertEquals("Charlie", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ben Brook", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Actions 0, 1 and 2 are used here as previous, play/pause and next.
        send(n.actions[1].actionIntent);
        assertFalse(player().isPlaying());
        int at = player().getCurrentPosition();
        later(3000);
        send(notification().actions[1].actionIntent);
        assertPlaying("Charlie");
        assertEquals(at, player().getCurrentPosition(), 3000);
        send(notification().actions[2].actionIntent);
        // Next from Charlie, last of the three queued, wraps to Alpha.
        assertPlaying("Alpha");
        send(notification().actions[0].actionIntent);
        assertPlaying("Charlie");
        assertEquals("Charlie", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void reopeningRestoresTheQueueAndSongPlainOrShuffled() {
        launch();
        tapTracks("Alpha", "Bravo", "Charlie", "Delta");
        click(R.id.prev);
        // As on a device, a released player throws.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        relaunch();
        // After the restart no service player is linked until play is pressed.
        assertNull(EBMainActivity.player);
        assertEquals("Charlie", text(R.id.bottom_sheet_song_title));
        // Before it plays, the song starts where the seek ring is dragged.
        click(R.id.peekView1);
        seek(0.5f);
        click(R.id.play_image);
        assertPlaying("Charlie");
        // Charlie lasts 240000 ms, so half the ring is 120000 ms.
        assertEquals(120000, player().getCurrentPosition(), 3000);
        assertEquals(ALL, rows(shownQueue()));

        click(R.id.shuffle);
        List<String> shuffled = titles(storage.getSuffledSongs());
        relaunch();
        assertEquals("Charlie", text(R.id.bottom_sheet_song_title));
        // A shuffled queue comes back shuffled, and next keeps following it.
        assertEquals(shuffled, rows(shownQueue()));
        click(R.id.next);
        assertPlaying(shuffled.get((shuffled.indexOf("Charlie") + 1) % 4));
    }

    /** Drags the seek ring's pointer round from where it is to a fraction of the way from its top. */
    private void seek(float to) {
        CircularSeekBar ring = a.findViewById(R.id.bottom_sheet_seekbar);
        // The pointer's current place as a fraction of a full turn.
        float from = ring.getProgress() / ring.getMax();
        float[][] points = new float[41][];
        for (int i = 0; i <= 40; i++) {
            // 41 evenly spaced points drag the pointer along the arc instead of jumping; angle 0
            // is the top and x uses sin, y minus cos, so it turns clockwise on a circle of radius
            // 0.4 round the view's centre; e.g. 0.25 gives (0.9, 0.5), the right edge.
            double angle = 2 * Math.PI * (from + (to - from) * i / 40);
            points[i] = new float[]{0.5f + 0.4f * (float) Math.sin(angle), 0.5f - 0.4f * (float) Math.cos(angle)};
        }
        gesture(ring, points);
    }

    private RecyclerView shownQueue() {
        // The queue list appears only after tapping the song-list button.
        click(R.id.song_list);
        return a.findViewById(R.id.current_list);
    }

    private Notification notification() {
        // The last foreground notification of the service held in EBMainActivity.player.
        return shadowOf(EBMainActivity.player).getLastForegroundNotification();
    }

    private void send(PendingIntent intent) throws Exception {
        intent.send();
        // idle hands the started intent to the service, and the 200 ms let the screen catch up.
        EBHost.idle();
        later(200);
    }
}
