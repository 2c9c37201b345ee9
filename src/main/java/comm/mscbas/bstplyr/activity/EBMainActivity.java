/*
 * Runs the music player's main screen, which hosts a fragment container, a now-playing bottom
 * sheet, a queue sheet with drag, swipe and undo, and a multi-select action bar. The play queue is
 * kept three ways: in the queue field, in EBStorageUtil (an unshuffled list, a shuffled list, an
 * index and a current song), and in the bound EBMediaPlayerService through setDatas. Each change
 * to the queue rewrites whichever stored list the shuffle preference selects. Playback commands
 * follow serviceBound: when it is false the stored index is updated and the service is started and
 * bound; when it is true an action intent or the PlayNewAudio broadcast is sent. The service
 * reports back through two broadcast actions, which refresh currentSong, index and the sheet
 * views, and a 100 ms loop moves the progress bars.
 */
package comm.mscbas.bstplyr.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener;
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemSwipeListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.adapters.EBCurrentListAdapter;
import comm.mscbas.bstplyr.database.EBDatabaseHelper;
import comm.mscbas.bstplyr.fragments.EBCreatePlaylistFragment;
import comm.mscbas.bstplyr.fragments.EBEqualizerFragment;
import comm.mscbas.bstplyr.fragments.EBFavFragment;
import comm.mscbas.bstplyr.fragments.EBMainFragment;
import comm.mscbas.bstplyr.fragments.EBRecentFragment;
import comm.mscbas.bstplyr.interfaces.EBMultiSelectCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnAlbumOptionsClicked;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.interfaces.EBQueueItemClickListener;
import comm.mscbas.bstplyr.model.EBAlbumModel;
import comm.mscbas.bstplyr.model.EBArtistModel;
import comm.mscbas.bstplyr.model.EBFolderModel;
import comm.mscbas.bstplyr.model.EBGenre;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.service.EBMediaPlayerService;
import comm.mscbas.bstplyr.service.EBTestWidgetTest;
import comm.mscbas.bstplyr.utils.EBAppRater;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBLockedBottomSheetBehaviour;
import comm.mscbas.bstplyr.utils.EBStorageUtil;
import comm.mscbas.bstplyr.utils.EBUtil;

import de.mrapp.android.dialog.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import pub.devrel.easypermissions.EasyPermissions;

public class EBMainActivity extends AppCompatActivity implements EBMultiSelectCallbacks, EBOnSingleSongClicked,EBOnAlbumOptionsClicked, EBQueueItemClickListener {

    /**
     * Playing song, compared with equals to spot "already playing" requests and to find its row
     * again after the queue changes. It is set from the stored queue at first layout and from each
     * song-change broadcast, and it becomes null when the queue is cleared.
     */
    public static EBSongModel currentSong;
    public static ArrayList<String> names = new ArrayList<>();
    /**
     * Bound service instance, shared statically. It is only dereferenced behind a serviceBound or
     * null check, and it is set to null when the queue is cleared and when the activity is
     * destroyed.
     */
    public static EBMediaPlayerService player;
    /**
     * Chooses the path in every playback method. When false, the method stores state and then
     * starts and binds the service. When true, it sends an intent or a broadcast to the running
     * service.
     */
    public static boolean serviceBound = false;
    /**
     * The service's MediaPlayer, fetched 100 ms after each song change. The progress loop and the
     * user-seek listener read it, and both do nothing while it is null.
     */
    static MediaPlayer mediaPlayer;
    /**
     * Position of the current song in queue, which is the shuffled list while shuffle is
     * on.
     */
    static int index = 0;
    EBDatabaseHelper databaseHelper;
    EBMainFragment mainFragment;
    EBCurrentListAdapter adapter;
    View more_multi_select;
    ImageView repeat_bg;
    ImageView shuffle_bg;
    View delete_multi_select;
    View share_multi_select;
    View fav_multi_select;
    ImageView fav_multi_select_img;
    View multi_select_options;
    View peekView1;
    ImageView bottom_sheet_more;
    ImageView bottom_sheet_fav_img;
    View touchIntercepter;
    /**
     * Previous slideOffset of the now-playing sheet. Comparing it with the new offset tells
     * onSlide whether the sheet is collapsing or expanding.
     */
    double lastSlide = 0;
    /**
     * Created on the thread that builds the activity, so the progress loop and every delayed task
     * here run on the UI thread.
     */
    Handler handler = new Handler();
    View song_list;
    /**
     * Songs shown in the queue sheet, in playing order. While shuffle is on, this is the shuffled
     * list. Many paths replace the list rather than mutate it, so the adapter is given it again
     * with setDataSet after such changes.
     */
    ArrayList<EBSongModel> queue = new ArrayList<>();
    MaterialButton clear;
    /**
     * Last IS_PLAYING1 value from the service. performPlayPause uses it to choose between pause
     * and play.
     */
    boolean isPlaying = false;
    LinearLayout peekView;
    //bottom_sheet_layout
    View queue_bottom_sheet;
    TextView peek_name;
    ImageView peek_play;
    ImageView peek_next;
    ImageView peek_prev;
    ImageView peek_image;
    TextView bottom_sheet_song_title;
    TextView bottom_sheet_song_artist;
    ImageView bottom_sheet_image;
    ImageView bottom_sheet_back;
    CircularProgressBar progressbar;
    // Progress Timer
    CircularSeekBar bottom_sheet_seekbar;
    ImageView play_image;
    ImageView shuffle;
    ImageView prev;
    ImageView next;
    ImageView repeat;
    EBStorageUtil storage;
    SharedPreferences sharedPreferences;
    /**
     * One instance, reused each time the equalizer menu item opens it.
     */
    EBEqualizerFragment equalizer ;
    /**
     * Last list read from the database for the playlist chooser. Chooser row i maps to entry i +
     * 1, so entry 0 is never offered.
     */
    ArrayList<EBPlaylistModel> playlists = new ArrayList<>();
    Dialog dialogTransparent;
    /**
     * Kept in a field so the item and button callbacks can dismiss the dialog that created them.
     */
    MaterialDialog playlistDialog;
    View parent;
    View now_playing_layout;
    BottomSheetBehavior now_playing;
    DragDropSwipeRecyclerView current_list;
    BottomSheetBehavior queue_behaviour;
    LinearLayout bottom_sheet_body;
    /**
     * Embedded art of the song at queue index, or null when none was read.
     */
    private byte[] img;
    /**
     * Height of the collapsed peek row, measured once. Until the first layout it stays -1, and the
     * layout listener uses that value as a run-once guard.
     */
    private int peekHeight = -1;
    /**
     * Position returned by storage.deleteFromList when a swipe removes a song in shuffle mode.
     * Undo passes it back to storage.restoreAudio.
     */
    private int deletedFromIndex = -1;
    private InterstitialAd interstitialAd;

    /**
     * Builds a fresh interstitial from the ad unit string resource and starts loading it. The
     * dismiss callback calls this method again, so after one ad is shown the next is already
     * loading.
     */
    void loadFacebookInterstitial() {
        interstitialAd = new InterstitialAd(EBMainActivity.this, getString(R.string.full_fb));
        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                loadFacebookInterstitial();
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd();
    }
    /**
     * Shows the ad only when it has finished loading and is still valid; otherwise the call does
     * nothing.
     */
    void showFacebookInterstitial() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            if (interstitialAd.isAdInvalidated()) {
                return;
            }
            interstitialAd.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The main fragment is kept in a field because closeMultiSelect, showOptions, hideOptions
        // and onBackPressed call it directly rather than through the container.
        mainFragment = new EBMainFragment();

        changeFragment(mainFragment);

        AudienceNetworkAds.initialize(this);
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        loadFacebookInterstitial();

        // Every view must be looked up here, before the listeners below capture them and before
        // the first layout runs the queue setup.
        peekView = findViewById(R.id.peekView);
        now_playing_layout = findViewById(R.id.now_playing);
        bottom_sheet_body = findViewById(R.id.bottom_sheet_body);
        // Bottom Sheet
        bottom_sheet_seekbar = findViewById(R.id.bottom_sheet_seekbar);

