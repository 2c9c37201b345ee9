package comm.mscbas.bstplyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBStorageUtil;

import de.mrapp.android.dialog.MaterialDialog;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user does and sees on the running app (EBHost.launch()), for the tests: pages, taps on
 * shown texts, row menus, the playlist picker, the shown song titles, the queue and shares.
 */
abstract class EBUser {
    ActivityController<EBMainActivity> controller;
    EBMainActivity a;

    void start() {
        // Android ends an app (targetSdk 24+) that puts a file:// URI into an intent; Robolectric doesn't.
        StrictMode.enableDeathOnFileUriExposure();
        controller = EBHost.launch();
        a = controller.get();
    }

    /**
     * The main screen's page (0 Tracks ... 5 Playlists).
     */
    void page(int i) {
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(i, false);
        EBHost.idle();
    }

    Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The shown screen: the current page on the main screen, else the container's fragment.
     */
    View screen() {
        for (Fragment page : shown().getChildFragmentManager().getFragments())
            if (page.isResumed())
                return page.getView();
        return shown().getView();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The list row (or the entry) showing text.
     */
    View row(String text) {
        View v = find(screen(), text);
        assertNotNull("shown: " + text, v);
        return clickable(v);
    }

    static View clickable(View v) {
        while (v.getId() != R.id.parent && !v.hasOnClickListeners())
            v = (View) v.getParent();
        return v;
    }

    // Later than the last click, so the debounced listeners take it.
    void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        EBHost.idle();
    }

    void tap(String text) {
        tap(row(text));
    }

    void longPress(String text) {
        row(text).performLongClick();
        EBHost.idle();
    }

    void back() {
        a.onBackPressed();
        EBHost.idle();
    }

    void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Opens the row's menu; the items of the popup shown last.
     */
    ListView menu(String rowText) {
        tap(row(rowText).findViewById(R.id.more));
        return popup();
    }

    ListView popup() {
        View popup = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        while (!(popup instanceof ListView))
            popup = ((ViewGroup) popup).getChildAt(0);
        return (ListView) popup;
    }

    void choose(ListView menu, int itemId) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, 0);
        EBHost.idle();
    }

    void menu(String rowText, int itemId) {
        choose(menu(rowText), itemId);
    }

    /**
     * The add-to-playlist picker: taps the listed playlist, or New Playlist when name is null.
     */
    void pick(String name) {
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (name == null)
            picker.getButton(MaterialDialog.BUTTON_POSITIVE).performClick();
        else
            clickable(find(picker.getListView(), name)).performClick();
        EBHost.idle();
    }

    /**
     * The titles of the shown song list, top to bottom.
     */
    List<String> titles() {
        List<String> titles = new ArrayList<>();
        collect(screen(), titles);
        return titles;
    }

    private static void collect(View v, List<String> into) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v.getId() == R.id.song_title)
            into.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), into);
    }

    static List<String> titles(List<EBSongModel> songs) {
        List<String> titles = new ArrayList<>();
        for (EBSongModel song : songs)
            titles.add(song.getTitle());
        return titles;
    }

    List<String> queue() {
        return titles(new EBStorageUtil(a).loadAudio());
    }

    /**
     * The intent offered by the chooser that the app started last.
     */
    Intent shared() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The media store's content URI of the song at path.
     */
    Uri uri(String path) {
        Uri store = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = a.getContentResolver().query(store, new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
            c.moveToFirst();
            return ContentUris.withAppendedId(store, c.getLong(0));
        }
    }
}
