/*
 * Shows the song list in two modes. Normally a tap reports the song through OnSingleSongClicked,
 * and the overflow menu routes share, add-to-playlist, add-to-queue, play-next and favourite
 * choices to listener. A long press enters multi-select: the overflow button is hidden, the
 * options view is shown, taps toggle each song's selected flag, and selectedSize counts the ticks
 * so that deselecting the last one, or calling cancelMultiSelect, returns to normal mode and calls
 * showOptions. filter rebuilds songs from the constructor's snapshot, as the playlist adapter
 * does.
 */
package comm.mscbas.bstplyr.adapters;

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
import comm.mscbas.bstplyr.interfaces.EBMultiSelectCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBStorageUtil;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

public class EBSongListAdapter extends RecyclerView.Adapter<EBSongListAdapter.MyViewHolder> {

    Context context;
    ArrayList<EBSongModel> songs;
    ArrayList<EBSongModel> songsCopy = new ArrayList<>();
    EBOnSingleSongClicked listener;
    View editText;
    EBOnSearchResult searchListener;
    EBMultiSelectCallbacks multiSelectCallbacks;
    /**
     * Scratch buffer for embedded art shared by all binds; reset to null each time.
     */
    byte[] img;
    /**
     * True while rows show checkboxes instead of the overflow button; set by a long press and
     * cleared when selectedSize falls to zero or by cancelMultiSelect.
     */
    boolean isMultiSelect = false;
    /**
     * Number of songs ticked since multi-select began; only taps, the long press and
     * cancelMultiSelect change it, so filter leaves it as it was even when ticked songs are
     * hidden.
     */
    int selectedSize = 0;

    public EBSongListAdapter(Context context, ArrayList<EBSongModel> songs, View editText, EBOnSingleSongClicked listener, EBOnSearchResult searchListener, EBMultiSelectCallbacks multiSelectCallbacks) {
        this.context = context;
        this.songs = songs;
        this.listener = listener;
        this.editText = editText;
        this.searchListener = searchListener;
        this.multiSelectCallbacks = multiSelectCallbacks;
        songsCopy.addAll(songs);
    }

