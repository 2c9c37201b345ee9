/*
 * Lists the audio rows the media store returns for external storage, sorted by title, in a
 * RecyclerView, and relays taps, search results and multi-selection to the hosting activity.
 * onAttach takes the host as both the song-click listener and the multi-select callbacks.
 * onCreateView binds the list, the empty view and the spinner, and onViewCreated stores the
 * context and starts GetData. GetData fills the shared songs list off the main thread, then builds
 * the adapter, whose callbacks toggle the empty view and mirror the selection into multiSelect
 * before passing it on. filter, closeMultiSelect, hasData and onBackPressed all act on that
 * adapter.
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
import comm.mscbas.bstplyr.adapters.EBSongListAdapter;
import comm.mscbas.bstplyr.interfaces.EBMultiSelectCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBSongModel;

import java.util.ArrayList;

public class EBTrackFragment extends Fragment {

    /**
     * Taken in onViewCreated; GetData's background query reads it, so it must be set before
     * execute is called.
     */
    Context context;
    Activity activity;
    RecyclerView recyclerView;
    View not_found;
    ProgressBar progressbar;
    /**
     * Shared with the adapter built in onPostExecute; GetData clears and refills this same list on
     * each run.
     */
    ArrayList<EBSongModel> songs = new ArrayList<>();
    EBSongListAdapter adapter;
    EBOnSingleSongClicked listener;
    EBMultiSelectCallbacks multiSelectCallbacks;
    /**
     * Set true by hideOptions and false by showOptions; onBackPressed reads it to decide whether
     * back only ends multi-select.
     */
    boolean isSelected = false;
    /**
     * Mirrors the songs the adapter reports as selected; removal matches by file path through
     * EBSongModel.equals.
     */
    ArrayList<EBSongModel> multiSelect = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement both callback interfaces; any other host fails here with a
        // RuntimeException as soon as it attaches.
        if (context instanceof EBOnSingleSongClicked)
            listener = (EBOnSingleSongClicked) context;
        else throw new RuntimeException("Attach EBOnSingleSongClicked");
        if (context instanceof EBMultiSelectCallbacks)
            multiSelectCallbacks = (EBMultiSelectCallbacks) context;
        else throw new RuntimeException("Attach EBMultiSelectCallbacks");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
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
        // A RecyclerView lays out nothing without a layout manager; this one stacks rows
        // vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Started only after context is set above, since doInBackground uses it to reach the
        // content resolver.
        new GetData().execute();
    }

    public void filter(String filter_text) {
        // Until GetData finishes, adapter is null and filtering is skipped.
        if (adapter != null)
            adapter.filter(filter_text);
    }

    /**
     * Needs the adapter, which exists only after GetData's onPostExecute has run.
     */
    public void closeMultiSelect() {
        adapter.cancelMultiSelect();
    }

    /**
     * True when the adapter's item count is above zero; like closeMultiSelect, it needs the
     * adapter to exist.
     */
    public boolean hasData() {
        Log.e("size", adapter.getItemCount() + " as");
        return adapter.getItemCount() > 0;
    }


    /**
     * onPreExecute and onPostExecute run on the main thread and touch views; doInBackground runs
     * on a worker thread and only fills songs.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The numbered markers give each column's slot, and the loop below reads columns
            // through projection[n], so reordering this array means changing those reads too.
            String[] projection = {
                    MediaStore.Audio.Media.TITLE,//0
                    MediaStore.Audio.Media.DATA,//1
                    MediaStore.Audio.Media.DISPLAY_NAME,//2
                    MediaStore.Audio.Media.DURATION,//3
                    MediaStore.Audio.Media.ALBUM_ID,//4
                    MediaStore.Audio.Media.ALBUM,//5
                    MediaStore.Audio.Media.YEAR,//6
                    MediaStore.Audio.Media.ARTIST,//7
                    MediaStore.Audio.Media.SIZE,//8
                    MediaStore.Audio.Media.DATE_MODIFIED//9
            };


            // With no selection, every row under the external audio URI is returned, ordered A to
            // Z by title.
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";

            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            // Clearing first keeps a second run from doubling the list.
            if(!songs.isEmpty())
                songs.clear();

            Log.e("songsSize",songs.size()+"a");
            // A null cursor or one with no rows leaves songs empty, which onPostExecute shows as
            // the not-found view.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex(projection[0]));
                    String data = cursor.getString(cursor.getColumnIndex(projection[1]));
                    String name = cursor.getString(cursor.getColumnIndex(projection[2]));
                    String duration = cursor.getString(cursor.getColumnIndex(projection[3]));
                    String album_id = cursor.getString(cursor.getColumnIndex(projection[4]));
                    String album = cursor.getString(cursor.getColumnIndex(projection[5]));
                    String year = cursor.getString(cursor.getColumnIndex(projection[6]));
                    String artist = cursor.getString(cursor.getColumnIndex(projection[7]));
                    String size = cursor.getString(cursor.getColumnIndex(projection[8]));

                    // The constructor takes album before album_id, the reverse of the read order
                    // above; the new song starts unselected.
                    EBSongModel song = new EBSongModel(title, data, name, duration, album, album_id, year, artist, Long.parseLong(size));
                    songs.add(song);

                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressbar.setVisibility(View.GONE);

            // The adapter gets the same songs list, the host's click listener, a search callback
            // that swaps between the list and not_found, and a selection callback.
            adapter = new EBSongListAdapter(context, songs, recyclerView, listener, new EBOnSearchResult() {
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
            }, new EBMultiSelectCallbacks() {
                // Each selection callback updates this fragment's own state first, then forwards
                // the same call to the host.
                @Override
                public void showOptions() {
                    isSelected = false;
                    multiSelectCallbacks.showOptions();
                }

                @Override
                public void hideOptions() {
                    isSelected = true;
                    multiSelectCallbacks.hideOptions();
                }

                @Override
                public void addToSelect(EBSongModel audioModel) {
                    multiSelect.add(audioModel);
                    multiSelectCallbacks.addToSelect(audioModel);
                }

                @Override
                public void removeFromSelect(EBSongModel audioModel) {
                    multiSelect.remove(audioModel);
                    multiSelectCallbacks.removeFromSelect(audioModel);
                }
            });

            // Sets the initial visibility; later swaps come from the search callback above.
            if (songs.isEmpty()) {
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
     * While isSelected is true, back ends multi-select through the adapter and returns false;
     * otherwise it returns true and does nothing else.
     */
    public boolean onBackPressed() {
        if (isSelected) {
            adapter.cancelMultiSelect();
            return false;
        }
        return true;
    }
}
