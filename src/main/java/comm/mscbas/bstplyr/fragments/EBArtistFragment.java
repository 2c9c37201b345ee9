/*
 * Lists the device's artists with a track count each, built from the MediaStore audio table by a
 * background AsyncTask. Each track row yields an artist model with count 1; if an equal model is
 * already listed, its count is raised instead, so EBArtistModel's equals decides the grouping. The
 * adapter survives view recreation, so the query runs only while no adapter exists, and filter and
 * hasData act on that adapter. Visibility of the list and of the not found view is set after
 * loading and by the adapter's search callbacks.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBArtistAdapter;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBArtistModel;

import java.util.ArrayList;

public class EBArtistFragment extends Fragment {

    /**
     * Set in onViewCreated before GetData starts, because doInBackground uses it to reach the
     * content resolver.
     */
    Context context;
    Activity activity;
    RecyclerView recyclerView;
    EBArtistAdapter adapter;
    /**
     * Cleared and refilled on each load; each entry's number holds how many tracks were grouped
     * into it.
     */
    ArrayList<EBArtistModel> artistList = new ArrayList<>();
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
        // Single-column list; an existing adapter is reattached without querying again.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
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
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID
            };

            // Only artist and album id are fetched, ordered by title, so an artist's album id
            // comes from its first track in title order.
            @SuppressLint("Recycle") Cursor cursor = context.getContentResolver().
                    query(songUri, mProjection, null, null,
                            MediaStore.Audio.Media.TITLE + " ASC");

            if (!artistList.isEmpty())
                artistList.clear();

            Log.e("songsSize", artistList.size() + "a");

            if (cursor.moveToFirst()) {
                do {
                    String artistName = cursor.getString(cursor
                            .getColumnIndex(mProjection[0]));
                    String albumId = cursor.getString(cursor
                            .getColumnIndex(mProjection[1]));

                    // Starts at 1 for the first track; later tracks of an equal artist raise the
                    // listed entry's count rather than adding an entry. Example: three tracks by
                    // one artist leave a single entry whose number is 3.
                    EBArtistModel artistModel = new EBArtistModel(artistName, 1, albumId);

                    if (!artistList.contains(artistModel))
                        artistList.add(artistModel);
                    else {
                        // indexOf finds the listed entry equal to the new model; the new model is
                        // dropped once its count is folded in.
                        int pos = artistList.indexOf(artistModel);
                        artistList.get(pos).setNumber((artistList.get(pos).getNumber() + 1));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The callbacks let the adapter's filter switch between the list and the not found
            // view.
            adapter = new EBArtistAdapter(context, artistList, recyclerView, listener, new EBOnSearchResult() {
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
            if (artistList.isEmpty()) {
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
