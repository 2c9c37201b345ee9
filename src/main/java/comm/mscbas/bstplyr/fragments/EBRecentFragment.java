/*
 * Shows one list of songs chosen by the kind and value stored in the fragment's arguments. A
 * getInstance overload builds those arguments. onViewCreated reads the kind, wires the toolbar and
 * the two buttons, and starts a GetData task. GetData fills songs off the main thread, then sets
 * the title and adapter. The adapter's multi-select events pass through to the host and set
 * isSelected, which onBackPressed and closeMultiSelect depend on.
 */
package comm.mscbas.bstplyr.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBSongListAdapter;
import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.interfaces.EBMultiSelectCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnAlbumOptionsClicked;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBGenre;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One song list with a title and Play all / Add to queue buttons. The kind picks the songs:
 * 1 recently added, 2 recently played, 3 a playlist, 4 an album, 5 an artist, 6 a genre, 7 a
 * folder. The host must implement EBOnSingleSongClicked, EBMultiSelectCallbacks and
 * EBOnAlbumOptionsClicked.
 */
public class EBRecentFragment extends Fragment {

    /**
     * Argument key for the integer kind, read in onViewCreated before the load starts.
     */
    private static final String KIND = "kind";
    /**
     * Argument key for the kind's value: a String for album, artist or folder, or a Parcelable
     * playlist or genre, depending on the overload used.
     */
    private static final String VALUE = "value";

    Context context;
    RecyclerView recyclerView;
    View not_found;
    ProgressBar progressbar;
    TextView title;
    /**
     * Starts empty, so the Play all and Add to queue buttons do nothing before the load finishes;
     * GetData replaces the whole list instead of adding to it.
     */
    ArrayList<EBSongModel> songs = new ArrayList<>();
    EBSongListAdapter adapter;
    EBOnSingleSongClicked listener;
    EBMultiSelectCallbacks multiSelectCallbacks;
    EBOnAlbumOptionsClicked optionsListener;
    /**
     * True while the adapter has multi-select on, set by the relayed hideOptions and cleared by
     * showOptions.
     */
    boolean isSelected = false;
    int kind;

