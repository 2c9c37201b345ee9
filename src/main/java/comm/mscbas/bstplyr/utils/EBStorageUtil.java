package comm.mscbas.bstplyr.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import comm.mscbas.bstplyr.model.EBSongModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the play queue, its shuffled copy, the queue index, the current song and the favourites in
 * SharedPreferences, each list as Gson JSON.
 */
public class EBStorageUtil {

    private static final String STORAGE = "comm.mscbas.bstplyr.STORAGE";
    private static final String AUDIO = "audioArrayList";
    private static final String INDEX = "audioIndex";
    private static final String SHUFFLED = "shuffledArrayList";
    private static final String CURRENT = "currentSong";
    private static final String FAV = "favourites";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public EBStorageUtil(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    private void storeList(String key, ArrayList<EBSongModel> songs) {
        preferences.edit().putString(key, gson.toJson(songs)).apply();
    }

    /**
     * A missing key gives an empty list. Selection flags are UI state, so songs come back
     * unselected.
     */
    private ArrayList<EBSongModel> loadList(String key) {
        Type type = new TypeToken<ArrayList<EBSongModel>>() {
        }.getType();
        ArrayList<EBSongModel> songs = gson.fromJson(preferences.getString(key, null), type);
        if (songs == null)
            return new ArrayList<>();
        for (EBSongModel song : songs)
            song.setSelected(false);
        return songs;
    }

    public void storeAudio(ArrayList<EBSongModel> songs) {
        storeList(AUDIO, songs);
    }

    public ArrayList<EBSongModel> loadAudio() {
        return loadList(AUDIO);
    }

    public void storeAudioIndex(int index) {
        preferences.edit().putInt(INDEX, index).apply();
    }

    public int loadAudioIndex() {
        return preferences.getInt(INDEX, -1);
    }

    public void storeSuffledSongs(ArrayList<EBSongModel> songs) {
        storeList(SHUFFLED, songs);
    }

    public ArrayList<EBSongModel> getSuffledSongs() {
        return loadList(SHUFFLED);
    }

    public void storeCurrent(EBSongModel song) {
        preferences.edit().putString(CURRENT, gson.toJson(song)).apply();
    }

    public EBSongModel getCurrent() {
        return gson.fromJson(preferences.getString(CURRENT, null), EBSongModel.class);
    }

    /**
     * Stores and returns a shuffled copy of the plain queue.
     */
    public ArrayList<EBSongModel> createNewShuffle() {
        ArrayList<EBSongModel> shuffled = loadAudio();
        Collections.shuffle(shuffled);
        storeSuffledSongs(shuffled);
        return shuffled;
    }

    /**
     * Removes the song from the plain queue and returns the index it had there, -1 when absent.
     */
    public int deleteFromList(EBSongModel song) {
        ArrayList<EBSongModel> songs = loadAudio();
        int index = songs.indexOf(song);
        if (index != -1) {
            songs.remove(index);
            storeAudio(songs);
        }
        return index;
    }

    /**
     * Puts a song back into the plain queue at the index deleteFromList returned for it.
     */
    public void restoreAudio(EBSongModel song, int index) {
        if (index == -1)
            return;
        ArrayList<EBSongModel> songs = loadAudio();
        songs.add(Math.min(index, songs.size()), song);
        storeAudio(songs);
    }

    /**
     * Forgets the queue, its shuffled copy, the index and the current song. Favourites stay.
     */
    public void clearCachedAudioPlaylist() {
        preferences.edit().remove(AUDIO).remove(INDEX).remove(SHUFFLED).remove(CURRENT).apply();
    }

    public boolean isFav(EBSongModel song) {
        return getFav().contains(song);
    }

    /**
     * True when the list holds songs and every one of them is a favourite.
     */
    public boolean isFav(ArrayList<EBSongModel> songs) {
        return !songs.isEmpty() && getFav().containsAll(songs);
    }

    public void storeFav(EBSongModel song) {
        ArrayList<EBSongModel> songs = new ArrayList<>();
        songs.add(song);
        storeFav(songs);
    }

    /**
     * Adds the songs that are not favourites yet, at the end.
     */
    public void storeFav(ArrayList<EBSongModel> songs) {
        ArrayList<EBSongModel> fav = getFav();
        for (EBSongModel song : songs)
            if (!fav.contains(song))
                fav.add(song);
        storeList(FAV, fav);
    }

    public void removeFav(EBSongModel song) {
        ArrayList<EBSongModel> fav = getFav();
        fav.remove(song);
        storeList(FAV, fav);
    }

    public void removeFav(ArrayList<EBSongModel> songs) {
        ArrayList<EBSongModel> fav = getFav();
        fav.removeAll(songs);
        storeList(FAV, fav);
    }

    public ArrayList<EBSongModel> getFav() {
        return loadList(FAV);
    }
}
