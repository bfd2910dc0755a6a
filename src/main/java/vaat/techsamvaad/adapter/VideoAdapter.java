package vaat.techsamvaad.adapter;

import android.content.Context;

import java.util.ArrayList;

import vaat.techsamvaad.activity.SlideshowVideoActivity;
import vaat.techsamvaad.model.VoiceReply;

/**
 * The video grid: like ImageAdapter, but a tap opens SlideshowVideoActivity.
 */
public class VideoAdapter extends ImageAdapter {

    public VideoAdapter(Context context, ArrayList<VoiceReply> items) {
        super(context, items, SlideshowVideoActivity.class);
    }
}