        peek_name = findViewById(R.id.peek_name);
        bottom_sheet_song_title = findViewById(R.id.bottom_sheet_song_title);
        bottom_sheet_song_artist = findViewById(R.id.bottom_sheet_song_artist);
        shuffle = findViewById(R.id.shuffle);
        prev = findViewById(R.id.prev);
        play_image = findViewById(R.id.play_image);
        next = findViewById(R.id.next);
        repeat = findViewById(R.id.repeat);
        peek_play = findViewById(R.id.peek_play);
        peek_next = findViewById(R.id.peek_next);
        peek_prev = findViewById(R.id.peek_prev);
        peek_image = findViewById(R.id.peek_image);
        progressbar = findViewById(R.id.progressbar);
        bottom_sheet_image = findViewById(R.id.bottom_sheet_image);
        bottom_sheet_back = findViewById(R.id.bottom_sheet_back);
        bottom_sheet_more = findViewById(R.id.bottom_sheet_more);
        bottom_sheet_fav_img = findViewById(R.id.bottom_sheet_fav_img);
        parent = findViewById(R.id.parent);

        current_list = findViewById(R.id.current_list);
        queue_bottom_sheet = findViewById(R.id.queue_bottom_sheet);
        clear = findViewById(R.id.clear);
        shuffle_bg = findViewById(R.id.shuffle_bg);
        repeat_bg = findViewById(R.id.repeat_bg);
        multi_select_options = findViewById(R.id.multi_select_options);
        fav_multi_select = findViewById(R.id.fav_multi_select);
        delete_multi_select = findViewById(R.id.delete_multi_select);
        share_multi_select = findViewById(R.id.share_multi_select);
        more_multi_select = findViewById(R.id.more_multi_select);
        fav_multi_select_img = findViewById(R.id.fav_multi_select_img);
        song_list = findViewById(R.id.song_list);
        touchIntercepter = findViewById(R.id.touchIntercepter);
        peekView1 = findViewById(R.id.peekView1);


        databaseHelper = new EBDatabaseHelper(this);
        storage = new EBStorageUtil(this);
        // All shuffle, repeat and first-run flags in this class are read from this preferences
        // file.
        sharedPreferences = getSharedPreferences("comm.plymp3.mp3plyr.MySharedPref1", MODE_PRIVATE);
        // On the first launch only, an empty "Recently Played" playlist is created, and the flag
        // is cleared so this never runs again.
        if (sharedPreferences.getBoolean("FIRST_TIME_USER", true)) {
            databaseHelper.createPlaylist(new EBPlaylistModel(-1,"Recently Played",0,new ArrayList<>(),null,null));
            sharedPreferences.edit().putBoolean("FIRST_TIME_USER", false).apply();
        }
        //Register a new Broadcast
        IntentFilter intentFilter = new IntentFilter();
        // These are the two actions the service sends. Registering as not exported keeps
        // broadcasts from other apps out, and onDestroy unregisters the receiver.
        intentFilter.addAction("comm.plymp3.mp3plyr.SONG_ACTION1");
        intentFilter.addAction("comm.plymp3.mp3plyr.ACTION_SONG_CHANGE1");
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Bottom Sheet Object
        now_playing = BottomSheetBehavior.from(now_playing_layout);

        // The queue sheet starts hidden and is opened by the song_list tap below.
        queue_behaviour = BottomSheetBehavior.from(queue_bottom_sheet);
        queue_behaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
        queue_behaviour.setFitToContents(true);
        queue_behaviour.setPeekHeight(0);

        equalizer =new EBEqualizerFragment();


        // Binds the equalizer service only if no earlier binding is recorded. The application
        // context is used, so the binding is not tied to this activity, and onDestroy unbinds it.
        if (!EBApp.equalizerBound) {
            Intent playerIntent = new Intent(this, EBTestWidgetTest.class);
            getApplicationContext().bindService(playerIntent, EBApp.equalizerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        song_list.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                queue_behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });


