/*
 * Shows a grid of media thumbnails. Each cell's image is loaded by Glide from the VoiceReply body,
 * which is used as a file path. A tap starts a slideshow activity with the tapped position as the
 * "position" extra. The public constructor picks the image slideshow, and subclasses pass their
 * own activity class through the protected constructor. The list is held by reference, not copied.
 */
package vaat.techsamvaad.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.SlideshowImageActivity;
import vaat.techsamvaad.model.VoiceReply;

/**
 * Grid cells of media files, each shown from its path (the VoiceReply body). A tap opens the
 * slideshow at that position.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.CellHolder> {

    private Context context;
    private ArrayList<VoiceReply> items;
    /**
     * The activity class started on a tap; it is fixed at construction.
     */
    private Class<?> slideshow;

    public ImageAdapter(Context context, ArrayList<VoiceReply> items) {
        this(context, items, SlideshowImageActivity.class);
    }

    /**
     * Lets a subclass keep this binding and click code but open a different slideshow screen.
     */
    protected ImageAdapter(Context context, ArrayList<VoiceReply> items, Class<?> slideshow) {
        this.context = context;
        // The caller's list itself is kept, so its later changes appear only after the caller
        // notifies the adapter.
        this.items = items;
        this.slideshow = slideshow;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CellHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
    }

    @Override
    public void onBindViewHolder(final CellHolder holder, int position) {
        Glide.with(context).load(items.get(position).getBody()).into(holder.thumbnail);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, slideshow);
                // The position is read when the tap happens rather than captured at bind time, so
                // it stays right after rows shift. It is RecyclerView.NO_POSITION (-1) if the row
                // was removed but not yet laid out again.
                intent.putExtra("position", holder.getAdapterPosition());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        CellHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }
}
