/*
 * Lists place strings of the form "name$$address$$lat$$lng" in a ListView row layout. Each row
 * splits its string and shows only the first two fields. Item ids are simply the positions.
 */
package vaat.techsamvaad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import vaat.techsamvaad.R;

/**
 * Rows of places, each "name$$address$$lat$$lng", showing the name and the address. The map is
 * the screen's own; a tap on a row is handled there.
 */
public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> places;

    public SearchResultAdapter(Context context, ArrayList<String> places, GoogleMap googleMap) {
        this.context = context;
        this.places = places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An existing row view is reused and only its two texts are overwritten.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);
        // The dollar signs are escaped because split takes a regex. "Cafe$$Main St$$23.0$$72.5"
        // gives fields[0] "Cafe" and fields[1] "Main St". Every entry needs at least one "$$" so
        // that fields[1] exists.
        String[] fields = places.get(position).split("\\$\\$");
        ((TextView) row.findViewById(R.id.place_name)).setText(fields[0]);
        ((TextView) row.findViewById(R.id.place_address)).setText(fields[1]);
        return row;
    }
}
