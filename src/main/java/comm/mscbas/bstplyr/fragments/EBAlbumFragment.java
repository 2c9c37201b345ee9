/*
 * Shows the device's albums in a two-column grid, built from the MediaStore audio table by a
 * background AsyncTask. Each track row yields an album entry unless an equal one is already
 * listed, so EBAlbumModel's equals decides what counts as one album. The adapter is kept across
 * view recreation, so the query runs only while no adapter exists; until then filter does nothing.
 * The initial load and the adapter's search callbacks switch between the grid and the not found
 * view.
 */
package comm.mscbas.bstplyr.fragments;

import android.annotation.SuppressLint;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBAlbumAdapter;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBAlbumModel;

import java.util.ArrayList;

public class EBAlbumFragment extends Fragment {

    /**
     * Set in onViewCreated before GetData starts, because doInBackground uses it to reach the
     * content resolver.
     */
    Context context;
    Activity activity;
    RecyclerView recyclerView;
    EBAlbumAdapter adapter;
    /**
     * Reused for each load; doInBackground clears it before filling it again.
     */
    ArrayList<EBAlbumModel> albums = new ArrayList<>();
    EBOnSingleSongClicked listener;
    View not_found;
    ProgressBar progressbar;

    /**
     * The host must implement EBOnSingleSongClicked, or attaching fails with a RuntimeException.
     * The listener is handed on to the adapter.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof EBOnSingleSongClicked)
            listener = (EBOnSingleSongClicked) context;
        else
            throw new RuntimeException("Attach EBOnSingleSongClicked");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        not_found = view.findViewById(R.id.not_found);
        progressbar = view.findViewById(R.id.progressbar);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        // An existing adapter is reattached as it is, so albums are not queried again when only
        // the view was recreated.
        if (adapter == null)
            new GetData().execute();
        else {
            recyclerView.setAdapter(adapter);
        }
    }

    public void filter(String s) {
        if (adapter != null) {
            adapter.filter(s);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;


            String[] mProjection = new String[]{
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST
            };

            // Sorted by track title, so albums appear in the order their first track takes in
            // title order.
            @SuppressLint("Recycle") Cursor cursor = context.getContentResolver().
                    query(songUri, mProjection, null, null,
                            MediaStore.Audio.Media.TITLE + " ASC");

            if (!albums.isEmpty())
                albums.clear();

            Log.e("songsSize", albums.size() + "a");

            if (cursor.moveToFirst()) {
                do {
                    String album_id = cursor.getString(cursor
                            .getColumnIndex(mProjection[0]));
                    String album_title = cursor.getString(cursor
                            .getColumnIndex(mProjection[1]));
                    String artist = cursor.getString(cursor
                            .getColumnIndex(mProjection[2]));

                    EBAlbumModel album = new EBAlbumModel(album_title, album_id, artist);
                    // contains relies on EBAlbumModel's equals, and the first track of an album
                    // decides which entry is kept.
                    if (!albums.contains(album))
                        albums.add(album);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The callbacks let the adapter's filter switch between the grid and the not found
            // view.
            adapter = new EBAlbumAdapter(context, albums, recyclerView, listener, new EBOnSearchResult() {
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
            // Sets visibility for the full, unfiltered list right after loading.
            if (albums.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The adapter must already exist, which holds only once GetData has finished; before that the
     * field is null.
     */
    public boolean hasData() {
        return adapter.getItemCount() > 0;
    }
}
