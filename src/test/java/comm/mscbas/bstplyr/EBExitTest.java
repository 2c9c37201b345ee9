/*
 * Drives the main screen's back handling and the rating prompt under Robolectric. The first test
 * opens both sheets and types a search, then checks that each back press closes one of them, in
 * order, before the prompt appears. The other tests press each of the prompt's buttons and check
 * the counter or time it writes in the "app_rater" preferences, that the dialog is dismissed and
 * that the activity is finishing. The Never test also checks that no work stays scheduled on the
 * main looper once the activity is destroyed. The Remind me later test builds a second activity,
 * whose back press moves the task to the background with no new prompt.
 */
package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import comm.mscbas.bstplyr.activity.EBMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Back on the main screen: the sheets and the search go first, then the rating prompt, whose three
 * buttons each close the app; after Remind me later, the same day's back only sends the app away.
 */
@RunWith(RobolectricTestRunner.class)
public class EBExitTest {

    @Test
    public void backClosesQueueThenSheetThenSearchThenAsksForRating() {
        EBMainActivity activity = EBHost.launch().get();
        BottomSheetBehavior<?> queue = BottomSheetBehavior.from(activity.findViewById(R.id.queue_bottom_sheet));
        BottomSheetBehavior<?> nowPlaying = BottomSheetBehavior.from(activity.findViewById(R.id.now_playing));
        // The now-playing sheet opens first and the queue over it, so the two back presses below
        // must close them top first.
        nowPlaying.setState(BottomSheetBehavior.STATE_EXPANDED);
        queue.setState(BottomSheetBehavior.STATE_EXPANDED);
        EditText search = activity.findViewById(R.id.search);
        search.setText("zzz");
        EBMainScreenTest.settle();
        // The starting state is checked after settling, so the collapses below come only from the
        // back presses.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, queue.getState());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, nowPlaying.getState());

        back(activity);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, queue.getState());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, nowPlaying.getState());
        back(activity);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, nowPlaying.getState());
        // The search text survives until both sheets are down; only the third back press clears
        // it.
        assertEquals("zzz", search.getText().toString());
        back(activity);
        assertEquals("", search.getText().toString());
        // With the filter gone, the first page is back to all four rows.
        assertEquals(4, EBMainScreenTest.rows(EBMainScreenTest.page(activity, 0)).size());
        // No prompt yet; only the fourth back press reaches it.
        assertNull(ShadowDialog.getLatestDialog());
        back(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Showing the prompt does not finish the activity; only its buttons do.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rateNowOpensTheStorePage() {
        EBMainActivity activity = EBHost.launch().get();
        Dialog rater = askForRating(activity);
        rater.findViewById(R.id.rate_now).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=comm.mscbas.bstplyr", opened.getDataString());
        // EBAppRater reads rate_count with a default of 1, so the first click stores 1 + 1 = 2;
        // never_count below follows the same rule.
        assertEquals(2, prefs(activity).getInt("rate_count", 1));
        assertClosed(activity, rater);
    }

    @Test
    public void neverCountsAndClosesLeavingNothingToRun() {
        ActivityController<EBMainActivity> controller = EBHost.launch();
        EBMainActivity activity = controller.get();
        Dialog rater = askForRating(activity);
        rater.findViewById(R.id.never).performClick();
        assertEquals(2, prefs(activity).getInt("never_count", 1));
        assertClosed(activity, rater);
        controller.pause().stop().destroy();
        // The main looper is run five seconds ahead, and after that nothing may be scheduled;
        // Duration.ZERO here means an empty queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void remindMeLaterThenBackTheSameDaySendsTheAppAway() throws InterruptedException {
        EBMainActivity activity = EBHost.launch().get();
        Dialog rater = askForRating(activity);
        long shown = prefs(activity).getLong("launch_date_time", 0);
        // The 5 ms sleep makes the click's time strictly later than the time stored when the
        // prompt opened, which the later > shown check needs.
        Thread.sleep(5);
        rater.findViewById(R.id.remindme).performClick();
        long later = prefs(activity).getLong("launch_date_time", 0);
        assertTrue(later > shown && later <= System.currentTimeMillis());
        assertClosed(activity, rater);

        // The new activity reads the same preferences, so it sees the launch time the click just
        // stored.
        EBMainActivity again = Robolectric.buildActivity(EBMainActivity.class).setup().get();
        EBMainScreenTest.settle();
        back(again);
        assertTrue(shadowOf(again).isTaskMovedToBack());
        // The shown-dialog list still holds only the first prompt, so this back press raised none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(again.isFinishing());
    }

    /**
     * On a freshly launched screen with no sheet open and an empty search, a single back press
     * reaches the prompt.
     */
    private static Dialog askForRating(EBMainActivity activity) {
        back(activity);
        Dialog rater = ShadowDialog.getLatestDialog();
        assertTrue(rater.isShowing());
        return rater;
    }

    private static void assertClosed(EBMainActivity activity, Dialog rater) {
        assertFalse(rater.isShowing());
        assertTrue(activity.isFinishing());
    }

    private static SharedPreferences prefs(EBMainActivity activity) {
        // Mode 0 is MODE_PRIVATE, and this is the same preference file EBAppRater writes.
        return activity.getSharedPreferences("app_rater", 0);
    }

    private static void back(EBMainActivity activity) {
        // onBackPressed is called directly, and EBMainScreenTest.settle runs before any caller
        // asserts on the result.
        activity.onBackPressed();
        EBMainScreenTest.settle();
    }
}
