/*
 * Binds the favourites list. Each row shows a song's title and artist, a checked or unchecked icon
 * from isSelected, and artwork taken from the file or else from the album. Tapping a row hands the
 * song to the single-song callback. Tapping the more icon asks the favourites callback to remove
 * it, passing the song and its position. The adapter only reads songs and never changes it, so
 * rows change only when the owner changes that list and notifies this adapter.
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

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import comm.mscbas.bstplyr.R;
import comm.mscbas.bstplyr.interfaces.EBFavCallbacks;
import comm.mscbas.bstplyr.interfaces.EBOnSingleSongClicked;
import comm.mscbas.bstplyr.model.EBSongModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

public class EBFavAdapter extends RecyclerView.Adapter<EBFavAdapter.MyViewHolder> {
    private Context context;
    private ArrayList<EBSongModel> songs;
    private EBOnSingleSongClicked callbacks;


    /**
     * Receives removal requests. The adapter itself removes nothing from songs.
     */
    EBFavCallbacks favCallbacks;
    public EBFavAdapter(Context c, ArrayList<EBSongModel> songs, EBOnSingleSongClicked callbacks, EBFavCallbacks favCallbacks) {
        this.context = c;
        this.songs = songs;
        this.callbacks = callbacks;
        this.favCallbacks = favCallbacks;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_fav_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Both click listeners below keep this bind-time index, so each tap acts on whatever song
        // sits at that index when it happens.
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(songs.get(pos).getTitle());
        holder.song_artist.setText(songs.get(pos).getArtist());
        // The icon follows the model's flag at bind time only, so after that flag changes the row
        // must be rebound before the icon updates.
        holder.selected.setImageResource(songs.get(pos).isSelected() ? R.drawable.ic_checked : R.drawable.checkbox_unselected);

        // img is shared by all binds, so it is cleared first to keep one song's art from showing
        // on a song that has none.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(songs.get(pos).getData());
                img = mmr.getEmbeddedPicture();
            } finally {
                // The retriever is freed in finally even when setDataSource throws. The exception
                // is only logged, and the album artwork is used instead.
                mmr.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (img != null) {
            holder.song_image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        } else {
            // The album id must be a decimal number, or parseLong throws. Picasso shows the logo
            // while loading and when no artwork is found.
            Uri thumb = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(songs.get(pos).getAlbumid()));
            Picasso.with(context).load(thumb).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.song_image);
        }

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                callbacks.OnSingleSongClicked(songs.get(pos));
            }
        });

        holder.more.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // Sends the bind-time position together with the song, leaving any change to songs
                // and its notify call to the callee.
                favCallbacks.onFavRemove(songs.get(pos), pos);
            }
        });
    }


    @Override
    public int getItemCount() {
        // Reads the live list each time, so the count follows any change the owner makes to songs.
        return songs.size();
    }

    /**
     * A scratch buffer that is meaningful only inside a single onBindViewHolder call.
     */
    byte[] img;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent, options;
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
            options = itemView.findViewById(R.id.options);


        }
    }

}
