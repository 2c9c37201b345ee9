/*
 * Lists the audio genres known to MediaStore, each with its song count and the path and album id
 * of its first song by title. GetData reads the genres table, then queries each genre's members on
 * the background thread and adds a genre only when it has at least one song and is not already
 * listed. onPostExecute wraps the list in EBGenreAdapter, whose search callbacks switch between
 * the list and not_found, and filter forwards to it. The adapter is kept across view recreation,
 * so onViewCreated reloads only when none exists yet.
 */
package comm.mscbas.bstplyr.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBGenreAdapter;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBGenre;

import java.util.ArrayList;

public class EBGenreFragment extends Fragment {
    RecyclerView recyclerView;
    EBGenreAdapter adapter;
    Context context;
    ProgressBar progressbar;
    EBOnSingleSongClicked listener;
    Activity activity;
    View not_found;

    /**
     * Filled on the background thread and read in onPostExecute; it keeps its contents as long as
     * the fragment instance lives.
     */
    ArrayList<EBGenre> genres = new ArrayList<>();

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public EBGenreFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof EBOnSingleSongClicked) {
            listener = (EBOnSingleSongClicked) context;
        } else {
            // A host without EBOnSingleSongClicked fails at attach time, so listener is never null
            // when passed to the adapter.
            throw new RuntimeException("Attach EBOnSingleSongClicked");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // If the fragment still has a view, that view is returned instead of inflating and looking
        // up views again.
        if (getView() != null) {
            return getView();
        }

        View view = inflater.inflate(R.layout.fragment_track, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        not_found = view.findViewById(R.id.not_found);
        progressbar = view.findViewById(R.id.progressbar);

        Log.e("fragment", "createView");


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();

        Log.e("fragment", "Viewcreated");


        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // A non-null adapter means the genres were loaded for an earlier view, so the new
        // RecyclerView just gets it back.
        if (adapter == null) {
            new GetData().execute();
        } else {
            Log.e("datasize", adapter.getItemCount() + " size");

            recyclerView.setAdapter(adapter);
        }
    }

    public void filter(String filter) {
        if (adapter != null) {
            adapter.filter(filter);
        }
    }

    /**
     * adapter is set only in onPostExecute, so this must be called after loading has finished.
     */
    public boolean hasData() {
        return adapter.getItemCount() > 0;
    }


    private class GetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            final String[] GENRE_COLUMNS = new String[]{MediaStore.Audio.Genres.NAME,
                    MediaStore.Audio.Genres._ID};

            // Member rows supply only the path and album id used to represent the genre.
            final String[] GENRE_MEMBER_COLUMNS = new String[]{MediaStore.Audio.Genres.Members.DATA,
                    MediaStore.Audio.Genres.Members.ALBUM_ID};

            Cursor genreCursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_COLUMNS, null, null, null);
            // A null cursor or no genres leaves genres empty, and the not_found view is shown.
            if (null != genreCursor && genreCursor.moveToFirst()) {
                int index = genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                int indexId = genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                do {

                    EBGenre genre = new EBGenre();
                    genre.setName(genreCursor.getString(index));

                    // A genre with an empty or missing name is listed under a placeholder name.
                    if (genre.getName() == null || genre.getName().equalsIgnoreCase("")) {
                        genre.setName("no-EBGenre");
                    }
                    // The id is parsed to a long because the members URI below is built from a
                    // numeric genre id.
                    long id = Long.parseLong(genreCursor.getString(indexId));

                    genre.setGenreId(id);

                    // Builds the URI of this genre's member songs on the "external" volume.
                    Uri genreSongUri = MediaStore.Audio.Genres.Members.getContentUri("external", id);

                    Cursor cursor = context.getContentResolver().query(genreSongUri, GENRE_MEMBER_COLUMNS, null, null, MediaStore.Audio.Media.TITLE + " ASC");
                    // Counts all members of the genre before checking whether there are any.
                    int numSong = cursor.getCount();
                    genre.setNumberSongs(numSong);

                    // A genre without members has no first row, so it is never added.
                    if (cursor.moveToFirst()) {

                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        String albumID = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        genre.setPath(path);
                        genre.setAlbumid(albumID);

                        // Whether a genre counts as already listed is decided by EBGenre's equals.
                        if (!genres.contains(genre)) {

                            if (genre.getNumberSongs() != 0) {
                                genres.add(genre);
                                Log.e("contain", "no");

                            }
                        }

                    }
                    // Each member cursor is closed before the next genre row is read.
                    cursor.close();
                }
                while (genreCursor.moveToNext());
            }
            if (genreCursor != null)
                genreCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The adapter receives recyclerView and these callbacks so a search can swap the list
            // for not_found and back.
            adapter = new EBGenreAdapter(context, genres, recyclerView, listener, new EBOnSearchResult() {
                @Override
                public void noResultFound() {

                    recyclerView.setVisibility(View.GONE);
                    not_found.setVisibility(View.VISIBLE);

                }

                @Override
                public void ResultFound() {

                    recyclerView.setVisibility(View.VISIBLE);
                    not_found.setVisibility(View.GONE);

                }
            });
            // Sets the starting visibility; after this, only the search callbacks change it.
            if (genres.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);

            }
            recyclerView.setAdapter(adapter);
        }
    }
}
