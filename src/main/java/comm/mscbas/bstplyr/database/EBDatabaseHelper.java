/*
 * Persists playlists in one SQLite table, storing each playlist's songs as a Gson JSON array in a
 * text column and rebuilding EBSongModel lists with a TypeToken on read. Writers open the writable
 * database, fill ContentValues and insert, update or delete by id. Readers walk a cursor row by
 * row into EBPlaylistModel objects. The row with id 1 serves as a recently played list:
 * updateRecentlyPlayed rewrites it in place and getRecentlyPlayed reads it back, and neither
 * creates it when it is absent. The path and album id columns hold one song's data and album id.
 */
package comm.mscbas.bstplyr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EBDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database file name given to SQLiteOpenHelper; the constructor fixes the schema version at 1,
     * and onUpgrade runs only when that number is raised.
     */
    public static final String DBNAME = "Music Player.db";
    public static final String PLAYLIST_TABLE_NAME = "playlists";
    public static final String PLAYLIST_TABLE_ID = "id";
    public static final String PLAYLIST_TABLE_PLNAME = "name";
    public static final String PLAYLIST_TABLE_NO_OF_SONGS = "number_of_songs";
    public static final String PLAYLIST_TABLE_SONGS = "songs";
    public static final String PLAYLIST_TABLE_PATH = "path";
    public static final String PLAYLIST_TABLE_ALBUMID = "albumid";


    public static final String FAV_TABLE_NAME = "fav";
    public static final String FAV_TABLE_ID = "id";
    public static final String FAV_TABLE_OBJECT = "object";

    public EBDatabaseHelper(Context context) {
        super(context, DBNAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates only the playlists table. The id is an integer primary key, so SQLite assigns it
        // when an insert leaves it out. The song count column is declared text but is written as
        // an int and read with getInt, relying on SQLite's type conversion.
        db.execSQL("create table " + PLAYLIST_TABLE_NAME + " (" +
                PLAYLIST_TABLE_ID + " integer primary key," +
                PLAYLIST_TABLE_PLNAME + " text," +
                PLAYLIST_TABLE_NO_OF_SONGS + " text," +
                PLAYLIST_TABLE_SONGS + " text," +
                PLAYLIST_TABLE_PATH + " text," +
                PLAYLIST_TABLE_ALBUMID + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping and recreating discards every stored playlist, including the recently played
        // row with id 1.
        db.execSQL("drop table if exists " + PLAYLIST_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Inserts a new row without an id, so SQLite picks one. A null song list is stored as an empty
     * JSON array rather than as null.
     */
    public void createPlaylist(EBPlaylistModel playlistModel) {
        ArrayList<EBSongModel> songModels = playlistModel.getSongs();
        if (songModels == null)
            songModels = new ArrayList<>();


        // Clears each song's selected flag before serializing, so selection state is not saved in
        // the JSON; the song objects are changed in place, so the caller's songs lose the flag
        // too.
        for (int i = 0; i < songModels.size(); i++) {
            songModels.get(i).setSelected(false);
        }

        playlistModel.setSongs(songModels);

        SQLiteDatabase db = this.getWritableDatabase();
        String jsonInString = new Gson().toJson(playlistModel.getSongs());
        ContentValues contentValues = new ContentValues();
        contentValues.put(PLAYLIST_TABLE_PLNAME, playlistModel.getName());
        contentValues.put(PLAYLIST_TABLE_NO_OF_SONGS, playlistModel.getNo_of_songs());
        contentValues.put(PLAYLIST_TABLE_SONGS, jsonInString);
        contentValues.put(PLAYLIST_TABLE_PATH, playlistModel.getPath());
        contentValues.put(PLAYLIST_TABLE_ALBUMID, playlistModel.getAlbumId());
        db.insert(PLAYLIST_TABLE_NAME, null, contentValues);
    }

    /**
     * Reads every row, the recently played row with id 1 included, in the order SQLite returns
     * them, since the query has no ORDER BY.
     */
    public ArrayList<EBPlaylistModel> getPlaylists() {
        ArrayList<EBPlaylistModel> array_list = new ArrayList<EBPlaylistModel>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from playlists", null);
        if (res.moveToFirst()) {
            do {
                int id = res.getInt(res.getColumnIndex(PLAYLIST_TABLE_ID));
                String pl_name = res.getString(res.getColumnIndex(PLAYLIST_TABLE_PLNAME));
                // The count column is text; getInt converts it, giving 0 when the stored text is
                // not numeric.
                int no_of_songs = res.getInt(res.getColumnIndex(PLAYLIST_TABLE_NO_OF_SONGS));
                String songs = res.getString(res.getColumnIndex(PLAYLIST_TABLE_SONGS));
                String path = res.getString(res.getColumnIndex(PLAYLIST_TABLE_PATH));
                String albumid = res.getString(res.getColumnIndex(PLAYLIST_TABLE_ALBUMID));
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic ArrayList<EBSongModel> type,
                // so Gson builds song objects rather than maps.
                Type type = new TypeToken<ArrayList<EBSongModel>>() {
                }.getType();
                ArrayList<EBSongModel> allSongs = gson.fromJson(songs, type);

                array_list.add(new EBPlaylistModel(id, pl_name, no_of_songs, allSongs, path, albumid));

            } while ((res.moveToNext()));
        }
        res.close();
        return array_list;
    }

    /**
     * Overwrites the row whose id matches the model; if none matches, nothing changes. Path and
     * album id come from the first song, so the song list must be non-null and non-empty.
     */
    public void editPlaylist(EBPlaylistModel playlistModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        String jsonInString = new Gson().toJson(playlistModel.getSongs());
        ContentValues contentValues = new ContentValues();
        contentValues.put(PLAYLIST_TABLE_PLNAME, playlistModel.getName());
        contentValues.put(PLAYLIST_TABLE_NO_OF_SONGS, playlistModel.getNo_of_songs());
        contentValues.put(PLAYLIST_TABLE_SONGS, jsonInString);
        contentValues.put(PLAYLIST_TABLE_PATH, playlistModel.getSongs().get(0).getData());
        contentValues.put(PLAYLIST_TABLE_ALBUMID, playlistModel.getSongs().get(0).getAlbumid());
        db.update(PLAYLIST_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(playlistModel.getId())});
    }

    /**
     * Moves a song to the end of the recently played list in row 1, dropping an earlier entry with
     * the same title and capping the list at 50. Nothing is written when row 1 does not exist.
     */
    public void updateRecentlyPlayed(EBSongModel song) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("select * from playlists where id=1", null);
        if (res.moveToFirst()) {
            String pl_name = res.getString(res.getColumnIndex(PLAYLIST_TABLE_PLNAME));
            String songs = res.getString(res.getColumnIndex(PLAYLIST_TABLE_SONGS));
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<EBSongModel>>() {
            }.getType();
            ArrayList<EBSongModel> allSongs = gson.fromJson(songs, type);
            int pos = -1;
            // Matching is by title only, and the loop keeps the last matching index, so only one
            // earlier entry with that title is removed.
            for (int i = 0; i < allSongs.size(); i++) {
                if (allSongs.get(i).getTitle().equals(song.getTitle()))
                    pos = i;
            }
            if (pos != -1) {
                allSongs.remove(pos);
            }
            allSongs.add(song);

            // At most one song was added, so if the list held at most 50 before, one removal of
            // the oldest entry at index 0 keeps it at 50. Example: 50 songs with no match become
            // 51 after the add, then 50; with a match they drop to 49 and return to 50.
            if (allSongs.size() > 50)
                allSongs.remove(0);

            String jsonInString = gson.toJson(allSongs);

            ContentValues contentValues = new ContentValues();
            contentValues.put(PLAYLIST_TABLE_PLNAME, pl_name);
            contentValues.put(PLAYLIST_TABLE_NO_OF_SONGS, allSongs.size());
            contentValues.put(PLAYLIST_TABLE_SONGS, jsonInString);
            // Path and album id follow the newest song; the list cannot be empty here because a
            // song was just appended.
            contentValues.put(PLAYLIST_TABLE_PATH, allSongs.get(allSongs.size() - 1).getData());
            contentValues.put(PLAYLIST_TABLE_ALBUMID, allSongs.get(allSongs.size() - 1).getAlbumid());
            // The count is recomputed from the list rather than copied from the stored value.
            db.update(PLAYLIST_TABLE_NAME, contentValues, "id = ? ", new String[]{Integer.toString(1)});
        }
        res.close();
    }

    /**
     * Deletes by the model's id only. Deleting id 1 removes the recently played row, after which
     * updateRecentlyPlayed writes nothing.
     */
    public void deletePlaylist(EBPlaylistModel playlistModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PLAYLIST_TABLE_NAME, "id = ? ", new String[]{Integer.toString(playlistModel.getId())});
    }

    /**
     * Returns null when no row with id 1 exists. Each song's title and data are logged at error
     * level before the model is built.
     */
    public EBPlaylistModel getRecentlyPlayed() {
        ArrayList<EBSongModel> allSongs;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from playlists where id=1", null);
        EBPlaylistModel playlistModel = null;
        if (res.moveToFirst()) {
            int id = res.getInt(res.getColumnIndex(PLAYLIST_TABLE_ID));
            String pl_name = res.getString(res.getColumnIndex(PLAYLIST_TABLE_PLNAME));
            int no_of_songs = res.getInt(res.getColumnIndex(PLAYLIST_TABLE_NO_OF_SONGS));
            String songs = res.getString(res.getColumnIndex(PLAYLIST_TABLE_SONGS));
            String path = res.getString(res.getColumnIndex(PLAYLIST_TABLE_PATH));
            String albumid = res.getString(res.getColumnIndex(PLAYLIST_TABLE_ALBUMID));
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<EBSongModel>>() {
            }.getType();
            allSongs = gson.fromJson(songs, type);
            for (int i = 0; i < allSongs.size(); i++) {
                Log.e("name:", allSongs.get(i).getTitle());
                Log.e("data:", allSongs.get(i).getData());
            }


            playlistModel = new EBPlaylistModel(id, pl_name, no_of_songs, allSongs, path, albumid);

        }
        res.close();
        return playlistModel;
    }
}
