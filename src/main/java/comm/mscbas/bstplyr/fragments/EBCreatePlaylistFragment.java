/*
 * Lets the user name a playlist and tick tracks from the whole media library, then saves it
 * through EBDatabaseHelper as a new playlist or over an existing one. The chosen getInstance
 * decides the mode through the arguments. onViewCreated reads them and starts GetData once, and
 * GetData loads the tracks, ticks the given songs and installs EBPlaylistCreatorAdapter. The
 * adapter's callbacks keep selected in step with the ticks that save then writes. The selected
 * flags live on the song objects themselves, so they are cleared on save and on destroy.
 */
package comm.mscbas.bstplyr.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBPlaylistCreatorAdapter;
import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.interfaces.EBMultiSelectCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

/**
 * Creates a playlist from a name and a checklist of every track, or edits one when built with
 * getInstance(EBPlaylistModel). The host must implement EBOnSingleSongClicked, whose
 * onPlaylistCreated is called after saving.
 */
public class EBCreatePlaylistFragment extends Fragment {

    /**
     * Argument key for the create-mode list of songs to tick.
     */
    private static final String PRESELECTED = "preselected";
    /**
     * Argument key for the playlist being edited.
     */
    private static final String PLAYLIST = "playlist";

    /**
     * Set in onViewCreated; GetData and save both rely on it.
     */
    Context context;
    RecyclerView recyclerView;
    ProgressBar progressbar;
    EditText name;
    EBOnSingleSongClicked listener;
    EBPlaylistCreatorAdapter adapter;
    /**
     * Replaced by GetData with the full track list sorted by title.
     */
    ArrayList<EBSongModel> songs = new ArrayList<>();
    /**
     * Ticked songs in the order they were ticked; preselected ones come first in their own order.
     */
    ArrayList<EBSongModel> selected = new ArrayList<>();
    /**
     * Null means create mode; otherwise it holds the playlist being edited, whose id save reuses.
     */
    EBPlaylistModel playlist;

    /**
     * The songs start ticked. The list is copied, so later changes to it by the caller do not
     * reach this screen.
     */
    public static EBCreatePlaylistFragment getInstance(ArrayList<EBSongModel> preselected) {
        EBCreatePlaylistFragment fragment = new EBCreatePlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(PRESELECTED, new ArrayList<>(preselected));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit mode: the playlist's name fills the field, its songs start ticked and saving overwrites
     * it.
     */
    public static EBCreatePlaylistFragment getInstance(EBPlaylistModel playlist) {
        EBCreatePlaylistFragment fragment = new EBCreatePlaylistFragment();
        Bundle args = new Bundle();
        args.putParcelable(PLAYLIST, playlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement EBOnSingleSongClicked makes this cast throw
        // ClassCastException.
        listener = (EBOnSingleSongClicked) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_playlist, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        progressbar = view.findViewById(R.id.progressbar);
        name = view.findViewById(R.id.playlist_name);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        if (getArguments() != null)
            playlist = getArguments().getParcelable(PLAYLIST);
        if (playlist != null) {
            ((TextView) view.findViewById(R.id.title)).setText("Edit Playlist");
            name.setText(playlist.getName());
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EBUtil.hideKeyboardFrom(context, name);
                requireActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.save).setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                save();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter outlives the view, so a recreated view keeps the ticks made so far.
        if (adapter == null) {
            // The adapter, songs and selected are fields of the fragment, so the load runs only
            // for the first view.
            new GetData().execute();
        } else {
            recyclerView.setAdapter(adapter);
        }
    }

    private void save() {
        // Trimming makes a name of only spaces count as empty.
        String playlistName = name.getText().toString().trim();
        if (playlistName.isEmpty()) {
            Toast.makeText(context, "Enter a playlist name", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selected.isEmpty()) {
            Toast.makeText(context, "Select at least one song", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flags are cleared before saving so they are not written into the stored JSON.
        ArrayList<EBSongModel> list = new ArrayList<>(selected);
        clearSelection();
        EBDatabaseHelper db = new EBDatabaseHelper(context);
        if (playlist == null) {
            db.createPlaylist(new EBPlaylistModel(-1, playlistName, list.size(), list, list.get(0).getData(), list.get(0).getAlbumid()));
        } else {
            db.editPlaylist(new EBPlaylistModel(playlist.getId(), playlistName, list.size(), list, list.get(0).getData(), list.get(0).getAlbumid()));
        }
        EBUtil.hideKeyboardFrom(context, name);
        // The host is told only after the database write and after the keyboard is hidden.
        listener.onPlaylistCreated();
    }

    private void clearSelection() {
        for (int i = 0; i < songs.size(); i++) {
            songs.get(i).setSelected(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flags also when the screen closes without saving.
        clearSelection();
    }

    /**
     * Reads every track by title in the background, ticks the preselected or edited songs, then
     * builds the checklist on the main thread.
     */
    private class GetData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread with no selection, so every external track is loaded,
            // ordered by title.
            songs = EBRecentFragment.querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, MediaStore.Audio.Media.TITLE + " ASC");
            ArrayList<EBSongModel> ticked = null;
            // An edited playlist takes precedence over any preselected list.
            if (playlist != null)
                ticked = playlist.getSongs();
            else if (getArguments() != null)
                ticked = getArguments().getParcelableArrayList(PRESELECTED);
            if (ticked != null) {
                // Matched by equals (the file path); songs no longer in the media store are left out.
                for (int i = 0; i < ticked.size(); i++) {
                    int idx = songs.indexOf(ticked.get(i));
                    // The isSelected check keeps a repeated song from entering selected twice:
                    // ticked A, B, A gives selected A, B.
                    if (idx != -1 && !songs.get(idx).isSelected()) {
                        songs.get(idx).setSelected(true);
                        selected.add(songs.get(idx));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressbar.setVisibility(View.GONE);
            // Only the add and remove callbacks matter here; they keep selected in step with the
            // user's ticks.
            adapter = new EBPlaylistCreatorAdapter(context, songs, new EBMultiSelectCallbacks() {
                @Override
                public void showOptions() {
                }

                @Override
                public void hideOptions() {
                }

                @Override
                public void addToSelect(EBSongModel songModel) {
                    selected.add(songModel);
                }

                @Override
                public void removeFromSelect(EBSongModel songModel) {
                    // remove drops the first equal element, which is the single entry the
                    // isSelected check allows.
                    selected.remove(songModel);
                }
            });
            recyclerView.setAdapter(adapter);
        }
    }
}
