package comm.mscbas.bstplyr.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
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
import comm.mscbas.bstplyr.model.EBArtistModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

/**
 * Searchable artist list. artists is the list on screen, and artistsCopy is the full set captured
 * at construction. Every filter starts from artistsCopy.
 */
public class EBArtistAdapter extends RecyclerView.Adapter<EBArtistAdapter.MyViewHolder> {
    ArrayList<EBArtistModel> artists, artistsCopy = new ArrayList<>();

    Context context;
    EBOnSingleSongClicked listener;
    EBOnSearchResult searchListener;
    View editText;

    public EBArtistAdapter(Context context, ArrayList<EBArtistModel> artists, View editText, EBOnSingleSongClicked listener, EBOnSearchResult searchListener) {
        this.context = context;
        this.artists = artists;
        this.editText = editText;
        this.listener = listener;
        this.searchListener = searchListener;
        // The snapshot keeps the full set even after filter clears and refills artists.
        this.artistsCopy.addAll(artists);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_song_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final int pos = holder.getAdapterPosition();
        holder.song_title.setText(artists.get(pos).getArtistName());
        // The count is followed by " Songs", for example 3 becomes "3 Songs".
        holder.song_artist.setText(artists.get(pos).getNumber() + " Songs");

        // The art is that of the first track seen for the artist. The album id must parse as a
        // long, or this line throws.
        Uri thumb = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(artists.get(pos).getAlbum_id()));
        Picasso.with(context).load(thumb).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.song_image);

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // The keyboard is hidden before the click is reported, but only when a search
                // field was given.
                if (editText != null)
                    EBUtil.hideKeyboardFrom(context, editText);

                listener.onArtistClicked(artists.get(pos));
            }
        });
    }

    /**
     * Empty or null text restores every artist. Otherwise an artist is kept when its name contains
     * text in any case, the same rule as the genre list.
     */
    public void filter(String text) {
        ArrayList<EBArtistModel> newList = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < artistsCopy.size(); i++) {
                if (artistsCopy.get(i).getArtistName().toLowerCase().contains(text.toLowerCase())
                        || artistsCopy.get(i).getArtistName().toUpperCase().contains(text))
                    newList.add(artistsCopy.get(i));
            }
        } else newList.addAll(artistsCopy);

        // The search listener is told the outcome before the list is swapped.
        if (newList.isEmpty()) searchListener.noResultFound();
        else searchListener.ResultFound();

        // The list is refilled in place, so the caller's list object changes too.
        this.artists.clear();
        this.artists.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView more, song_image;
        TextView song_title, song_artist;

        public MyViewHolder(View v) {
            super(v);

            parent = v.findViewById(R.id.parent);
            song_title = v.findViewById(R.id.song_title);
            song_artist = v.findViewById(R.id.song_artist);
            more = v.findViewById(R.id.more);
            song_image = v.findViewById(R.id.song_image);

            // Artist rows never show the more button.
            more.setVisibility(View.GONE);
        }
    }

}
