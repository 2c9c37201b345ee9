/*
 * Lists the folders that hold audio files known to MediaStore, each with its name, the number of
 * files directly inside it, and the album id and path of one of its songs. GetData first runs one
 * grouped query that yields a row per bucket; if anything in that path throws, it clears the
 * partial result and falls back to scanning every audio path, collecting distinct parent folders
 * and counting each one. Both paths count with IN_FOLDER and inFolder, so subfolder files are left
 * out. onPostExecute wraps folderList in EBFolderAdapter, whose search callbacks switch between
 * the list and not_found; filter forwards to that adapter. The adapter outlives the view, so a
 * recreated view reuses it instead of querying again.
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
import comm.mscbas.bstplyr.adapters.EBFolderAdapter;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBFolderModel;

import java.io.File;
import java.util.ArrayList;

public class EBFolderFragment extends Fragment {
     RecyclerView recyclerView;
     View not_found;
     EBFolderAdapter adapter;
     Context context;
     Activity activity;
     EBOnSingleSongClicked listener;

    ProgressBar progressbar;

    /**
     * Filled by GetData on the background thread and handed to the adapter in onPostExecute on the
     * main thread.
     */
    ArrayList<EBFolderModel> folderList = new ArrayList<>();
    /**
     * Used only by the fallback path, holding each distinct parent folder in the order first seen.
     */
    ArrayList<File> filesList = new ArrayList<>();

    /**
     * Selects the files directly in a folder, not in its subfolders; its arguments come from
     * inFolder. The folder's song list (EBRecentFragment) uses it too, so it shows what is counted.
     */
    static final String IN_FOLDER = MediaStore.Audio.Media.DATA + " like ? and " + MediaStore.Audio.Media.DATA + " not like ? ";

    /**
     * For "/music/rock" this gives "/music/rock/%" and "/music/rock/%/%", so "/music/rock/a.mp3"
     * matches the first pattern only and is kept, while "/music/rock/live/b.mp3" matches both and
     * is excluded.
     */
    static String[] inFolder(String folder) {
        return new String[]{folder + "/%", folder + "/%/%"};
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without EBOnSingleSongClicked fails at attach time, so listener is never null
        // when passed to the adapter.
        if (context instanceof EBOnSingleSongClicked) {
            listener = (EBOnSingleSongClicked) context;
        } else {
            throw new RuntimeException("Attach EBOnSingleSongClicked");
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // A non-null adapter means the data was already loaded for an earlier view of this
        // fragment, so the new RecyclerView just gets it back.
        if (adapter == null) {
            new GetData().execute();
        } else {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Calls made before loading has finished are dropped.
     */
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

            Uri musicPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            try {

                String[] bucketColumns = {MediaStore.Audio.Media.BUCKET_ID,
                        MediaStore.Audio.Media.BUCKET_DISPLAY_NAME, MediaStore.Audio.Media.DATA};

                // Selection trick that turns the query into a GROUP BY on bucket; falls back below where unsupported
                Cursor cursor = context.getContentResolver().query(musicPath, bucketColumns, "1) " + "GROUP BY 1,(" + "2", null, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");

                // A null cursor throws here, and the catch below then runs the fallback path.
                if (cursor.moveToFirst()) {

                    do {
                        String folderName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME));
                        int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        File file = new File(cursor.getString(dataIndex));
                        // DATA holds the file's path, so its parent is the folder that contains
                        // it; parentName comes from the file system, while folderName comes from
                        // MediaStore's bucket display name.
                        File parentFile = new File(file.getParent());

                        String[] columns = {MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.ALBUM_ID,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.YEAR,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.SIZE,
                                MediaStore.Audio.Media.DATE_MODIFIED};


                        String parentName = parentFile.getName();
                        // total is the number of files directly inside the folder, not in its
                        // subfolders. The first row by title supplies the album id and path shown
                        // for the folder.
                        Cursor folderCursor = context.getContentResolver().query(musicPath, columns, IN_FOLDER, inFolder(parentFile.getPath()), MediaStore.Audio.Media.TITLE + " ASC");

                        if (folderCursor.moveToFirst()) {
                            String albumID = folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                            String path = folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                            // getCount is the number of rows matched, which is the number of files
                            // directly in the folder.
                            int total = folderCursor.getCount();
                            folderList.add(new EBFolderModel(parentName, folderName, total, albumID, path));

                        }
                        // Each folder's cursor is closed before the next bucket row is read.
                        folderCursor.close();
                    } while (cursor.moveToNext());
                }
                cursor.close();


            } catch (Exception e) {
                Log.e("exception", e.getMessage());
                // Folders the grouped path added before it failed would otherwise appear twice.
                folderList.clear();

                String[] dataColumns = {MediaStore.Audio.Media.DATA};

                // Every audio row ordered newest first, so filesList ends up with folders ordered
                // by their most recently modified file.
                Cursor cursor = context.getContentResolver().query(musicPath, dataColumns, null, null, MediaStore.Audio.Media.DATE_MODIFIED +
                        " DESC");

                if (cursor.moveToFirst()) {

                    do {
                        String dataIndex = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        File file = new File(dataIndex);
                        File parentFile = new File(file.getParent());

                        // File.equals compares paths, so a folder with ten songs is added once,
                        // when its newest song is read.
                        if (!filesList.contains(parentFile)) {
                            filesList.add(parentFile);
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();


                String[] columns = {MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.YEAR,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATE_MODIFIED};

                for (int i = 0; i < filesList.size(); i++) {


                    // Unlike the grouped path, this orders by DATE_MODIFIED DESC, so the album id
                    // and path shown come from the folder's newest file rather than the first one
                    // by title.
                    Cursor folderCursor = context.getContentResolver().query(musicPath, columns, IN_FOLDER, inFolder(filesList.get(i).getPath()), MediaStore.Audio.Media.DATE_MODIFIED + " DESC");

                    if (folderCursor.moveToFirst()) {
                        String albumID = folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String path = folderCursor.getString(folderCursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                        int total = folderCursor.getCount();
                        // No bucket display name is fetched here, so the folder's directory name
                        // is used for both names.
                        folderList.add(new EBFolderModel(filesList.get(i).getName(), filesList.get(i).getName(), total, albumID, path));

                    }
                    folderCursor.close();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The adapter receives recyclerView and these callbacks so a search can swap the list
            // for not_found and back.
            adapter = new EBFolderAdapter(context, folderList, recyclerView ,listener, new EBOnSearchResult() {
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
            if (folderList.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                not_found.setVisibility(View.VISIBLE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                not_found.setVisibility(View.GONE);

            }


            recyclerView.setAdapter(adapter);
        }
    }
}