    /**
     * The other overloads call this first, since they write into the Bundle it attaches.
     */
    public static EBRecentFragment getInstance(int kind) {
        EBRecentFragment fragment = new EBRecentFragment();
        Bundle args = new Bundle();
        args.putInt(KIND, kind);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * name is the album (4) or artist (5) name, or the folder's path (7).
     */
    public static EBRecentFragment getInstance(int kind, String name) {
        EBRecentFragment fragment = getInstance(kind);
        // The arguments cannot be null here because getInstance(kind) has just set them.
        fragment.getArguments().putString(VALUE, name);
        return fragment;
    }

    public static EBRecentFragment getInstance(int kind, EBPlaylistModel playlist) {
        EBRecentFragment fragment = getInstance(kind);
        fragment.getArguments().putParcelable(VALUE, playlist);
        return fragment;
    }

    public static EBRecentFragment getInstance(int kind, EBGenre genre) {
        EBRecentFragment fragment = getInstance(kind);
        fragment.getArguments().putParcelable(VALUE, genre);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Each cast throws ClassCastException when the host activity lacks that interface, so
        // attaching fails early rather than at the first click.
        listener = (EBOnSingleSongClicked) context;
        multiSelectCallbacks = (EBMultiSelectCallbacks) context;
        optionsListener = (EBOnAlbumOptionsClicked) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        not_found = view.findViewById(R.id.not_found);
        progressbar = view.findViewById(R.id.progressbar);
        title = view.findViewById(R.id.title);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        // Read here, before GetData is started, because doInBackground switches on this field.
        kind = requireArguments().getInt(KIND);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow takes the same path as the system back press.
                requireActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.play_all).setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Reads the field at click time, so it sees the list GetData assigned. A kind that
                // found nothing leaves it empty, and nothing is sent.
                if (!songs.isEmpty())
                    optionsListener.onPlayAll(songs);
            }
        });
        view.findViewById(R.id.add_all_to_queue).setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                if (!songs.isEmpty())
                    optionsListener.onAddtoQueue(songs);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new task runs on every view creation, so a view restored from the back stack loads the
        // songs again.
        new GetData().execute();
    }

    /**
     * Reads the rows of a media store query into songs, in the column order EBTrackFragment uses.
     * Shared with EBCreatePlaylistFragment.
     */
    static ArrayList<EBSongModel> querySongs(Context context, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        // The index beside each column is the getString position used below.
        String[] projection = {
                MediaStore.Audio.Media.TITLE,//0
                MediaStore.Audio.Media.DATA,//1
                MediaStore.Audio.Media.DISPLAY_NAME,//2
                MediaStore.Audio.Media.DURATION,//3
                MediaStore.Audio.Media.ALBUM_ID,//4
                MediaStore.Audio.Media.ALBUM,//5
                MediaStore.Audio.Media.YEAR,//6
                MediaStore.Audio.Media.ARTIST,//7
                MediaStore.Audio.Media.SIZE//8
        };
        ArrayList<EBSongModel> list = new ArrayList<>();
        // A null cursor, or one with no rows, yields an empty list.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        // moveToFirst returns false for an empty result, so the loop is skipped. do-while fits
        // because the cursor already sits on the first row.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Album is passed before album_id to match the constructor's argument order.
                list.add(new EBSongModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(5), cursor.getString(4), cursor.getString(6),
                        cursor.getString(7), Long.parseLong(cursor.getString(8))));
            } while (cursor.moveToNext());
        }
        // Closed whether or not any rows were read.
        if (cursor != null)
            cursor.close();
        return list;
    }

    /**
     * Loads the songs of the kind in the background and sets the title, then builds the adapter
     * on the main thread.
     */
    private class GetData extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Sort order shared by the album, artist, genre and folder kinds.
            String byTitle = MediaStore.Audio.Media.TITLE + " ASC";
            Bundle args = requireArguments();
            switch (kind) {
                case 1:
                    // Every audio row is returned, with no filter, newest first.
                    songs = querySongs(context, uri, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
                    return "Recently Added";
                case 2:
                    // The table keeps them oldest to newest.
                    EBPlaylistModel recent = new EBDatabaseHelper(context).getRecentlyPlayed();
                    // With no recently played row, songs stays as it was: the empty starting list
                    // on a first load.
                    if (recent != null) {
                        // Reversed on a new list so the model's own list keeps its order. For
                        // example, stored A, B, C appears as C, B, A.
                        songs = new ArrayList<>(recent.getSongs());
                        Collections.reverse(songs);
                    }
                    return "Recently Played";
                case 3:
                    // The stored row is read again so edits made since the list was shown appear.
                    EBPlaylistModel playlist = args.getParcelable(VALUE);
                    // Matches by id. If no stored row has that id, the parceled copy from the
                    // arguments is shown.
                    for (EBPlaylistModel p : new EBDatabaseHelper(context).getPlaylists()) {
                        if (p.getId() == playlist.getId())
                            playlist = p;
                    }
                    // Copied, so changes the adapter makes to its list do not reach the playlist
                    // model.
                    songs = new ArrayList<>(playlist.getSongs());
                    return playlist.getName();
                case 4:
                    // The name is passed as a selection argument and matched exactly.
                    songs = querySongs(context, uri, MediaStore.Audio.Media.ALBUM + " = ?", new String[]{args.getString(VALUE)}, byTitle);
                    return args.getString(VALUE);
                case 5:
                    songs = querySongs(context, uri, MediaStore.Audio.Media.ARTIST + " = ?", new String[]{args.getString(VALUE)}, byTitle);
                    return args.getString(VALUE);
                case 6:
                    EBGenre genre = args.getParcelable(VALUE);
                    // The genre member URI on the external volume lists only the audio rows in
                    // that genre.
                    songs = querySongs(context, MediaStore.Audio.Genres.Members.getContentUri("external", genre.getGenreId()), null, null, byTitle);
                    return genre.getName();
                default:
                    // The same rows EBFolderFragment counted for this folder: the files directly in it.
                    String folder = args.getString(VALUE);
                    songs = querySongs(context, uri, EBFolderFragment.IN_FOLDER, EBFolderFragment.inFolder(folder), byTitle);
                    // The title is the last path segment only. For example,
                    // /storage/emulated/0/Music gives Music.
                    return new File(folder).getName();
            }
        }

        @Override
        protected void onPostExecute(String name) {
            super.onPostExecute(name);
            progressbar.setVisibility(View.GONE);
            title.setText(name);

            // A new adapter is built on each load, so closeMultiSelect and onBackPressed always
            // act on the current list.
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
                @Override
                public void showOptions() {
                    // As in EBTrackFragment, isSelected is true while multi-select is on.
                    isSelected = false;
                    // The host receives the same event to restore its own bars.
                    multiSelectCallbacks.showOptions();
                }

                @Override
                public void hideOptions() {
                    isSelected = true;
                    // Lets the host hide its main options while items are being selected.
                    multiSelectCallbacks.hideOptions();
                }

                @Override
                public void addToSelect(EBSongModel songModel) {
                    multiSelectCallbacks.addToSelect(songModel);
                }

                @Override
                public void removeFromSelect(EBSongModel songModel) {
                    multiSelectCallbacks.removeFromSelect(songModel);
                }
            });

            // The empty state is set from the loaded list. For example, a playlist with no songs
            // shows not_found and hides the list.
            recyclerView.setVisibility(songs.isEmpty() ? View.GONE : View.VISIBLE);
            not_found.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Needs the adapter, so call this only after loading has finished.
     */
    public void closeMultiSelect() {
        adapter.cancelMultiSelect();
    }

    /**
     * Returns false when the press was used to cancel multi-select. True lets the host handle back
     * as usual.
     */
    public boolean onBackPressed() {
        // Only a press made during multi-select is used here. Before the first load, isSelected is
        // still false, so the null adapter is never reached.
        if (isSelected) {
            adapter.cancelMultiSelect();
            return false;
        }
        return true;
    }
}