        now_playing.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // The touch-intercepting overlay is shown only while the sheet is fully open and
                // removed once it is collapsed. Other states leave it as it was.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        touchIntercepter.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        touchIntercepter.setVisibility(View.GONE);
                        break;
                    default:
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                Log.e("slide", slideOffset + "," + lastSlide);
                if (lastSlide - slideOffset > 0) {
                    if (slideOffset < 0.5) {
                        peekView.setVisibility(View.VISIBLE);
                    }
                    Log.e("here", "1");
                    peekView.setAlpha(1 - slideOffset);
                    bottom_sheet_body.setAlpha(slideOffset);
                } else {
                    if (slideOffset > 0.5) {
                        peekView.setVisibility(View.GONE);
                    }
                    Log.e("here", "2");
                    peekView.setAlpha(1 - 2 * slideOffset);
                    bottom_sheet_body.setAlpha(2 * slideOffset);
                }
                lastSlide = slideOffset;
            }
        });

        fav_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // storage.isFav is asked about the whole selection. When it reports favourite, the
                // selection is removed from favourites; otherwise all of it is added. fav == 1
                // means "add".
                int fav = storage.isFav(multiSelectSongs) ? 0 : 1;
                if (fav == 1) {
                    storage.storeFav(multiSelectSongs);
                    fav_multi_select_img.setImageResource(R.drawable.ic_favourite_fill);
                } else {
                    storage.removeFav(multiSelectSongs);
                    fav_multi_select_img.setImageResource(R.drawable.ic_favourite);
                }
                // The now-playing heart follows the new state only when the playing song is part
                // of the selection.
                if (multiSelectSongs.contains(currentSong)) {
                    bottom_sheet_fav_img.setImageResource(fav == 1 ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);
                }
            }
        });
        delete_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the selected songs to a playlist the user picks. The list is reloaded each
                // time so the chooser matches the database.
                playlists = databaseHelper.getPlaylists();
                // A copy, since closing multi-select below clears multiSelectSongs before a choice is made.
                final ArrayList<EBSongModel> selection = new ArrayList<>(multiSelectSongs);
                // Data Set
                // Will Contain Name of Playlist
                String[] playlist_data = new String[playlists.size() - 1];
                // The chooser shows playlists 1 through size - 1, so a tap on row i edits
                // playlists.get(i + 1).
                for (int i = 1; i < playlists.size(); i++)
                    playlist_data[i - 1] = playlists.get(i).getName();
                //Dialog Builder
                MaterialDialog.Builder builder = new MaterialDialog.Builder(EBMainActivity.this);
                builder.setTitle("Choose Playlist");
                builder.setItems(playlist_data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<EBSongModel> songs = playlists.get(i + 1).getSongs();
                        // Removing before appending moves the songs to the end without duplicates.
                        // For example, playlist [A,B,C] with selection [B,D] becomes [A,C,B,D].
                        songs.removeAll(selection);
                        songs.addAll(selection);
                        playlists.get(i + 1).setSongs(songs);
                        playlists.get(i + 1).setNo_of_songs(songs.size());
                        databaseHelper.editPlaylist(playlists.get(i + 1));
                        playlistDialog.dismiss();
                        Toast.makeText(EBMainActivity.this, "Successfully added to playlist!", Toast.LENGTH_SHORT).show();
                        // The playlist counts on the main screen are refreshed only when that
                        // fragment is the one showing.
                        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof EBMainFragment) {
                            ((EBMainFragment) (getSupportFragmentManager().findFragmentById(R.id.container))).updatePlaylist();
                        }
                        closeMultiSelect();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        playlistDialog.dismiss();
                    }
                });
                builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The sheet is collapsed first so the create-playlist screen is not hidden
                        // under it. The copied selection is handed over as its starting songs.
                        if (now_playing.getState() == BottomSheetBehavior.STATE_EXPANDED)
                            collapseBottomSheet();
                        changeFragment(EBCreatePlaylistFragment.getInstance(selection));
                        playlistDialog.dismiss();
                    }
                });
                playlistDialog = builder.create();
                // Dims the screen behind the dialog to 70 percent and matches the status bar to
                // the app's dark primary colour.
                playlistDialog.getWindow().getAttributes().dimAmount = 0.7f;
                playlistDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                playlistDialog.show();
                closeMultiSelect();
            }
        });
        share_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the selection, then leaves multi-select mode.
                EBUtil.shareMultipleSongs(EBMainActivity.this, multiSelectSongs);
                closeMultiSelect();
            }
        });


        more_multi_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(EBMainActivity.this, view);
                MenuInflater inflater = menu.getMenuInflater();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each action passes multiSelectSongs before closeMultiSelect. The queue
                        // path copies it at onAddtoQueue and the play path copies it in playSongs,
                        // so later clearing of the selection does not change the queue.
                        switch (menuItem.getItemId()) {
                            case R.id.play_all:
                                onPlayAll(multiSelectSongs);
                                closeMultiSelect();
                                break;
                            case R.id.add_to_Queue:
                                onAddtoQueue(multiSelectSongs);
                                closeMultiSelect();
                                break;
                        }
                        return false;
                    }
                });
                inflater.inflate(R.menu.menu_list_options, menu.getMenu());
                menu.show();
            }
        });
        // Fires on every layout pass, but the peekHeight check lets the body run once, at the
        // first layout. The peek row's height is known by then, and collapseBottomSheet needs it.
        peekView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (peekHeight == -1) {
                    peekHeight = peekView.getHeight();
                    // Add Data To List
                    if (sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                        Log.e("sharedPrefrence", "heya");
                        queue = storage.getSuffledSongs();
                        EBSongModel current = storage.getCurrent();
                        for (int i = 0; i < queue.size(); i++) {
                            if (current.getData().equals(queue.get(i).getData())) {
                                index = i;
                                break;
                            }
                        }
                    } else {
                        Log.e("sharedPrefrence", "hey");
                        queue = storage.loadAudio();
                        index = storage.loadAudioIndex();
                    }

                    adapter = new EBCurrentListAdapter(EBMainActivity.this, index, queue, EBMainActivity.this);
                    // An empty queue or a stored index of -1 hides the now-playing sheet.
                    // Otherwise index must be within queue.
                    if (queue.isEmpty() || index == -1) {
                        hideBottomSheet();
                    } else {
                        currentSong = queue.get(index);
                        changeBottomSheetData(queue.get(index));
                        // The metadata duration string is parsed as a long and cast to int for the
                        // seek bar maximum. The broadcast receiver later replaces it with the
                        // player's own duration.
                        bottom_sheet_seekbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                        collapseBottomSheet();
                        setUpBottomSheetImage();
                    }
                    // Vertical list with drag-to-reorder, and swiped rows keep full opacity.
                    current_list.setLayoutManager(new LinearLayoutManager(EBMainActivity.this));
                    current_list.setAdapter(adapter);
                    current_list.setOrientation(DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING);
                    current_list.setReduceItemAlphaOnSwiping(false);
                    current_list.setSwipeListener(new OnItemSwipeListener<EBSongModel>() {
                        @Override
                        public boolean onItemSwiped(int position, SwipeDirection direction, EBSongModel song) {
                            Log.e("swiped", "here");
                            // A right-to-left swipe removes the song and offers undo. A
                            // left-to-right swipe toggles the favourite and leaves the row in the
                            // list.
                            if (direction == SwipeDirection.RIGHT_TO_LEFT) {
                                Snackbar.make(parent, "Song removed from List", Snackbar.LENGTH_LONG).setAction("Undo", new EBDebouncedOnClickListener() {
                                    @Override
                                    public void onClicked(View view) {
                                        // Undo puts the song back at its old row, then after 500
                                        // ms rebuilds the queue and finds the playing song again
                                        // by file path. The loop keeps the last match. In shuffle
                                        // mode, restoreAudio also puts the song back in the
                                        // unshuffled list at the position saved by the removal.
                                        // Any exception is logged and the remaining steps are
                                        // skipped.
                                        adapter.insertItem(position, song);
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    adapter.notifyDataSetChanged();
                                                    queue = new ArrayList<>(adapter.getDataSet());
                                                    int idx = -1;
                                                    for (int i = 0; i < queue.size(); i++) {
                                                        if (queue.get(i).getData().equals(currentSong.getData())) {
                                                            idx = i;
                                                        }
                                                    }
                                                    if (serviceBound)
                                                        player.setDatas(queue, idx);
                                                    if (!sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                                                        storage.storeAudioIndex(idx);
                                                        storage.storeAudio(queue);
                                                    } else {
                                                        storage.storeCurrent(queue.get(idx));
                                                        storage.storeSuffledSongs(queue);
                                                        storage.storeAudioIndex(idx);
                                                        storage.restoreAudio(song, deletedFromIndex);

                                                    }
                                                    index = idx;
                                                    adapter.setCurrentIndex(index);
                                                } catch (Exception e) {
                                                    Log.e("exception", "" + e.getMessage());
                                                }
                                            }
                                        }, 500);
                                    }
                                }).show();
                                // The row is removed from the adapter at once. The queue field and
                                // storage catch up in the delayed task below.
                                adapter.removeItem(position);
                                adapter.notifyDataSetChanged();
                                Handler handler = new Handler();
                                // The queue is rebuilt from the adapter 100 ms after removal, and
                                // the current song is found again by equals; the loop keeps the
                                // last match. If the current song was the one swiped away, idx
                                // falls back to 0. An emptied queue leaves no song to store as
                                // current.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        queue = new ArrayList<>(adapter.getDataSet());
                                        int idx = -1;
                                        for (int i = 0; i < queue.size(); i++) {
                                            if (queue.get(i).equals(currentSong)) {
                                                idx = i;
                                            }
                                        }
                                        if (idx < 0) idx = 0;
                                        adapter.setCurrentIndex(idx);
                                        if (serviceBound)
                                            player.setDatas(queue, idx);

                                        if (!sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                                            storage.storeAudioIndex(idx);
                                            storage.storeAudio(queue);
                                        } else {
                                            if (!queue.isEmpty())
                                                storage.storeCurrent(queue.get(idx));
                                            storage.storeSuffledSongs(queue);
                                            storage.storeAudioIndex(idx);
                                            // In shuffle mode the song is also taken out of the
                                            // stored unshuffled list, and the position it had
                                            // there is saved for undo.
                                            deletedFromIndex = storage.deleteFromList(song);
                                        }
                                        index = idx;
                                    }
                                }, 100);
                                // Runs before the delayed task, so the highlight briefly uses the
                                // index from before the removal. The task then sets it from the
                                // rebuilt queue.
                                adapter.setCurrentIndex(index);
                                return true;
                            } else if (direction == SwipeDirection.LEFT_TO_RIGHT) {
                                // Redraws the row that was swiped, since it stays in the list. The
                                // toast is chosen before the toggle, from the old favourite state.
                                adapter.notifyDataSetChanged();
                                if (!storage.isFav(song)) {
                                    Toast.makeText(EBMainActivity.this, "Added to Favorite", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(EBMainActivity.this, "Removed from Favorite", Toast.LENGTH_SHORT).show();
                                }
                                // -1 is passed because onFavouriteToggle does not read its
                                // position.
                                onFavouriteToggle(-1, song);
                                return true;
                            }

                            return false;
                        }
                    });
                    current_list.setDragListener(new OnItemDragListener<EBSongModel>() {
                        @Override
                        public void onItemDragged(int previousPosition, int newPosition, EBSongModel model) {
                            Log.e("dragged", "dragging");
                        }

                        @Override
                        public void onItemDropped(int initialPosition, int finalPosition, EBSongModel model) {
                            adapter.notifyDataSetChanged();
                            queue = new ArrayList<>(adapter.getDataSet());
                            int idx = -1;
                            for (int i = 0; i < queue.size(); i++) {
                                if (queue.get(i).equals(currentSong)) {
                                    idx = i;
                                }
                            }
                            if (serviceBound)
                                player.setDatas(queue, idx);
                            if (!sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                                storage.storeAudioIndex(idx);
                                storage.storeAudio(queue);
                            } else {
                                storage.storeCurrent(queue.get(idx));
                                storage.storeSuffledSongs(queue);
                                storage.storeAudioIndex(idx);
                            }
                            index = idx;
                            adapter.setCurrentIndex(index);
                        }
                    });
                    // Starts the progress loop. It runs once here, inside the one-time setup, and
                    // keeps reposting itself from then on.
                    handler.postDelayed(calculateProgress, 100);
                }
            }
        });

        bottom_sheet_fav_img.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Toggles the playing song's favourite from the heart on the expanded sheet.
                onFavouriteToggle(-1, currentSong);
            }
        });

        // While the queue sheet is open, the now-playing sheet is made unswipeable so drags reach
        // the queue list. Hiding or collapsing the queue sheet makes it swipeable again.
        queue_behaviour.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int i) {
                if (i == BottomSheetBehavior.STATE_EXPANDED) {
                    if (now_playing instanceof EBLockedBottomSheetBehaviour) {
                        ((EBLockedBottomSheetBehaviour) now_playing).setSwipeable(false);
                    }
                } else if (i == BottomSheetBehavior.STATE_HIDDEN) {
                    if (now_playing instanceof EBLockedBottomSheetBehaviour) {
                        ((EBLockedBottomSheetBehaviour) now_playing).setSwipeable(true);
                    }
                } else if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                    ((EBLockedBottomSheetBehaviour) now_playing).setSwipeable(true);
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        });

        // A tap on the peek row opens the full sheet, unless it is already open.
        peekView1.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                if (now_playing.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    openBottomSheet();
                }
            }
        });

        // The large and peek play buttons both go through performPlayPause, so they behave the
        // same.
        play_image.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                performPlayPause();
            }
        });

        peek_play.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                performPlayPause();
            }
        });

        // The back arrow collapses the sheet to its peek height and does not hide it.
        bottom_sheet_back.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                collapseBottomSheet();
            }
        });

        // Menu on the expanded sheet with equalizer, add-to-playlist and share for the playing
        // song. The equalizer item collapses the sheet first, since the fragment opens beneath it.
        bottom_sheet_more.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View view) {
                PopupMenu menu = new PopupMenu(EBMainActivity.this, view);
                MenuInflater inflater = menu.getMenuInflater();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.equalizer:
                                collapseBottomSheet();
                                changeFragment(equalizer);
                                break;
                            case R.id.add_to_playlist:
                                onAddtoPlaylist(currentSong);
                                break;
                            case R.id.share:
                                EBUtil.shareSong(EBMainActivity.this, currentSong);
                                break;
                        }
                        return false;
                    }
                });
                inflater.inflate(R.menu.bottom_sheet_menu, menu.getMenu());
                menu.show();
            }
        });

        // After confirmation, clears the stored queue, hides both sheets, turns shuffle off and
        // drops the current song. When a service instance exists, it resets the player, unbinds,
        // stops the service and clears the shared references. The player is reset before unbinding
        // so nothing keeps playing once the connection is gone.
        clear.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                new AlertDialog.Builder(EBMainActivity.this)
                        .setMessage("Do you want to clear whole list?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                storage.clearCachedAudioPlaylist();
                                queue_behaviour.setState(BottomSheetBehavior.STATE_HIDDEN);
                                hideBottomSheet();
                                queue.clear();
                                sharedPreferences.edit().putBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false).apply();
                                shuffle_bg.setVisibility(View.GONE);
                                currentSong = null;
                                dialog.dismiss();
                                if (player != null) {
                                    if (mediaPlayer != null)
                                        mediaPlayer.reset();
                                    getApplicationContext().unbindService(EBApp.serviceConnection); //closing service
                                    player.stopSelf();
                                    serviceBound = false;
                                    player = null;
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Restores the shuffle and repeat indicators from the saved preferences. The repeat-once
        // icon is used only for REPEAT_ONE1, and the highlight shows for any mode except
        // REPEAT_NONE.
        shuffle_bg.setVisibility(sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false) ? View.VISIBLE : View.GONE);
        switch (sharedPreferences.getString("comm.plymp3.mp3plyr.REPEAT1", "comm.plymp3.mp3plyr.REPEAT_NONE")) {
            case "comm.plymp3.mp3plyr.REPEAT_NONE":
                repeat.setImageResource(R.drawable.ic_repeat);
                repeat_bg.setVisibility(View.GONE);
                break;
            case "comm.plymp3.mp3plyr.REPEAT_ONE1":
                repeat.setImageResource(R.drawable.repeat_once);
                repeat_bg.setVisibility(View.VISIBLE);
                break;
            case "comm.plymp3.mp3plyr.REPEAT_ALL1":
                repeat.setImageResource(R.drawable.ic_repeat);
                repeat_bg.setVisibility(View.VISIBLE);
                break;
        }

        bottom_sheet_seekbar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                // Only drags by the user seek. The progress loop's setProgress calls arrive with
                // fromUser false, so they do not feed back into a seek.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo((int) progress);
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }
        });

        shuffle.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                int idx;
                // Turning shuffle on builds a new shuffled order through storage. Turning it off
                // reloads the stored unshuffled list. In both cases the playing song is found by
                // equals, and idx is -1 when it is not in the list.
                if (!sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                    queue = storage.createNewShuffle();
                    sharedPreferences.edit().putBoolean("comm.plymp3.mp3plyr.SHUFFLE1", true).apply();
                    shuffle_bg.setVisibility(View.VISIBLE);
                } else {
                    queue = storage.loadAudio();
                    sharedPreferences.edit().putBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false).apply();
                    shuffle_bg.setVisibility(View.GONE);
                }
                idx = queue.indexOf(currentSong);
                // The stored index points into the list now shown, for a service started later.
                storage.storeAudioIndex(idx);
                // The adapter and the service switch to the new list, and the highlight moves to
                // the playing song's position in it.
                adapter.setDataSet(queue);
                if (serviceBound)
                    player.setDatas(queue, idx);
                index = idx;
                adapter.setCurrentIndex(index);
            }
        });

        prev.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goPrev();
            }
        });

        next.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goNext();
            }
        });

        repeat.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                String repeat_mode = sharedPreferences.getString("comm.plymp3.mp3plyr.REPEAT1", "comm.plymp3.mp3plyr.REPEAT_NONE");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Each tap moves the mode one step through a cycle: NONE, then ALL, then ONE, then
                // back to NONE. The icon, highlight and toast follow the new mode. The new value
                // is saved with apply at the end.
                switch (repeat_mode) {
                    case "comm.plymp3.mp3plyr.REPEAT_NONE":
                        editor.putString("comm.plymp3.mp3plyr.REPEAT1", "comm.plymp3.mp3plyr.REPEAT_ALL1");
                        Toast.makeText(EBMainActivity.this, "Repeat all", Toast.LENGTH_SHORT).show();
                        repeat.setImageResource(R.drawable.ic_repeat);
                        repeat_bg.setVisibility(View.VISIBLE);
                        break;
                    case "comm.plymp3.mp3plyr.REPEAT_ONE1":
                        editor.putString("comm.plymp3.mp3plyr.REPEAT1", "comm.plymp3.mp3plyr.REPEAT_NONE");
                        Toast.makeText(EBMainActivity.this, "Repeat none", Toast.LENGTH_SHORT).show();
                        repeat.setImageResource(R.drawable.ic_repeat);
                        repeat_bg.setVisibility(View.GONE);
                        break;
                    case "comm.plymp3.mp3plyr.REPEAT_ALL1":
                        editor.putString("comm.plymp3.mp3plyr.REPEAT1", "comm.plymp3.mp3plyr.REPEAT_ONE1");
                        Toast.makeText(EBMainActivity.this, "Repeat one", Toast.LENGTH_SHORT).show();
                        repeat.setImageResource(R.drawable.repeat_once);
                        repeat_bg.setVisibility(View.VISIBLE);
                        break;
                }
                editor.apply();
            }
        });

        peek_next.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goNext();
            }
        });

        peek_prev.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                goPrev();
            }
        });

    }

    /**
     * The main fragment is reached through its field and the recent-songs fragment through the
     * container. Any other screen in the container has no multi-select to close.
     */
    private void closeMultiSelect() {
        Fragment current = getFragment();
        if (current instanceof EBMainFragment) {
            mainFragment .closeMultiSelect();
        } else if (current instanceof EBRecentFragment) {
            ((EBRecentFragment) current).closeMultiSelect();
        }
    }

    /**
     * When no service is bound, the stored index steps back by one and wraps to the last song. For
     * a stored list of 5, index 0 becomes 4. The service is then started (as a foreground service
     * on Android O and later) and bound. When a service is bound, the step is left to the service
     * through ACTION_PREVIOUS.
     */
    private void goPrev() {
        if(!serviceBound) {
            if (storage.loadAudioIndex() > 0) {
                storage.storeAudioIndex(storage.loadAudioIndex() - 1);
            } else {
                storage.storeAudioIndex(storage.loadAudio().size() - 1);
            }
            Log.e("button", "here 4");
            Intent playerIntent = new Intent(getApplicationContext(), EBMediaPlayerService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(playerIntent);
            else
                startService(playerIntent);

            getApplicationContext().bindService(playerIntent, EBApp.serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            Intent broadcastIntent = new Intent(this, EBMediaPlayerService.class);
            broadcastIntent.setAction("comm.plymp3.mp3plyr.ACTION_PREVIOUS");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(broadcastIntent);
            else
                startService(broadcastIntent);
        }
    }

    /**
     * Same shape as goPrev, but forward. When no service is bound, index 4 of a 5-song stored list
     * wraps to 0. The bound case sends ACTION_NEXT. The wrap limit comes from the size of the
     * unshuffled stored list.
     */
    private void goNext() {
        if(!serviceBound){
            Log.e("button", "here 4");
            if (storage.loadAudioIndex() < storage.loadAudio().size() - 1) {
                storage.storeAudioIndex(storage.loadAudioIndex() + 1);
            } else {
                storage.storeAudioIndex(0);
            }
            Intent playerIntent = new Intent(getApplicationContext(), EBMediaPlayerService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(playerIntent);
            else
                startService(playerIntent);

            getApplicationContext().bindService(playerIntent, EBApp.serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            Intent broadcastIntent = new Intent(this, EBMediaPlayerService.class);
            broadcastIntent.setAction("comm.plymp3.mp3plyr.ACTION_NEXT");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(broadcastIntent);
            else
                startService(broadcastIntent);
        }
    }

    /**
     * Each call replaces the container and adds a back-stack entry, so back returns to the
     * previous screen. commitAllowingStateLoss lets a commit after the state is saved go through
     * instead of throwing, at the cost of that transaction possibly being lost.
     */
    private void changeFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    // Bottom Sheet
    public void setUpBottomSheetImage() {
        // img is reset first so a failed read does not reuse the previous song's art. Uses
        // queue.get(index), so index must be in range.
        img = null;
        // The retriever is released in finally, even when setDataSource throws. The outer catch
        // turns any read failure into the album-art fallback below.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(queue.get(index).getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            bottom_sheet_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            // The fallback builds a content Uri from the album id, which must parse as a long.
            // Picasso shows the logo while loading and if the load fails.
            Uri albumArtUri = ContentUris.withAppendedId(EBUtil.sArtworkUri,
                    Long.parseLong(queue.get(index).getAlbumid()));
            Picasso.with(EBMainActivity.this)
                    .load(albumArtUri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(bottom_sheet_image);
        }
    }

    /**
     * Both play buttons show pause while playing and play otherwise.
     */
    private void setPlayPause(boolean is_playing) {
        play_image.setImageResource(is_playing ? R.drawable.pause : R.drawable.play);
        peek_play.setImageResource(!is_playing ? R.drawable.play : R.drawable.pause);
    }

    /**
     * Fills the title, artist and small peek image for a song. The large image is set separately
     * by setUpBottomSheetImage. The same embedded-art, then album-art, fallback is used here.
     */
    private void changeBottomSheetData(EBSongModel song) {
        bottom_sheet_song_title.setText(song.getTitle());
        bottom_sheet_song_artist.setText(song.getArtist());
        peek_name.setText(song.getTitle());

        byte[] img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(song.getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (img != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(img, 0, img.length);
            peek_image.setImageBitmap(bm);
        } else {
            Uri albumArtUri = ContentUris.withAppendedId(EBUtil.sArtworkUri,
                    Long.parseLong(song.getAlbumid()));
            Picasso.with(EBMainActivity.this)
                    .load(albumArtUri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(peek_image);
        }

        // setSelected is what lets a TextView with marquee ellipsizing scroll.
        bottom_sheet_song_title.setSelected(true);
        peek_name.setSelected(true);
        // An open sheet stays open. Otherwise it is collapsed with the measured peek height, which
        // also brings back a sheet that hideBottomSheet had shrunk to zero.
        if (now_playing.getState() != BottomSheetBehavior.STATE_EXPANDED)
            collapseBottomSheet();

        // The heart shows the song's favourite state each time the displayed song changes.
        bottom_sheet_fav_img.setImageResource(storage.isFav(song) ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);
        if (now_playing.getState() != BottomSheetBehavior.STATE_EXPANDED)
            collapseBottomSheet();
    }

    private void collapseBottomSheet() {
        // Before the first layout peekHeight is still -1, which BottomSheetBehavior treats as an
        // automatic peek height.
        now_playing.setPeekHeight(peekHeight);
        now_playing.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void hideBottomSheet() {
        // Collapsed with a zero peek, so the sheet leaves the screen but still responds to later
        // collapse calls. The queue sheet uses STATE_HIDDEN instead.
        now_playing.setPeekHeight(EBUtil.dpToPx(EBMainActivity.this, 0));
        now_playing.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private void openBottomSheet() {
        now_playing.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("onRequestPermission","hola123");
        // Results are passed to EasyPermissions with the callbacks held statically by
        // EBMainFragment, which handles the permission outcome.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, EBMainFragment.permissionCallbacks);
    }

    private void performPlayPause() {
        // With no service bound, the seek bar's position goes as an extra so playback can start
        // where the bar points. With a service bound and its data loaded, the action is chosen in
        // order: pause if playing; if the end of the list was reached, store index 0 and send
        // PlayNewAudio; otherwise play from the seek bar's position. If its data is not loaded,
        // PlayNewAudio is sent.
        if (!serviceBound) {
            Log.e("button", "here 4");
            Intent playerIntent = new Intent(getApplicationContext(), EBMediaPlayerService.class);
            playerIntent.putExtra("comm.plymp3.mp3plyr.SONG_POSITION1", bottom_sheet_seekbar.getProgress());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(playerIntent);
            else
                startService(playerIntent);

            getApplicationContext().bindService(playerIntent, EBApp.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.e("button", "here");
            if (player.isDataLoaded()) {
                Intent broadcastIntent = new Intent(EBMainActivity.this, EBMediaPlayerService.class);
                if (isPlaying) {
                    Log.e("button", "here 2");
                    broadcastIntent.setAction("comm.plymp3.mp3plyr.ACTION_PAUSE");
                } else if (player.isLastReached()) {
                    Log.e("lastReaced", "yes");
                    storage.storeAudioIndex(0);
                    sendBroadcast(new Intent("comm.plymp3.mp3plyr.PlayNewAudio"));
                } else {
                    broadcastIntent.setAction("comm.plymp3.mp3plyr.ACTION_PLAY");
                    broadcastIntent.putExtra("comm.plymp3.mp3plyr.SONG_POSITION1", bottom_sheet_seekbar.getProgress());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(broadcastIntent);
                else
                    startService(broadcastIntent);
            } else {
                Log.e("button", "here 3");
                sendBroadcast(new Intent("comm.plymp3.mp3plyr.PlayNewAudio"));
            }
        }
    }

    /**
     * Clears the selection and hides the multi-select bar, then passes the call on to the main
     * fragment.
     */
    @Override
    public void showOptions() {
        multiSelectSongs.clear();
        multi_select_options.setVisibility(View.GONE);
        mainFragment .showOptions();
    }

    @Override
    public void hideOptions() {
        // Shows the multi-select bar and passes the call on to the main fragment.
        multi_select_options.setVisibility(View.VISIBLE);
        mainFragment .hideOptions();
    }

    /**
     * Songs picked in multi-select mode. Songs are added on each select and removed by equals, and
     * the list is emptied by showOptions.
     */
    private ArrayList<EBSongModel> multiSelectSongs = new ArrayList<>();

    @Override
    public void addToSelect(EBSongModel song) {
        // After each change the bar's heart is redrawn from storage.isFav for the whole selection.
        multiSelectSongs.add(song);
        fav_multi_select_img.setImageResource(storage.isFav(multiSelectSongs) ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);
    }

    @Override
    public void removeFromSelect(EBSongModel song) {
        multiSelectSongs.remove(song);
        fav_multi_select_img.setImageResource(storage.isFav(multiSelectSongs) ? R.drawable.ic_favourite_fill : R.drawable.ic_favourite);
    }

    @Override
    public void onMultiSongsClear() {

    }

    @Override
    public void OnSingleSongClicked(EBSongModel song) {
        playSingleSong(song);
    }

    /**
     * A song equal to currentSong only gets a toast. Otherwise the song is moved to the end of the
     * stored list and made the current index: [A,B,C] with B tapped becomes [A,C,B] with idx 2. In
     * shuffle mode the same move is made on the shuffled list, which the adapter then shows. A
     * missing stored list is treated as empty.
     */
    private void playSingleSong(EBSongModel song){
        Log.e("service123","play Single Song");
        if(song.equals(currentSong)) Toast.makeText(this, "Song already Playing!", Toast.LENGTH_SHORT).show();
        else if(!serviceBound){
            Log.e("service123","not bound");
            queue =storage.loadAudio();
            if(queue ==null)
                queue =new ArrayList<>();
            queue.remove(song);
            queue.add(song);
            int idx = queue.size()-1;
            storage.storeAudio(queue);
            storage.storeAudioIndex(idx);
            if (sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                queue =storage.getSuffledSongs();
                if(queue ==null)
                    queue =new ArrayList<>();
                queue.remove(song);
                queue.add(song);
                idx = queue.size()-1;
                storage.storeSuffledSongs(queue);
                storage.storeCurrent(queue.get(idx));
            }
            // The adapter is updated before the service starts, so the queue sheet shows the new
            // order at once.
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
            Intent playerIntent = new Intent(getApplicationContext(), EBMediaPlayerService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(playerIntent);
            else
                startService(playerIntent);

            getApplicationContext().bindService(playerIntent, EBApp.serviceConnection, Context.BIND_AUTO_CREATE);
        }else{

            Log.e("service123","bound");
            queue =storage.loadAudio();
            if(queue ==null)
                queue =new ArrayList<>();
            queue.remove(song);
            queue.add(song);
            int idx = queue.size()-1;
            storage.storeAudio(queue);
            storage.storeAudioIndex(idx);
            if (sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                queue =storage.getSuffledSongs();
                if(queue ==null)
                    queue =new ArrayList<>();
                queue.remove(song);
                queue.add(song);
                idx = queue.size()-1;
                storage.storeSuffledSongs(queue);
                storage.storeCurrent(queue.get(idx));
            }
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
            // The bound service is told to start the new song from 0 rather than from a remembered
            // position, and the broadcast then starts it.
            if(player!=null)
                player.setSongPosition(0);
            sendBroadcast(new Intent("comm.plymp3.mp3plyr.PlayNewAudio"));

        }
    }

    /**
     * Every 100 ms, copies the player's position into both progress views, but only while it is
     * playing. Exceptions from querying the player are ignored. The task reposts itself
     * regardless, and onDestroy stops it.
     */
    Runnable calculateProgress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        bottom_sheet_seekbar.setProgress(mediaPlayer.getCurrentPosition());
                        progressbar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                } catch (Exception e) {
                }
            }
            handler.postDelayed(this, 100);
        }
    };
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Updating Current Index
            Log.e("here", "hello");
            // A song-change message replaces currentSong and index, saves the song as current,
            // sets both progress maximums from its metadata, refreshes the sheet and records the
            // song as recently played.
            if (intent.getAction().equals("comm.plymp3.mp3plyr.ACTION_SONG_CHANGE1")) {
                currentSong = intent.getParcelableExtra("comm.plymp3.mp3plyr.CURRENT_SONG1");
                storage.storeCurrent(currentSong);
                index = intent.getIntExtra("comm.plymp3.mp3plyr.CURRENT_INDEX1", 0);
                bottom_sheet_seekbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                progressbar.setProgressMax((int) (Long.parseLong(currentSong.getDuration())));
                changeBottomSheetData(currentSong);
                databaseHelper.updateRecentlyPlayed(currentSong);
                // After 100 ms the max is replaced with the service MediaPlayer's own duration
                // when one exists. Otherwise the metadata duration is used again. mediaPlayer is
                // refreshed here, and it is the one read by the progress loop and the seek bar.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(player!=null) {
                            Log.e("jdoe","hello");
                            mediaPlayer = player.getMediaPlayer();
                            if(mediaPlayer!=null) {
                                Log.e("jdoe","hello1");
                                bottom_sheet_seekbar.setMax(mediaPlayer.getDuration());
                                progressbar.setProgressMax(mediaPlayer.getDuration());
                            }else{
                                bottom_sheet_seekbar.setMax((int) Long.parseLong(currentSong.getDuration()));
                                progressbar.setProgressMax((int) Long.parseLong(currentSong.getDuration()));
                            }
                        }
                    }
                },100);
                // setUpBottomSheetImage reads queue.get(index), so the index the service sends
                // must point into this activity's queue.
                adapter.setCurrentIndex(index);
                setUpBottomSheetImage();
            } else if (intent.getAction().equals("comm.plymp3.mp3plyr.SONG_ACTION1")) {
                // A missing IS_PLAYING1 extra counts as playing. On pause, the seek bar's position
                // is handed to the service so a later play resumes there.
                isPlaying = intent.getBooleanExtra("comm.plymp3.mp3plyr.IS_PLAYING1", true);
                Log.e("playPause", isPlaying + "");
                setPlayPause(isPlaying);
                if (!isPlaying && player != null) {
                    player.setSongPosition((int) bottom_sheet_seekbar.getProgress());
                }
                // The queue list's play indicator follows the same state.
                adapter.setPlayPause(isPlaying);
            }
        }
    };

    @Override
    public void onAddtoPlaylist(EBSongModel song) {
        // Same chooser as the multi-select one, for a single song: row i edits playlists.get(i +
        // 1), and remove followed by add moves the song to the end without a duplicate.
        playlists = databaseHelper.getPlaylists();
        // Data Set
        // Will Contain Name of Playlist
        String[] playlist_data = new String[playlists.size() - 1];
        for (int i = 1; i < playlists.size(); i++)
            playlist_data[i - 1] = playlists.get(i).getName();
        //Dialog Builder
        MaterialDialog.Builder builder = new MaterialDialog.Builder(EBMainActivity.this);
        builder.setTitle("Choose Playlist");
        builder.setItems(playlist_data, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ArrayList<EBSongModel> songs = playlists.get(i + 1).getSongs();
                songs.remove(song);
                songs.add(song);
                playlists.get(i + 1).setSongs(songs);
                playlists.get(i + 1).setNo_of_songs(songs.size());
                databaseHelper.editPlaylist(playlists.get(i + 1));
                playlistDialog.dismiss();
                Toast.makeText(EBMainActivity.this, "Successfully added to playlist!", Toast.LENGTH_SHORT).show();
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof EBMainFragment) {
                    ((EBMainFragment) (getSupportFragmentManager().findFragmentById(R.id.container))).updatePlaylist();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                playlistDialog.dismiss();
            }
        });
        builder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (now_playing.getState() == BottomSheetBehavior.STATE_EXPANDED)
                    collapseBottomSheet();
                // The create-playlist screen gets a one-song list as its starting contents.
                ArrayList<EBSongModel> list = new ArrayList<>();
                list.add(song);
                changeFragment(EBCreatePlaylistFragment.getInstance(list));
            }
        });
        playlistDialog = builder.create();
        playlistDialog.getWindow().getAttributes().dimAmount = 0.7f;
        playlistDialog.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        playlistDialog.show();
    }

    @Override
    public void onPlayNextClicked(EBSongModel song) { //adds clicked songs to index+1 of current list
        // Inserts the song right after the playing one. For [A,B,C,D] with B playing and D chosen:
        // removing D gives [A,B,C], idx is 1, and D goes in at 2, giving [A,B,D,C]. The song is
        // removed first, so idx is already the playing song's final position, and that value is
        // stored as the index. When currentSong is not in the list, idx is -1 and the song goes to
        // the front.
        if(song.equals(currentSong))
            Toast.makeText(this, "Song already Playing!", Toast.LENGTH_SHORT).show();
        else {
            boolean suffled = sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false);
            ArrayList<EBSongModel> list;
            if (suffled) {
                list = storage.getSuffledSongs();
                list.remove(song);
                int idx = list.indexOf(currentSong);
                list.add(idx + 1, song);
                storage.storeSuffledSongs(list);
                storage.storeAudioIndex(idx);
                queue.clear();
                queue.addAll(list);
            } else {
                list = storage.loadAudio();
                list.remove(song);
                int idx = list.indexOf(currentSong);
                list.add(idx + 1, song);
                storage.storeAudio(list);
                storage.storeAudioIndex(idx);
                queue.clear();
                queue.addAll(list);
            }
            // The service is given the lists as re-read from storage, so it matches what was just
            // stored.
            if (serviceBound) {
                if (suffled) {
                    player.setDatas(storage.getSuffledSongs(), storage.loadAudioIndex());
                } else {
                    player.setDatas(storage.loadAudio(), storage.loadAudioIndex());
                }
            }
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
            // The playing song may have moved, and its row stays the marked one.
            index = queue.indexOf(currentSong);
            adapter.setCurrentIndex(index);
        }
    }

    @Override
    public void onAddtoQueue(final EBSongModel song) {
        // Moves the song to the end of the list for the current mode. Removing it first keeps it
        // from appearing twice: [A,B,C] with A chosen becomes [B,C,A]. The stored index is the
        // playing song's position after the move, so it stays on the same song.
        if(song.equals(currentSong))
            Toast.makeText(this, "Song already Playing!", Toast.LENGTH_SHORT).show();
        else {
            ArrayList<EBSongModel> list;
            boolean suffled = sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false);
            if (suffled) {
                list = storage.getSuffledSongs();
                list.remove(song);
                list.add(song);
                storage.storeSuffledSongs(list);
                storage.storeAudioIndex(list.indexOf(currentSong));
                queue.clear();
                queue.addAll(list);
            } else {
                list = storage.loadAudio();
                list.remove(song);
                int idx = list.indexOf(currentSong);
                list.add(song);
                storage.storeAudio(list);
                storage.storeAudioIndex(idx);
                queue.clear();
                queue.addAll(list);
            }

            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
            index = queue.indexOf(currentSong);
            adapter.setCurrentIndex(index);
            if (serviceBound) {
                if (suffled) {
                    player.setDatas(storage.getSuffledSongs(), storage.loadAudioIndex());
                } else
                    player.setDatas(storage.loadAudio(), storage.loadAudioIndex());
            }
        }
    }

    @Override
    public void OnSingleAlbumClick(EBAlbumModel album) {
        // Opens the recent-songs fragment for this album's name.
        changeFragment(EBRecentFragment.getInstance(4, album.getName()));
    }

    /**
     * pos is not used. added is true when the song was added to favourites. The heart is refreshed
     * only for the playing song, and the favourites screen is told when it is showing.
     */
    @Override
    public void onFavouriteToggle(int pos,EBSongModel song) {
        boolean added;
        // Adds the song when it is not a favourite and removes it when it is.
        if (storage.isFav(song)) {
            storage.removeFav(song);
            added=false;
        } else {
            storage.storeFav(song);
            added=true;
        }
        if(song.equals(currentSong)){
            bottom_sheet_fav_img.setImageResource(added?R.drawable.ic_favourite_fill:R.drawable.ic_favourite);
        }
        if(getFragment() instanceof EBFavFragment){
            ((EBFavFragment) getFragment()).onFavToggle(song,added);
        }
    }

    @Override
    public void onPlaylistClicked(EBPlaylistModel playlist) {
        // Opens the recent-songs fragment for the chosen playlist.
        changeFragment(EBRecentFragment.getInstance(3, playlist));
    }

    @Override
    public void shareSingleSong(EBSongModel song) {
        EBUtil.shareSong(this, song);
    }

    @Override
    public void shareMultipleSongs(ArrayList<EBSongModel> songs) {
        EBUtil.shareMultipleSongs(this, songs);
    }

    @Override
    public void onArtistClicked(EBArtistModel artist) {
        // Opens the recent-songs fragment for the artist's name.
        changeFragment(EBRecentFragment.getInstance(5, artist.getArtistName()));
    }

    @Override
    public void onGenreClicked(EBGenre genre) {
        changeFragment(EBRecentFragment.getInstance(6, genre));
    }

    @Override
    public void onFolderClicked(EBFolderModel folder) {
        // The fragment is given the parent directory of the folder model's path, not the path
        // itself.
        changeFragment(EBRecentFragment.getInstance(7, new File(folder.getPath()).getParent()));
    }

    @Override
    public void onCreatePlaylistClicked() {
        changeFragment(new EBCreatePlaylistFragment());
    }

    @Override
    public void onPlaylistCreated() {
        // Refreshes the main screen's playlists, then leaves the create screen through
        // onBackPressed, which goes through the sheet and fragment checks below.
        mainFragment .playlistCreated();
        onBackPressed();
    }

    @Override
    public void onPlaylistEdit(EBPlaylistModel playlist) {
        changeFragment(EBCreatePlaylistFragment.getInstance(playlist));
    }

    /**
     * Shows a full-screen, transparent, non-cancelable dialog for 2000 ms. It then opens the
     * favourites screen and shows the interstitial if one is ready.
     */
    @Override
    public void onFavClicked() {
        dialogTransparent = new Dialog(EBMainActivity.this, android.R.style.Theme_Black);
        View view = LayoutInflater.from(EBMainActivity.this).inflate(R.layout.layout_remove_border, null);
        dialogTransparent.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTransparent.getWindow().setBackgroundDrawableResource(R.color.transparent1);
        dialogTransparent.setContentView(view);

        dialogTransparent.setCancelable(false);
        dialogTransparent.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dialogTransparent.dismiss();
                changeFragment(new EBFavFragment());
                showFacebookInterstitial();
            }
        }, 2000);
    }

    @Override
    public void onRecentlyAddedClicked() {
        changeFragment(EBRecentFragment.getInstance(1));
    }

    @Override
    public void onRecentlyPlayedClicked() {
        changeFragment(EBRecentFragment.getInstance(2));
    }

    @Override
    public void onFavRemoved(EBSongModel song) {
        // Only the heart on the now-playing sheet changes, and only when the removed song is the
        // playing one.
        if(song.equals(currentSong)){
            bottom_sheet_fav_img.setImageResource(R.drawable.ic_favourite);
        }
    }

    @Override
    public void onPlayAll(ArrayList<EBSongModel> songs) {
        // Starts playing the given songs in the given order.
        playSongs(songs);
    }

    /**
     * Replaces the queue with a copy of the songs and stores it as both the unshuffled and the
     * shuffled list, so either mode starts from this order at index 0. songs must not be empty,
     * since queue.get(0) becomes the stored current song. When no service is bound, the service is
     * started and bound; when one is bound, PlayNewAudio starts the first song.
     */
    private void playSongs(ArrayList<EBSongModel> songs){
        if(!serviceBound) {
            queue = new ArrayList<>(songs);
            storage.storeAudio(queue);
            storage.storeAudioIndex(0);
            storage.storeSuffledSongs(queue);
            storage.storeCurrent(queue.get(0));
            Intent playerIntent = new Intent(getApplicationContext(), EBMediaPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(playerIntent);
            else
                startService(playerIntent);
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
            getApplicationContext().bindService(playerIntent, EBApp.serviceConnection, Context.BIND_AUTO_CREATE);
        }else{
            queue = new ArrayList<>(songs);
            storage.storeAudio(queue);
            storage.storeAudioIndex(0);
            storage.storeSuffledSongs(queue);
            storage.storeCurrent(queue.get(0));
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
            sendBroadcast(new Intent("comm.plymp3.mp3plyr.PlayNewAudio"));
        }
    }

    /**
     * The tapped row's position is stored as the index. It points into the list the adapter shows,
     * which in shuffle mode is the shuffled one. Then the service is started, or the bound service
     * is told to play through PlayNewAudio.
     */
    @Override
    public void onItemClick(View view, int position) {
        storage.storeAudioIndex(position);
        Log.e("itemClick", position + "");
        if (!serviceBound) {
            Log.e("itemClick", "hello 1");
            Intent playerIntent = new Intent(getApplicationContext(), EBMediaPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(playerIntent);
            else
                startService(playerIntent);

            getApplicationContext().bindService(playerIntent, EBApp.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.e("itemClick", "hello 2");
            sendBroadcast(new Intent("comm.plymp3.mp3plyr.PlayNewAudio"));
        }
    }

    @Override
    public void onAddtoQueue(ArrayList<EBSongModel> songs) {
        // A copy is passed because checkForRepeatation removes items from its second argument.
        addToQueue( new ArrayList<>(songs),0);
    }

    private void addToQueue(ArrayList<EBSongModel> songs, int index){
        // Merges the songs into the stored unshuffled list and, when shuffle is on, into the
        // shuffled list as well. The adapter shows the list merged last, which is the one for the
        // current mode. A missing stored list is treated as empty.
        if (!serviceBound) {
            queue = storage.loadAudio();
            if (queue ==null)
                queue =new ArrayList<>();
            queue = checkForRepeatation(queue , songs);
            storage.storeAudio(queue);
            if (sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                queue = storage.getSuffledSongs();
                if (queue ==null)
                    queue =new ArrayList<>();
                queue = checkForRepeatation(queue , songs);
                storage.storeSuffledSongs(queue);
            }
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
        }else{
            queue = storage.loadAudio();
            if (queue ==null)
                queue =new ArrayList<>();
            queue = checkForRepeatation(queue , songs);
            storage.storeAudio(queue);
            if (sharedPreferences.getBoolean("comm.plymp3.mp3plyr.SHUFFLE1", false)) {
                queue = storage.getSuffledSongs();
                if (queue ==null)
                    queue =new ArrayList<>();
                queue = checkForRepeatation(queue , songs);
                storage.storeSuffledSongs(queue);
            }
            adapter.setDataSet(queue);
            adapter.notifyDataSetChanged();
        }
    }

    // Moves songs of list that are already in cur to the end, keeping the current song where it is
    private ArrayList<EBSongModel> checkForRepeatation (ArrayList<EBSongModel> cur , ArrayList<EBSongModel> list){
        // Worked case: cur is [A,B,C] with B playing, and list is [B,C,D]. C is removed from cur
        // and B's position 0 in list is noted. Removing that position leaves list as [C,D], so cur
        // becomes [A,B,C,D]. Both arguments are changed in place, and only the last matching
        // position of the playing song is recorded.
        int idx = -1;
        for(int i=0 ;i<list.size();i++){
            if(cur.contains(list.get(i))){
                if(!list.get(i).equals(currentSong))
                    cur.remove(list.get(i));
                else idx = i;
            }
        }
        if(idx!=-1){
            list.remove(idx);
        }
        cur.addAll(list);
        return cur;
    }

    public void touchIntercepter(View view) {

    }

    @Override
    public void onBackPressed() {
        // Back closes things in this order: the open queue sheet, the open now-playing sheet, then
        // the main fragment, which leads to exitApp when its own handler returns true. Next is the
        // recent-songs fragment, which is popped when its handler returns true; any other screen
        // gets the default behaviour.
        if (queue_behaviour.getState()==BottomSheetBehavior.STATE_EXPANDED){
            queue_behaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (now_playing.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            now_playing.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (getFragment() instanceof EBMainFragment) {
            if (mainFragment .onBackPressed()) {
                exitApp();
            }
        } else if (getFragment() instanceof EBRecentFragment) {
            if (((EBRecentFragment) getFragment()).onBackPressed()) {
                super.onBackPressed();
            }
        }else {
            super.onBackPressed();
        }
    }

    private void exitApp() {
        // Missing counts default to 1 and missing times to 0.
        SharedPreferences prefs = getSharedPreferences("app_rater", MODE_PRIVATE);
        int total_launch_count = prefs.getInt("total_launch_count", 1);
        int never_count = prefs.getInt("never_count", 1);
        int rate_count = prefs.getInt("rate_count", 1);
        Long first_launch_date_time = prefs.getLong("first_launch_date_time", 0);
        Long launch_date_time = prefs.getLong("launch_date_time", 0);

        // The rating prompt is shown when no first-launch time is stored. It is also shown when 24
        // hours (86,400,000 ms) have passed since the stored launch time, the launch count is at
        // most 5, and the never and rate counts are each at most 2. Otherwise the task moves to
        // the background, and the activity is not finished.
        if (first_launch_date_time == 0)
            EBAppRater.app_launched(EBMainActivity.this, R.layout.rate_us, R.id.never, R.id.remindme, R.id.rate_now);
        else if (System.currentTimeMillis() >= (launch_date_time + (24 * 60 * 60 * 1000))
                && total_launch_count <= 5 && never_count <=2
                && rate_count <= 2
                )
            EBAppRater.app_launched(EBMainActivity.this, R.layout.rate_us, R.id.never, R.id.remindme, R.id.rate_now);
        else
            moveTaskToBack(true);
    }

    /**
     * Whatever fragment the container currently holds, or null.
     */
    private Fragment getFragment(){
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A bound service is unbound, with any error ignored, and then stopped. The shared static
        // references are cleared so a new activity starts unbound.
        if (serviceBound) {
            try {
                getApplicationContext().unbindService(EBApp.serviceConnection); //closing service
            } catch (Exception e) {

            }
            player.stopSelf();
            serviceBound = false;
            player = null;
            mediaPlayer = null;
        }
        // Undoes the equalizer binding made in onCreate and records that it is gone.
        if(EBApp.equalizerBound){
            getApplicationContext().unbindService(EBApp.equalizerServiceConnection);
            EBApp.equalizerBound = false;
        }
        if(broadcastReceiver!=null)
            unregisterReceiver(broadcastReceiver);
        if(interstitialAd!=null){
            interstitialAd.destroy();
        }
        // The progress loop reposts itself; a new activity starts its own.
        handler.removeCallbacks(calculateProgress);
    }

    @Override
    public void onMoreClicked(EBSongModel song) {

    }

}
