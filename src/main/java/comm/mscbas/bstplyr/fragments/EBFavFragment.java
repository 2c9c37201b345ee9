/*
 * Shows the user's favourite songs in a list, with a banner ad from the Facebook Audience Network
 * library above it and a toolbar whose up arrow goes back. onAttach keeps the host as the
 * song-click listener, onCreateView inflates the layout and finds its views, and onViewCreated
 * installs the toolbar and starts getFav. getFav reads the favourites from EBStorageUtil on a
 * background thread, then on the main thread builds EBFavAdapter over that list and shows either
 * the list or the not_found view. After that, onFavToggle and the adapter's remove callback both
 * edit the same songs list, notify the adapter and keep the empty view in step.
 */
package comm.mscbas.bstplyr.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBFavAdapter;
import comm.mscbas.bstplyr.interfaces.EBFavCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBStorageUtil;

import java.util.ArrayList;

public class EBFavFragment extends Fragment {
    RecyclerView recyclerView;
    MaterialSearchView searchView;
    /**
     * Starts empty and is replaced by the list that storage.getFav returns; the adapter is built
     * over that list, so every add or remove here has to be followed by an adapter notification.
     */
    ArrayList<EBSongModel> songs = new ArrayList<>();
    EBFavAdapter adapter;
    Toolbar toolbar;
    View not_found;
    Context context;
    ProgressBar progressBar;
    /**
     * Stays null when the host does not implement EBOnSingleSongClicked, because onAttach accepts
     * such a host without throwing.
     */
    EBOnSingleSongClicked listener;
    EBStorageUtil storage;
    Activity activity;
    TextView title;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof EBOnSingleSongClicked) {
            listener = (EBOnSingleSongClicked) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_clicked, container, false);
        title = view.findViewById(R.id.title);
        recyclerView = view.findViewById(R.id.recyclerView);
        toolbar = view.findViewById(R.id.toolbar);
        searchView = view.findViewById(R.id.searchView);
        not_found = view.findViewById(R.id.not_found);
        progressBar = view.findViewById(R.id.progressbar);

        // Facebook banner ad
        AdView adView = new AdView(getContext(), getString(R.string.banner_fb), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();


        // Without this, onOptionsItemSelected would not receive the toolbar's home item.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        activity = getActivity();

        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The built-in title is hidden, and this drawable replaces the default up arrow.
        actionBar.setHomeAsUpIndicator(R.drawable.search_view_back);
        storage = new EBStorageUtil(context);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Loading runs off the main thread. adapter stays null until onPostExecute, so
        // onFavToggle calls made before then are ignored.
        new getFav().execute();

    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // android.R.id.home is the toolbar's up button; the result of super is returned for every
        // item, including this one.
        if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Applies a favourite change made elsewhere to the visible list; calls made before getFav has
     * built the adapter are dropped. Adding appends and notifies the last index; removing finds
     * the row with indexOf, so it depends on EBSongModel's equals.
     */
    public void onFavToggle(EBSongModel songModel, boolean isFav) {
        if (adapter != null) {
            if (isFav) {
                songs.add(songModel);
                adapter.notifyItemInserted(songs.size() - 1);
            } else {
                int position = songs.indexOf(songModel);
                songs.remove(position);
                adapter.notifyItemRemoved(position);
                // Rebinds the rows after the removed one so their positions stay current; with 5
                // songs and position 2, 4 remain and rows 2 and 3 are rebound.
                adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
            }

            if (songs.isEmpty()) {
                not_found.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                not_found.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class getFav extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread and replaces the songs reference; the adapter is built
            // afterwards, so it wraps this new list.
            songs = storage.getFav();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            adapter = new EBFavAdapter(context, songs,
                    listener,
                    new EBFavCallbacks() {
                        @Override
                        public void onFavRemove(EBSongModel songModel, int position) {
                            // Removes the song from storage first, then from the shared list, then
                            // tells the host through listener.onFavRemoved.
                            storage.removeFav(songModel);
                            songs.remove(position);
                            adapter.notifyItemRemoved(position);
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount() - position);
                            listener.onFavRemoved(songModel);
                            // Only the empty case is handled here, since a removal can never make
                            // an empty list non-empty.
                            if (songs.isEmpty()) {
                                not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                    }
            );


            if (songs.isEmpty()) {
                not_found.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                not_found.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            recyclerView.setAdapter(adapter);


            // The progress bar shown in onPreExecute is hidden only once the adapter is attached.
            progressBar.setVisibility(View.GONE);
        }
    }

}
