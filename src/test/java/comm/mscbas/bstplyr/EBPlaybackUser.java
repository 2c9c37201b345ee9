package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieTask;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.adapters.EBSongListAdapter;
import comm.mscbas.bstplyr.utils.EBStorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the playback, queue and equalizer tests do with the player (wait, tap, drag, swipe, restart)
 * and read back (the sheet, the stored queue, the service's player).
 */
abstract class EBPlaybackUser extends EBUser {
    static final List<String> ALL = Arrays.asList("Alpha", "Bravo", "Charlie", "Delta");
    EBStorageUtil storage;

    void launch() {
        // Lottie loads its animation on a pool thread; here it loads at once, as idle() can't wait for it.
        LottieTask.EXECUTOR = Runnable::run;
        start();
        storage = new EBStorageUtil(a);
    }

    /** Closes the activity and starts it again, as after leaving the app. */
    void relaunch() {
        controller.pause().stop().destroy();
        EBHost.idle();
        controller = Robolectric.buildActivity(EBMainActivity.class).setup();
        a = controller.get();
        EBHost.idle();
    }

    /** Lets ms of time pass. The queue row's Lottie frames may move the clock on by ~2 s more. */
    void later(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        EBHost.idle();
    }

    /** A tap a second after the one before (taps on one view within 500 ms are dropped). */
    void click(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(v.performClick());
        EBHost.idle();
        later(200);
    }

    void click(int id) {
        click(a.findViewById(id));
    }

    /** Taps each title's row in the Tracks tab: each goes to the end of the queue and plays. */
    void tapTracks(String... titles) {
        for (String title : titles)
            click(row(shownList(EBSongListAdapter.class), title));
    }

    MediaPlayer player() {
        return EBMainActivity.player.getMediaPlayer();
    }

    /** The sheet and its peek bar show the song, and the service plays its file. */
    void assertPlaying(String title) {
        assertEquals(title, text(R.id.bottom_sheet_song_title));
        assertEquals(title, text(R.id.peek_name));
        assertTrue(player().isPlaying());
        for (String[] song : EBHost.SONGS)
            if (song[1].equals(title))
                assertEquals(DataSource.toDataSource(song[0]), shadowOf(player()).getDataSource());
    }

    /** The titles a list shows, in order. */
    static List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.song_title)).getText().toString());
        return titles;
    }

    static View row(RecyclerView list, String title) {
        return list.findViewHolderForAdapterPosition(rows(list).indexOf(title)).itemView;
    }

    /** The list on screen whose adapter is of the given type. */
    RecyclerView shownList(Class<?> adapterType) {
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof RecyclerView && v.isShown() && adapterType.isInstance(((RecyclerView) v).getAdapter()))
                return (RecyclerView) v;
        throw new AssertionError("no list of " + adapterType.getSimpleName());
    }

    static List<View> views(View v, List<View> out) {
        out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * A finger put down at the view's point (fx, fy of its size), moved by dx, dy, and lifted. A drag
     * must stay off the list's edges: there ItemTouchHelper scrolls on every frame, and idle() never ends.
     */
    void drag(View v, float fx, float fy, float dx, float dy) {
        float[][] points = new float[11][];
        for (int step = 0; step <= 10; step++)
            points[step] = new float[]{fx + dx * step / 10 / v.getWidth(), fy + dy * step / 10 / v.getHeight()};
        gesture(v, points);
    }

    /** A finger put down at the first point (fractions of the view's size), moved through all and lifted. */
    void gesture(View v, float[][] points) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long downTime = SystemClock.uptimeMillis();
        for (int i = 0; i <= points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] point = points[Math.min(i, points.length - 1)];
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                    at[0] + v.getWidth() * point[0], at[1] + v.getHeight() * point[1], 0);
            a.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).idle();
        }
        EBHost.idle();
        later(500);
    }
}
