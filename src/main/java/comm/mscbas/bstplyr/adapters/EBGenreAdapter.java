/*
 * Lists genres with their song count and artwork, and narrows them by name as the user types a
 * search. The genres list passed in is shown and also rewritten in place by filter. A snapshot of
 * the list taken in the constructor is the source for every search. filter tells the search
 * listener whether any genre matched, then refreshes the rows. A tap hides the search field's
 * keyboard when a field was given and passes the genre to the click listener.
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
import comm.mscbas.bstplyr.model.EBGenre;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

/**
 * Searchable genre list. genres is the list on screen, and genresCopy is the full set
 * captured at construction. Every filter starts from genresCopy.
 */
public class EBGenreAdapter extends RecyclerView.Adapter<EBGenreAdapter.MyViewHolder> {
    /**
     * Genres added to the caller's list after construction are missing from genresCopy and
     * disappear on the next filter.
     */
    ArrayList<EBGenre> genres, genresCopy = new ArrayList<>();

    Context context;
    EBOnSingleSongClicked listener;
    EBOnSearchResult searchListener;
    /**
     * May be null. It is used only to hide the soft keyboard when a row is tapped.
     */
    View editText;

    public EBGenreAdapter(Context context, ArrayList<EBGenre> genres, View editText, EBOnSingleSongClicked listener, EBOnSearchResult searchListener) {
        this.context = context;
        this.genres = genres;
        this.editText = editText;
        this.listener = listener;
        this.searchListener = searchListener;
        // The snapshot keeps the full set even after filter clears and refills genres.
        this.genresCopy.addAll(genres);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // This bind-time index is what the click listener uses, so a tap reports the genre stored
        // there at tap time.
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(genres.get(pos).getName());
        // For example, a genre with 7 songs shows "7 Songs".
        holder.song_artist.setText(genres.get(pos).getNumberSongs()+" Songs");

        // The shared img field is reset so a genre with no embedded art cannot show the art left
        // by the previous bind.
        img = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                // The art comes from the file at the genre model's path. Any exception is logged,
                // and the album artwork is used instead.
                mmr.setDataSource(genres.get(pos).getPath());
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
            // The album id must be numeric for parseLong. Picasso shows the logo while loading and
            // when no artwork is found.
            Uri thumb = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(genres.get(pos).getAlbumid()));
            Picasso.with(context).load(thumb).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.song_image);
        }

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                if (editText != null)
                    EBUtil.hideKeyboardFrom(context, editText);

                // Runs after the keyboard is hidden, so a screen opened by the listener does not
                // start with the keyboard up.
                listener.onGenreClicked(genres.get(pos));
            }
        });
    }

    /**
     * Empty or null text restores every genre. Otherwise a genre is kept when its name contains
     * text in any case. For example, "jazz", "Jazz" and "JAZZ" all match "Jazz".
     */
    public void filter(String text) {
        ArrayList<EBGenre> newList = new ArrayList<>();
        // Null counts as empty here, so clearing or nulling the query brings back every genre.
        if (!TextUtils.isEmpty(text)) {
            Log.e("copy", String.valueOf(genresCopy.size()));
            for (int i = 0; i < genresCopy.size(); i++) {
                if (genresCopy.get(i).getName().toLowerCase().contains(text.toLowerCase())
                        || genresCopy.get(i).getName().toUpperCase().contains(text))
                    newList.add(genresCopy.get(i));
            }
        } else newList.addAll(genresCopy);

        // If the snapshot is empty, even an empty query reports no result.
        if (newList.isEmpty()) searchListener.noResultFound();
        else searchListener.ResultFound();

        // genres is the caller's list, so the caller sees the filtered contents too. newList can
        // be cleared afterwards because the entries were copied into genres.
        this.genres.clear();
        this.genres.addAll(newList);
        notifyDataSetChanged();
        newList.clear();
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, not the snapshot.
        return genres.size();
    }

    private byte[] img;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView more;
        TextView song_title, song_artist;
        ImageView selected, song_image;

        public MyViewHolder(View v) {
            super(v);

            parent = v.findViewById(R.id.parent);
            song_title = v.findViewById(R.id.song_title);
            song_artist = v.findViewById(R.id.song_artist);
            more = v.findViewById(R.id.more);
            selected = v.findViewById(R.id.selected);
            song_image = v.findViewById(R.id.song_image);

            // The shared song layout has a more icon that genre rows do not use, so it is hidden
            // once per holder.
            more.setVisibility(View.GONE);

        }
    }

}
