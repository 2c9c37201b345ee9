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
import comm.mscbas.bstplyr.model.EBAlbumModel;
import comm.mscbas.bstplyr.utils.EBDebouncedOnClickListener;
import comm.mscbas.bstplyr.utils.EBUtil;

import java.util.ArrayList;

/**
 * Searchable album grid. albums is the list on screen, and albumsCopy is the full set captured at
 * construction. Every filter starts from albumsCopy.
 */
public class EBAlbumAdapter extends RecyclerView.Adapter<EBAlbumAdapter.MyViewHolder> {
    ArrayList<EBAlbumModel> albums, albumsCopy = new ArrayList<>();

    Context context;
    EBOnSingleSongClicked listener;
    EBOnSearchResult searchListener;
    View editText;

    public EBAlbumAdapter(Context context, ArrayList<EBAlbumModel> albums, View editText, EBOnSingleSongClicked listener, EBOnSearchResult searchListener) {
        this.context = context;
        this.albums = albums;
        this.editText = editText;
        this.listener = listener;
        this.searchListener = searchListener;
        // The snapshot keeps the full set even after filter clears and refills albums.
        this.albumsCopy.addAll(albums);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final int pos = holder.getAdapterPosition();
        holder.album_name.setText(albums.get(pos).getName());
        holder.album_artist.setText(albums.get(pos).getArtist());

        // Albums carry no file path, so the art always comes from the MediaStore album id, which
        // must parse as a long. Picasso shows the logo on failure.
        Uri thumb = ContentUris.withAppendedId(EBUtil.sArtworkUri, Long.parseLong(albums.get(pos).getAlbumId()));
        Picasso.with(context).load(thumb).placeholder(R.drawable.logo).error(R.drawable.logo).noFade().into(holder.album_art);

        holder.parent.setOnClickListener(new EBDebouncedOnClickListener() {
            @Override
            public void onClicked(View v) {
                // The keyboard is hidden before the click is reported, but only when a search
                // field was given.
                if (editText != null)
                    EBUtil.hideKeyboardFrom(context, editText);

                listener.OnSingleAlbumClick(albums.get(pos));
            }
        });
    }

    /**
     * Empty or null text restores every album. Otherwise an album is kept when its name contains
     * text in any case, the same rule as the genre list.
     */
    public void filter(String text) {
        ArrayList<EBAlbumModel> newList = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < albumsCopy.size(); i++) {
                if (albumsCopy.get(i).getName().toLowerCase().contains(text.toLowerCase())
                        || albumsCopy.get(i).getName().toUpperCase().contains(text))
                    newList.add(albumsCopy.get(i));
            }
        } else newList.addAll(albumsCopy);

        // The search listener is told the outcome before the list is swapped.
        if (newList.isEmpty()) searchListener.noResultFound();
        else searchListener.ResultFound();

        // The list is refilled in place, so the caller's list object changes too.
        this.albums.clear();
        this.albums.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;
        ImageView album_art;
        TextView album_name, album_artist;

        public MyViewHolder(View v) {
            super(v);

            parent = v.findViewById(R.id.parent);
            album_art = v.findViewById(R.id.album_art);
            album_name = v.findViewById(R.id.album_name);
            album_artist = v.findViewById(R.id.album_artist);
        }
    }

}
