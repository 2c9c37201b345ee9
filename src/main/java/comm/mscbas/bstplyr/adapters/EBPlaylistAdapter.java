/*
 * Shows playlists in a RecyclerView, filling each row with the name, song count and cover art, and
 * routing row taps and overflow-menu choices to the callbacks handed in. Cover art comes from the
 * picture embedded in the playlist's path when there is one, else from album artwork loaded by
 * Picasso, else the app logo. filter rebuilds the shown list from the constructor's snapshot and
 * tells searchListener whether anything matched before the RecyclerView is refreshed. Every
 * listener set in onBindViewHolder reads the shown list at the position captured during that bind.
 */
package comm.mscbas.bstplyr.adapters;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSinglePlaylistCallback;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBPlaylistModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

/**
 * Lists playlists with an overflow menu per row and a name search. playlists is the list shown;
 * playlistsCopy is the unfiltered snapshot that the search runs against.
 */
public class EBPlaylistAdapter extends RecyclerView.Adapter<EBPlaylistAdapter.MyViewHolder> {

    Context context;
    ArrayList<EBPlaylistModel> playlists;
    ArrayList<EBPlaylistModel> playlistsCopy = new ArrayList<>();
    EBOnSingleSongClicked listener;
    View editText;
    EBOnSearchResult searchListener;
    EBOnSinglePlaylistCallback singlePlaylistCallback;
    /**
     * Scratch buffer for the embedded picture, shared by all binds; each bind resets it to null
     * first so one row's art is never carried over to the next.
     */
    byte[] img;

    /**
     * playlists is kept by reference, so filter clears and refills the caller's own list. The
     * snapshot is taken only here, so items added to the caller's list later are never found by
     * filter.
     */
    public EBPlaylistAdapter(Context context, ArrayList<EBPlaylistModel> playlists, View editText, EBOnSingleSongClicked listener, EBOnSearchResult searchListener, EBOnSinglePlaylistCallback singlePlaylistCallback) {
        this.context = context;
        this.playlists = playlists;
        this.listener = listener;
        this.editText = editText;
        this.searchListener = searchListener;
        this.singlePlaylistCallback = singlePlaylistCallback;
        playlistsCopy.addAll(playlists);
    }

    @NonNull
    @Override
    public EBPlaylistAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_playlist_item, parent, false));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onBindViewHolder(@NonNull final EBPlaylistAdapter.MyViewHolder holder, final int position) {

        // pos is captured once and used by every listener below, so those listeners act on
        // whatever sits at that index in playlists when they fire; filter's notifyDataSetChanged
        // rebinds the rows so pos is taken again.
        final int pos = holder.getAdapterPosition();

        holder.playlist_title.setText(playlists.get(pos).getName());
        holder.playlist_number.setText(playlists.get(pos).getNo_of_songs() + " Song(s)");

        holder.more.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Ids not listed here do nothing; each case hands both the index and the
                        // model to singlePlaylistCallback.
                        switch (item.getItemId()) {

                            case R.id.share:
                                singlePlaylistCallback.OnSharePressed(pos, playlists.get(pos));
                                break;

                            case R.id.edit:
                                singlePlaylistCallback.OnEditPressed(pos, playlists.get(pos));
                                break;

                            case R.id.rename:
                                singlePlaylistCallback.OnRenamePressed(pos, playlists.get(pos));
                                break;

                            case R.id.delete:
                                singlePlaylistCallback.OnDeletePressed(pos, playlists.get(pos));
                                break;
                        }
                        // Returns false for every item, handled or not.
                        return false;
                    }
                });

                inflater.inflate(R.menu.playlist_menu, popup.getMenu());
                popup.show();
            }
        });

        img = null;
        // Reads the embedded picture from the playlist's path on the calling thread. release runs
        // in finally whether or not setDataSource or getEmbeddedPicture succeeds, and any
        // exception just leaves img null so the fallback below is used.
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(playlists.get(pos).getPath());
                img = mmr.getEmbeddedPicture();
            } finally {
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            holder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {

            // Without embedded art, a non-null albumId is parsed as a decimal long and appended to
            // EBUtil.sArtworkUri, so an id of "42" gives that URI with a trailing /42. parseLong
            // sits outside the try above, so the id must be numeric text. Picasso shows the logo
            // while loading and on failure; a null albumId loads the logo directly.
            if (playlists.get(pos).getAlbumId() != null) {
                Uri uri = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(playlists.get(pos).getAlbumId()));

                Picasso.with(context)
                        .load(uri)
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo)
                        .noFade()
                        .into(holder.song_image);
            } else {
                Picasso.with(context)
                        .load(R.drawable.logo)
                        .noFade()
                        .into(holder.song_image);
            }

        }

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // editText is optional; when present the keyboard is hidden before the tap is
                // reported.
                if(editText!=null) {
                    EBUtil.hideKeyboardFrom(context, editText);
                }

                listener.onPlaylistClicked(playlists.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shown, possibly filtered, list rather than the snapshot.
        return playlists.size();
    }

    /**
     * Holds each row's views, looked up once per inflation so binds don't repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        View parent;
        TextView playlist_title, playlist_number;
        ImageView more, song_image, selected;
        View options;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            playlist_title = itemView.findViewById(R.id.playlist_title);
            playlist_number = itemView.findViewById(R.id.playlist_number);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);
            options = itemView.findViewById(R.id.options);

        }
    }

    public void filter(String query) {
        final ArrayList<EBPlaylistModel> newList = new ArrayList<>();
        // TextUtils.isEmpty is true for both null and the empty string, so either restores the
        // whole snapshot.
        if (!TextUtils.isEmpty(query)) {
            Log.e("copy", String.valueOf(playlistsCopy.size()));
            for(int i=0;i<playlistsCopy.size();i++) {
                // A name matches when it contains the query in any case. For "Rock Mix", "rock",
                // "ROCK" and "Rock" all match.
                if(playlistsCopy.get(i).getName().toLowerCase().contains(query.toLowerCase()) || playlistsCopy.get(i).getName().toUpperCase().contains(query)) {
                    newList.add(playlistsCopy.get(i));
                }
            }
        } else {
            newList.addAll(playlistsCopy);
        }
        // The result callback fires before playlists is replaced; an empty snapshot with an empty
        // query still reports noResultFound.
        if (newList.isEmpty()) {
            searchListener.noResultFound();
        } else {
            searchListener.ResultFound();
        }
        // Clearing and refilling keeps the same list object the caller holds, and
        // notifyDataSetChanged then redraws every row.
        playlists.clear();
        playlists.addAll(newList);
        notifyDataSetChanged();
        // playlists holds its own references, so clearing newList leaves the shown rows intact.
        newList.clear();
    }
}
