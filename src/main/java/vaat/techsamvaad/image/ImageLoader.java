/*
 * Loads drawable resources as GIFs through Glide, with fit-center scaling and all disk caching.
 * Both methods return early for a zero id, then post the load to the main looper. They can
 * therefore be called from any thread, and the load runs later, in order with other posted work.
 * An IllegalArgumentException from Glide is swallowed, which leaves the view unchanged.
 */
package vaat.techsamvaad.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import vaat.techsamvaad.activity.VaatActivity;

public class ImageLoader {
    public static void loadImage(final Context context, final int drawableId) {
        if (0 == drawableId) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    // The target is VaatActivity.imagesView, read when the posted task runs rather
                    // than when loadImage is called.
                    Glide.with(context).asGif().load(drawableId).apply(RequestOptions.fitCenterTransform().diskCacheStrategy(DiskCacheStrategy.ALL)).into(VaatActivity.imagesView);
                } catch (IllegalArgumentException ignored){
                }
            }
        });
    }

    public static void loadImageInto(final Context context, final int drawableId, final ImageView imageView) {
        if (0 == drawableId) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                try {
                    Glide.with(context).asGif().load(drawableId).apply(RequestOptions.fitCenterTransform().diskCacheStrategy(DiskCacheStrategy.ALL)).into(imageView);
                } catch (IllegalArgumentException ignored){
                }
            }
        });
    }
}
