package comm.mscbas.bstplyr.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBPlaylistAdapter;
import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSinglePlaylistCallback;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Main screen: a search field over the library tabs Tracks, Albums, Artists, Genres, Folders and
 * Playlists. The pages need the audio read permission, which is asked for through EasyPermissions.
 * The pages attach to the host activity, which must implement EBOnSingleSongClicked and
 * EBMultiSelectCallbacks.
 */
public class EBMainFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * EBMainActivity hands its permission results to this. It is set to the newest instance in
     * onCreate.
     */
    public static EasyPermissions.PermissionCallbacks permissionCallbacks;

    private static final int RC_READ_AUDIO = 101;
    // Audio has its own read permission from API 33 on.
    private static final String READ_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String[] TITLES = {"Tracks", "Albums", "Artists", "Genres", "Folders", "Playlists"};

    Context context;
    Activity activity;
    View main_bar;
    EditText search;
    TabLayout tabs;
    ViewPager viewPager;
    TextView permission_message;
    /**
     * Page fragments by position, filled as the pager instantiates them. The child fragment
     * manager keeps them while this fragment sits on the back stack, so they outlive the view.
     */
    Fragment[] pages = new Fragment[TITLES.length];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionCallbacks = this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        main_bar = view.findViewById(R.id.main_bar);
        search = view.findViewById(R.id.search);
        tabs = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewPager);
        permission_message = view.findViewById(R.id.permission_message);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getContext();
        activity = getActivity();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterPage(viewPager.getCurrentItem(), s.toString());
            }
        });

        // This runs again each time the view comes back from the back stack. The request goes
        // through the activity, whose onRequestPermissionsResult hands the result to
        // permissionCallbacks.
        if (EasyPermissions.hasPermissions(context, READ_PERMISSION)) {
            setUpPages();
        } else {
            permission_message.setVisibility(View.VISIBLE);
            EasyPermissions.requestPermissions(activity, "Permission needed to read your music", RC_READ_AUDIO, READ_PERMISSION);
        }
    }

    /**
     * A new adapter is needed for every view. It finds the pages the child fragment manager still
     * holds, so they come back as they were.
     */
    private void setUpPages() {
        permission_message.setVisibility(View.GONE);
        tabs.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(new PagesAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page switched to while text is typed gets the same filter.
                filterPage(position, search.getText().toString());
            }
        });
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Does nothing for a page not created yet, and each page ignores it until it has loaded.
     */
    private void filterPage(int position, String text) {
        Fragment page = pages[position];
        // Not while the view is restored from the back stack: the text would reach the Tracks
        // page's old adapter, which empties the list its reload has just filled.
        if (!isResumed())
            return;
        if (page instanceof EBTrackFragment)
            ((EBTrackFragment) page).filter(text);
        else if (page instanceof EBAlbumFragment)
            ((EBAlbumFragment) page).filter(text);
        else if (page instanceof EBArtistFragment)
            ((EBArtistFragment) page).filter(text);
        else if (page instanceof EBGenreFragment)
            ((EBGenreFragment) page).filter(text);
        else if (page instanceof EBFolderFragment)
            ((EBFolderFragment) page).filter(text);
        else if (page instanceof PlaylistsPage)
            ((PlaylistsPage) page).filter(text);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Without a view, the next onViewCreated finds the permission and sets the pages up.
        if (getView() != null)
            setUpPages();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (getView() != null)
            permission_message.setText("Permission denied: music can't be read without it");
    }

    /**
     * Hides the toolbar and tabs while the activity's multi-select bar is up. It may be called
     * before the first view exists.
     */
    public void hideOptions() {
        if (main_bar != null)
            main_bar.setVisibility(View.GONE);
    }

    public void showOptions() {
        if (main_bar != null)
            main_bar.setVisibility(View.VISIBLE);
    }

    /**
     * Multi-select only happens on the Tracks page.
     */
    public void closeMultiSelect() {
        if (pages[0] != null)
            ((EBTrackFragment) pages[0]).closeMultiSelect();
    }

    /**
     * Returns false when the press cleared the search or ended multi-select. True lets the host
     * leave the main screen.
     */
    public boolean onBackPressed() {
        if (search != null && search.getText().length() > 0) {
            search.setText("");
            return false;
        }
        if (pages[0] != null && !((EBTrackFragment) pages[0]).onBackPressed())
            return false;
        return true;
    }

    public void updatePlaylist() {
        if (pages[5] != null)
            ((PlaylistsPage) pages[5]).load();
    }

    public void playlistCreated() {
        updatePlaylist();
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Called only for a page the child fragment manager does not hold yet.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new EBTrackFragment();
                case 1:
                    return new EBAlbumFragment();
                case 2:
                    return new EBArtistFragment();
                case 3:
                    return new EBGenreFragment();
                case 4:
                    return new EBFolderFragment();
                default:
                    return new PlaylistsPage();
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            pages[position] = (Fragment) super.instantiateItem(container, position);
            return pages[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    /**
     * The Playlists page: fixed entries for favourites, recently played, recently added and a new
     * playlist, then the saved playlists. Row 1 of the table is Recently Played, which has its own
     * entry, so the first row is left out.
     */
    public static class PlaylistsPage extends Fragment implements EBOnSinglePlaylistCallback {
        Context context;
        RecyclerView recyclerView;
        View not_found;
        EBPlaylistAdapter adapter;
        EBOnSingleSongClicked listener;
        EBDatabaseHelper database;

        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);
            if (context instanceof EBOnSingleSongClicked)
                listener = (EBOnSingleSongClicked) context;
            else
                throw new RuntimeException("Attach EBOnSingleSongClicked");
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.page_playlists, container, false);
            recyclerView = view.findViewById(R.id.recyclerView);
            not_found = view.findViewById(R.id.not_found);

            view.findViewById(R.id.fav).setOnClickListener(new EBDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    listener.onFavClicked();
                }
            });
            view.findViewById(R.id.recently_played).setOnClickListener(new EBDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    listener.onRecentlyPlayedClicked();
                }
            });
            view.findViewById(R.id.recently_added).setOnClickListener(new EBDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    listener.onRecentlyAddedClicked();
                }
            });
            view.findViewById(R.id.create_playlist).setOnClickListener(new EBDebouncedOnClickListener() {
                @Override
                public void onClicked(View v) {
                    listener.onCreatePlaylistClicked();
                }
            });
            return view;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            context = getContext();
            database = new EBDatabaseHelper(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            load();
        }

        /**
         * Reads the playlists again. Without a view it does nothing, as onViewCreated loads anyway.
         */
        void load() {
            if (getView() == null)
                return;
            ArrayList<EBPlaylistModel> playlists = database.getPlaylists();
            if (!playlists.isEmpty())
                playlists.remove(0);
            adapter = new EBPlaylistAdapter(context, playlists, recyclerView, listener, new EBOnSearchResult() {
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
            }, this);
            recyclerView.setAdapter(adapter);
            // Applying the current search also sets the empty or non-empty state.
            adapter.filter(((EBMainFragment) getParentFragment()).search.getText().toString());
        }

        void filter(String text) {
            if (adapter != null)
                adapter.filter(text);
        }

        @Override
        public void OnEditPressed(int pos, EBPlaylistModel playlist) {
            listener.onPlaylistEdit(playlist);
        }

        @Override
        public void OnRenamePressed(int pos, final EBPlaylistModel playlist) {
            final EditText name = new EditText(context);
            name.setText(playlist.getName());
            new AlertDialog.Builder(context)
                    .setTitle("Rename playlist")
                    .setView(name)
                    .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (TextUtils.isEmpty(name.getText()))
                                return;
                            playlist.setName(name.getText().toString());
                            // editPlaylist takes path and album id from the first song, so an
                            // empty playlist is stored again under its new name instead.
                            if (playlist.getSongs() != null && !playlist.getSongs().isEmpty()) {
                                database.editPlaylist(playlist);
                            } else {
                                database.deletePlaylist(playlist);
                                database.createPlaylist(playlist);
                            }
                            load();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }

        @Override
        public void OnDeletePressed(int pos, EBPlaylistModel playlist) {
            database.deletePlaylist(playlist);
            load();
        }

        @Override
        public void OnSharePressed(int pos, EBPlaylistModel playlist) {
            EBUtil.shareMultipleSongs(context, playlist.getSongs());
        }
    }
}