    @NonNull
    @Override
    public EBSongListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final EBSongListAdapter.MyViewHolder holder, final int position) {

        final int pos = holder.getAdapterPosition();

        holder.song_title.setText(songs.get(pos).getTitle());
        holder.song_artist.setText(songs.get(pos).getArtist());

        // The mode decides which control each row shows; each mode switch calls
        // notifyDataSetChanged so every visible row is rebound with the new visibility.
        holder.more.setVisibility(isMultiSelect ? View.GONE : View.VISIBLE);
        holder.options.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);

        holder.selected.setImageResource(songs.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);

        holder.more.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.share:
                                listener.shareSingleSong(songs.get(pos));
                                break;

                            case R.id.add_to_playlist:
                                listener.onAddtoPlaylist(songs.get(pos));
                                break;

                            case R.id.add_to_Queue:
                                listener.onAddtoQueue(songs.get(pos));
                                break;

                            case R.id.play_next:
                                listener.onPlayNextClicked(songs.get(pos));
                                break;

                            case R.id.add_to_fav:
                                // Unlike the other actions, the favourite toggle also gets the
                                // index.
                                listener.onFavouriteToggle(pos, songs.get(pos));
                                break;
                        }
                        return false;
                    }
                });

                inflater.inflate(R.menu.single_song_options, popup.getMenu());

                // Favourite state is read from EBStorageUtil each time the menu opens, so the
                // label follows changes made elsewhere.
                boolean isFav = new EBStorageUtil(context).isFav(songs.get(pos));

                // Index 3 is the fourth item of single_song_options; its title flips between the
                // two labels, so that item must stay at that position in the menu.
                popup.getMenu().getItem(3).setTitle(isFav ? "Remove from Favorite" : "Add to Favorite");

                popup.show();
            }
        });

        // Reads the embedded picture from getData on the calling thread; release runs in finally
        // and any failure leaves img null, which selects the album-art path.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(songs.get(pos).getData());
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
            // getAlbumid is parsed outside the try, so it must be non-null decimal text.
            Uri uri = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(songs.get(pos).getAlbumid()));

            Picasso.with(context)
                    .load(uri)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .noFade()
                    .into(holder.song_image);
        }

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                if(editText!=null) {
                    EBUtil.hideKeyboardFrom(context, editText);
                }

                // In multi-select a tap toggles selection instead of playing. Example: a long
                // press on A makes selectedSize 1, tapping B makes 2, tapping A makes 1, tapping B
                // makes 0, which ends the mode and redraws every row.
                if (isMultiSelect) {
                    if (songs.get(pos).isSelected()) {
                        songs.get(pos).setSelected(false);
                        multiSelectCallbacks.removeFromSelect(songs.get(pos));
                        // notifyItemChanged redraws just this row's tick; the full refresh below
                        // happens only when the mode ends.
                        notifyItemChanged(pos);

                        selectedSize--;
                        if (selectedSize == 0) {
                            isMultiSelect = false;
                            notifyDataSetChanged();
                            multiSelectCallbacks.showOptions();
                        }
                    } else {
                        songs.get(pos).setSelected(true);
                        multiSelectCallbacks.addToSelect(songs.get(pos));
                        notifyItemChanged(pos);

                        selectedSize++;
                    }
                } else {
                    listener.OnSingleSongClicked(songs.get(pos));
                }
            }
        });

        holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press while already selecting changes nothing.
                if (!isMultiSelect) {
                    isMultiSelect = true;
                    multiSelectCallbacks.hideOptions();
                    songs.get(pos).setSelected(true);
                    multiSelectCallbacks.addToSelect(songs.get(pos));
                    selectedSize++;
                    // A full refresh is needed because every row, not just this one, switches to
                    // the checkbox layout.
                    notifyDataSetChanged();
                }
                // Consumed, so the release that ends the press is not also taken as a tap.
                return true;
            }
        });
    }

    /**
     * Clears the flag on every row of songsCopy, so rows hidden by a filter come back unticked.
     */
    public void cancelMultiSelect() {
        for (int i = 0; i < songsCopy.size(); i++) {
            songsCopy.get(i).setSelected(false);
        }
        // Resetting the counter means the next long press starts again from one; showOptions
        // undoes the hideOptions call made on entering the mode.
        isMultiSelect = false;
        selectedSize = 0;
        notifyDataSetChanged();
        multiSelectCallbacks.showOptions();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        View parent;
        TextView song_title, song_artist;
        ImageView more, song_image, selected;
        View options;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.parent);
            song_title = itemView.findViewById(R.id.song_title);
            song_artist = itemView.findViewById(R.id.song_artist);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);
            options = itemView.findViewById(R.id.options);

        }
    }

    public void filter(String query) {
        final ArrayList<EBSongModel> newList = new ArrayList<>();
        // null and the empty string both restore the full snapshot.
        if (!TextUtils.isEmpty(query)) {
            Log.e("copy", String.valueOf(songsCopy.size()));

            for(int i=0;i<songsCopy.size();i++) {
                // Uses the same case rule as the playlist search: "love", "LOVE" and "Love" all
                // match "Love Song".
                if(songsCopy.get(i).getTitle().toLowerCase().contains(query.toLowerCase()) || songsCopy.get(i).getTitle().toUpperCase().contains(query)) {
                    newList.add(songsCopy.get(i));
                }
            }
        } else {
            newList.addAll(songsCopy);
        }
        // The search callback fires before songs is replaced; songs is cleared and refilled in
        // place, so the caller's list changes too.
        if (newList.isEmpty()) {
            searchListener.noResultFound();
        } else {
            searchListener.ResultFound();
        }
        songs.clear();
        songs.addAll(newList);
        notifyDataSetChanged();
        newList.clear();
    }
}
