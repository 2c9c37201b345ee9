/*
 * Shares songs with other apps and holds two small view helpers. Both share methods turn each
 * song's file path into a media store content URI through songUri, then open a chooser on a send
 * intent that carries the URIs and grants read access to them. A song the store has no row for is
 * left out, and a toast appears only when nothing is left to send. The other two methods hide the
 * soft keyboard and convert dp to pixels.
 */
package comm.mscbas.bstplyr.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import comm.mscbas.bstplyr.model.EBSongModel;

import java.util.ArrayList;

/**
 * Small helpers shared by the screens.
 */
public class EBUtil {

    /**
     * Album art in the media store: append an album id to get that album's picture.
     */
    public static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    public static void shareSong(Context context, EBSongModel song) {
        Uri uri = songUri(context, song);
        if (uri == null) {
            // A single song the store does not know ends here with a toast, and no chooser opens.
            Toast.makeText(context, "Song not found", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The flag gives whichever app the user picks read access to the URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share song"));
    }

    public static void shareMultipleSongs(Context context, ArrayList<EBSongModel> songs) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (EBSongModel song : songs) {
            Uri uri = songUri(context, song);
            if (uri != null)
                uris.add(uri);
        }
        // Unknown songs are dropped without notice, so three songs with one unknown share two, and
        // the toast appears only when all three are unknown.
        if (uris.isEmpty()) {
            Toast.makeText(context, "Song not found", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share songs"));
    }

    /**
     * The media store's content URI of the song's file, which other apps may read; null when the
     * store does not know the file (a file:// URI in an intent ends the app from API 24 on).
     */
    private static Uri songUri(Context context, EBSongModel song) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Only the _ID column is read, from rows whose DATA column equals the song's path; the
        // path goes in as a selection argument rather than as part of the SQL text.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{song.getData()}, null);
        try {
            if (cursor != null && cursor.moveToFirst())
                return ContentUris.withAppendedId(uri, cursor.getLong(0));
        } finally {
            // The finally closes the cursor on both paths, including the early return of a found
            // URI.
            if (cursor != null)
                cursor.close();
        }
        // Reached when the query gives no cursor or no matching row.
        return null;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the screen density and rounds to the nearest pixel, e.g. 16 dp at density 2.75
        // gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
