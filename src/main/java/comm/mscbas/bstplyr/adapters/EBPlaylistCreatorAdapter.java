/*
 * Lists songs as tickable rows for building a playlist: tapping a row flips the song's selected
 * flag and reports the song to EBMultiSelectCallbacks through addToSelect or removeFromSelect. The
 * selection lives on the song models themselves, so a recycled row shows the right tick on its
 * next bind. Cover art is the file's embedded picture, else album artwork loaded by Picasso with
 * the logo as placeholder and error image.
 */
package comm.mscbas.bstplyr.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.interfaces.EBMultiSelectCallbacks;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

public class EBPlaylistCreatorAdapter extends RecyclerView.Adapter<EBPlaylistCreatorAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<EBSongModel> songs;
    private EBMultiSelectCallbacks callbacks;
    /**
     * Shared scratch buffer for embedded art, reset to null on each bind.
     */
    byte[] img;

    public EBPlaylistCreatorAdapter(Context context, ArrayList<EBSongModel> songs, EBMultiSelectCallbacks callbacks) {
        this.context = context;
        this.songs = songs;
        this.callbacks = callbacks;

    }

    @NonNull
    @Override
    public EBPlaylistCreatorAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EBPlaylistCreatorAdapter.MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_playlist_creator_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        // pos is captured here and read again by the click listener when it fires.
        final int pos = holder.getAdapterPosition();

        holder.song_title.setText(songs.get(pos).getTitle());
        holder.song_artist.setText(songs.get(pos).getArtist());

        // The tick mirrors the model's flag, so it is set on every bind rather than only on click.
        holder.selected.setImageResource(songs.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);

        img = null;
        // The file at getData is opened on the calling thread; release runs in finally and any
        // failure leaves img null, which selects the album-art path.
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
            // getAlbumid is parsed with Long.parseLong outside the try above, so it must be
            // non-null decimal text; "7" appends /7 to EBUtil.sArtworkUri.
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

                // The flag is flipped before the callback, so the callback sees the new state;
                // notifyItemChanged rebinds only this row, redrawing its tick.
                if (songs.get(pos).isSelected()) {
                    songs.get(pos).setSelected(false);
                    callbacks.removeFromSelect(songs.get(pos));
                    notifyItemChanged(pos);
                } else {
                    songs.get(pos).setSelected(true);
                    callbacks.addToSelect(songs.get(pos));
                    notifyItemChanged(pos);
                }
            }
        });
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
}
