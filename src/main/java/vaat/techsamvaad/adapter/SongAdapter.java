/*
 * Shows songs as title and artist rows and highlights one selected row. setSelectedPosition stores
 * the index and redraws every row. getView then paints the matching row with the selection colour
 * and every other row transparent. Item ids come from each song's own id.
 */
package vaat.techsamvaad.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.model.Song;

/**
 * Song rows with title and artist; the selected row is highlighted.
 */
public class SongAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Song> songs;
    /**
     * -1 matches no position, so no row is highlighted until one is selected.
     */
    private int selectedPosition = -1;

    public SongAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // A full refresh is needed because two rows change: the old highlight must be cleared and
        // the new one painted.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the song's id rather than its index, so the id belongs to the song and not to its
        // place in the list.
        return songs.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_song, parent, false);
        Song song = songs.get(position);
        ((TextView) row.findViewById(R.id.song_title)).setText(song.getTitle());
        ((TextView) row.findViewById(R.id.song_artist)).setText(song.getArtist());
        // The background is set both ways because rows are recycled. Otherwise a reused row would
        // keep a highlight from another position.
        row.setBackgroundColor(position == selectedPosition
                ? context.getResources().getColor(R.color.selected_row) : Color.TRANSPARENT);
        return row;
    }
}
