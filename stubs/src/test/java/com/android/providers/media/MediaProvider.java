// Stand-in for Android's media store provider (authority "media"), a host part Robolectric lacks:
// audio rows, genres and genre members in an in-memory SQLite database.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Serves MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
 * and MediaStore.Audio.Genres.Members.getContentUri("external", id). Queries pass projection,
 * selection, args and sort order to a query builder, which wraps the selection in parentheses.
 * insert() on the audio URI takes _data, title, artist, album, duration and a plain "genre" and
 * fills the derived columns.
 */
public class MediaProvider extends ContentProvider {
    private static final int AUDIO = 1, GENRES = 2, MEMBERS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", MEMBERS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case AUDIO:
                qb.setTables("audio");
                break;
            case GENRES:
                qb.setTables("genres");
                break;
            case MEMBERS:
                qb.setTables("members");
                qb.appendWhere("genre_id=?");
                String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
                args[0] = uri.getPathSegments().get(3);
                if (selectionArgs != null)
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                selectionArgs = args;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        if (MATCHER.match(uri) != AUDIO)
            throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(given);
        File file = new File(values.getAsString(MediaStore.Audio.Media.DATA));
        File folder = file.getParentFile();
        if (!values.containsKey(MediaStore.Audio.Media.DISPLAY_NAME))
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
        values.put(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, folder.getName());
        long now = System.currentTimeMillis() / 1000;
        if (!values.containsKey(MediaStore.Audio.Media.DATE_ADDED))
            values.put(MediaStore.Audio.Media.DATE_ADDED, now);
        if (!values.containsKey(MediaStore.Audio.Media.DATE_MODIFIED))
            values.put(MediaStore.Audio.Media.DATE_MODIFIED, now);
        if (!values.containsKey(MediaStore.Audio.Media.SIZE))
            values.put(MediaStore.Audio.Media.SIZE, 0);
        // One id per album name and per artist name: the existing one, or the next free number.
        values.put(MediaStore.Audio.Media.ALBUM_ID, idFor(db, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, values));
        values.put(MediaStore.Audio.Media.ARTIST_ID, idFor(db, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, values));
        String genre = values.getAsString("genre");
        if (genre != null && !genre.isEmpty()) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Genres.NAME, genre);
            db.insertWithOnConflict("genres", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            values.put("genre_id", DatabaseUtils.longForQuery(db, "SELECT _id FROM genres WHERE name=?", new String[]{genre}));
        }
        long id = db.insertOrThrow("audio", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private static long idFor(SQLiteDatabase db, String nameColumn, String idColumn, ContentValues values) {
        String name = values.getAsString(nameColumn);
        if (name == null)
            name = "";
        values.put(nameColumn, name);
        return DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT " + idColumn + " FROM audio WHERE " + nameColumn
                + "=? LIMIT 1), (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio))", new String[]{name});
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike Android's media provider, which reports a MIME type for
        // its URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws in this stub, unlike Android's media provider, which deletes matching
        // rows.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws in this stub, unlike Android's media provider, which updates matching
        // rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // A null name keeps the database in memory, so rows last only as long as this
            // provider. Android's media store keeps its rows on the device.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " _display_name TEXT, duration INTEGER, album_id INTEGER, album TEXT, artist_id INTEGER,"
                    + " artist TEXT, year INTEGER, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, genre TEXT, genre_id INTEGER)");
            db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
            // A genre's members: its audio rows, each with audio_id besides the audio columns.
            db.execSQL("CREATE VIEW members AS SELECT _id AS audio_id, * FROM audio WHERE genre_id IS NOT NULL");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
