/*
 * Binds each playlist item into a row inflated from audio_episode_row. The title is shown as is,
 * pubDate is parsed with DateParser into a short localized date, and the audio cache supplies the
 * item's state label. Replacing the playlist or the cache redraws every row. Clicks and
 * context-menu creation go back to the owner as adapter positions, so the owner must resolve that
 * index against the same playlist.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/*
 * The episode list's rows: title, date and cache state of each item of the playlist.
 * A click goes to the click listener, a long press builds the row's context menu through the
 * menu listener.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    /**
     * Package-private and may be null; when it is null, getItemCount returns 0 and the list shows
     * no rows.
     */
    Playlist playlist;
    /**
     * May be null, in which case every row shows an empty state.
     */
    private AudioCacheApi audioCache;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener,
                          EpisodeMenuListener menuListener, Playlist playlist, AudioCacheApi audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the adapter cannot tell which items changed.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_episode_row, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = "";
        String date = "";
        String state = "";
        // A null item leaves all three texts empty instead of throwing; the texts are set either
        // way because holders are reused and old text must be overwritten.
        if (item != null) {
            title = item.title;
            if (item.pubDate != null) {
                Date pubDate = DateParser.parse(item.pubDate);
                // A parseable date is shown with an abbreviated month in the device's locale; an
                // unparseable one falls back to the raw feed text.
                date = pubDate != null
                        ? DateUtils.formatDateTime(context, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                        : item.pubDate;
            }
            if (audioCache != null) {
                // The label is resolved through the adapter's context, so it follows the app's
                // language.
                state = audioCache.getStatus(item.uri).getLabel(context);
            }
        }
        holder.titleView.setText(title);
        holder.dateView.setText(date);
        holder.stateView.setText(state);
        // The current track is marked (prev/next in the list move it)
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView dateView;
        final TextView stateView;

        EpisodeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.episode_title);
            dateView = view.findViewById(R.id.episode_date);
            stateView = view.findViewById(R.id.episode_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while a layout update is pending, and
            // that value is passed on as is.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Asks the owner to fill the menu, using the same current position a click would
            // report.
            menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
