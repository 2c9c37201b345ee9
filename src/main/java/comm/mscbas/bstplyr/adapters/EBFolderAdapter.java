/*
 * Lists music folders with their song count and artwork, and narrows them by name as the user
 * searches. The list passed to the constructor is both shown and rewritten in place by filter. A
 * snapshot taken at construction supplies the full set for each search. Each filter tells the
 * search listener whether anything matched before it refreshes the rows. Tapping a row hides the
 * search field's keyboard, when a field was given, and then hands the folder to the click
 * listener.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.interfaces.EBOnSearchResult;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBFolderModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

/**
 * Searchable folder list. folders is the list on screen, and folderCopy is the full set
 * captured at construction. Every filter starts from folderCopy.
 */
public class EBFolderAdapter extends RecyclerView.Adapter<EBFolderAdapter.MyViewHolder> {
    /**
     * Folders that the caller adds to its list after construction are not in folderCopy, so the
     * next call to filter drops them.
     */
    ArrayList<EBFolderModel> folders, folderCopy = new ArrayList<>();

    Context context;
    EBOnSingleSongClicked listener;
    EBOnSearchResult searchListener;
    /**
     * May be null. It is used only to hide the soft keyboard on a tap.
     */
    View editText;

    public EBFolderAdapter(Context context, ArrayList<EBFolderModel> folders, View editText, EBOnSingleSongClicked listener, EBOnSearchResult searchListener) {
        this.context = context;
        this.folders = folders;
        this.editText = editText;
        this.listener = listener;
        this.searchListener = searchListener;
        // The snapshot keeps the full set even after filter clears and refills folders.
        this.folderCopy.addAll(folders);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The click listener below keeps this index, so a tap reports the folder stored at that
        // index when it happens.
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(folders.get(pos).getFolderName());
        // The count is appended as text. For example, 12 becomes "12 Songs".
        holder.song_artist.setText(folders.get(pos).getNumberOfSongs()+" Songs");

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                if (editText != null)
                    EBUtil.hideKeyboardFrom(context, editText);

                // The keyboard is hidden before the listener runs, so any screen the listener
                // opens does not start with it showing.
                listener.onFolderClicked(folders.get(pos));
            }
        });


        // img is shared by all binds, so it is cleared first to keep the previous row's art off
        // this one.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // Reads embedded art from the file at the folder model's path. Any failure is
                // logged, and the album artwork below is used instead.
                mmr.setDataSource(folders.get(pos).getPath());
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
            // The album id must parse as a long, or parseLong throws. Picasso shows the logo while
            // loading and when no artwork is found.
            Uri thumb = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(folders.get(pos).getAlbumid()));
            Picasso.with(context).load(thumb).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.song_image);
        }


    }

    /**
     * Empty or null text restores every folder. Otherwise a folder is kept when its name contains
     * text in any case. For example, "rock", "Rock" and "ROCK" all match "Rock Hits".
     */
    public void filter(String text) {
        ArrayList<EBFolderModel> newList = new ArrayList<>();
        // TextUtils.isEmpty is true for null as well as for "", so a null query restores all
        // folders.
        if (!TextUtils.isEmpty(text)) {
            Log.e("copy", String.valueOf(folderCopy.size()));
            for (int i = 0; i < folderCopy.size(); i++) {
                if (folderCopy.get(i).getFolderName().toLowerCase().contains(text.toLowerCase())
                        || folderCopy.get(i).getFolderName().toUpperCase().contains(text))
                    newList.add(folderCopy.get(i));
            }
        } else newList.addAll(folderCopy);

        // The listener hears the outcome before the rows refresh. If the snapshot is empty, even
        // an empty query reports no result.
        if (newList.isEmpty()) searchListener.noResultFound();
        else searchListener.ResultFound();

        // The list is refilled in place, so the caller's list object changes too. Clearing newList
        // afterwards leaves the copied entries intact.
        folders.clear();
        folders.addAll(newList);
        notifyDataSetChanged();
        newList.clear();
    }

    @Override
    public int getItemCount() {
        // Reads the filtered list, so the count drops as a search narrows it.
        return folders.size();
    }

    byte[] img;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView more;
        TextView song_title, song_artist;
        ImageView selected, song_image;

        public MyViewHolder(View itemView) {
            super(itemView);

            parent = itemView.findViewById(R.id.parent);
            song_title = itemView.findViewById(R.id.song_title);
            song_artist = itemView.findViewById(R.id.song_artist);
            more = itemView.findViewById(R.id.more);
            selected = itemView.findViewById(R.id.selected);
            song_image = itemView.findViewById(R.id.song_image);

            // Folder rows reuse the song row layout but never use its more icon, so the icon is
            // hidden once when the holder is built.
            more.setVisibility(View.GONE);

        }
    }

}
