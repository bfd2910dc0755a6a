/*
 * Builds and posts the music player's expanded notification. showNowPlaying creates the channel on
 * Android O and later, points a tap at MusicScreen and fills the custom big layout with the song
 * title. It then lets setPlaybackButtons wire the layout's buttons to MusicService and pick the
 * play or pause icon, and posts the result under a fixed id. Because that id never changes, each
 * call replaces the notification from the previous call instead of adding another, so callers call
 * it again with the new song and state whenever playback changes.
 */
package vaat.techsamvaad.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.MusicScreen;
import vaat.techsamvaad.service.MusicService;

/**
 * Class handle the  Music notification.
 */

public class MusicNotification {

    /**
     * isPlaying only decides the middle button: true shows the pause icon and false shows the play
     * icon.
     */
    @SuppressLint("RestrictedApi")
    public static void showNowPlaying(Context context,String songName, boolean isPlaying) {
        PendingIntent contentIntent;
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.big_notification);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and later a notification posted to a channel id that was never created is not
        // shown, so the channel is created before notify; the id string here must match the one
        // given to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "My Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("techsamvaad_id_01", name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(mChannel);
        }

        // On notification click
        Intent musicService = new Intent(context, MusicScreen.class);
        // NEW_TASK is needed because the context may not be an activity, and CLEAR_TASK makes the
        // tap open MusicScreen as the only screen of a fresh task.
        musicService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent = PendingIntent.getActivity(context, 0, musicService, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "techsamvaad_id_01");
        // The chain ends by writing songName into the big layout it has just set.
        mBuilder.setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_play_music).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(false).setContentIntent(contentIntent)
                .setCustomBigContentView(expandedView)
                .getBigContentView().setTextViewText(R.id.txtSongName, songName);
        // Runs before build() so that the button actions and icon set on expandedView are part of
        // the posted notification.
        setPlaybackButtons(expandedView,context, isPlaying);

        notificationManager.notify(9, mBuilder.build());

    }

    /* Shows the pause button while playing, otherwise the play button */
    private static void setPlaybackButtons(RemoteViews views,Context context, boolean isPlaying) {
        Intent intent2 = new Intent(context, MusicService.class);
        intent2.setAction("com.techsamvaad.musicplayer.previous");
        PendingIntent pending2 = PendingIntent.getService(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnPrevious, pending2);

        intent2.setAction("com.techsamvaad.musicplayer.next");
        PendingIntent pending3 = PendingIntent.getService(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btnNext, pending3);

        int imageResource;
        PendingIntent pending;
        if (isPlaying) {
            String action = "com.techsamvaad.musicplayer.pause";
            intent2.setAction(action);
            pending = PendingIntent.getService(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            imageResource = R.drawable.ic_pause_music;
        } else {
            String action = "com.techsamvaad.musicplayer.play";
            intent2.setAction(action);
            pending = PendingIntent.getService(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            imageResource = R.drawable.ic_play_music;
        }

        views.setImageViewResource(R.id.btnPause, imageResource);
        views.setOnClickPendingIntent(R.id.btnPause, pending);
    }
}
