/*
 * Listens for connectivity broadcasts while registered and keeps the static isConnected flag in
 * step with whether an active network exists. On each broadcast it closes any offline dialog it
 * showed before. When no network is active, it shows a new dialog and speaks a Gujarati notice
 * through VaatActivity's text-to-speech. register and unregister must be called in pairs on the
 * same context.
 */
package vaat.techsamvaad.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.VaatActivity;

/**
 * Class is used to Identify the network offline and online.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private Dialog offlineDialog;
    /**
     * It is static, so other classes read it without a receiver reference; it stays false until
     * the first broadcast arrives.
     */
    public static boolean isConnected = false;

    public void register(Context context){
        context.registerReceiver(this,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(Context context){
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent){

        NetworkInfo activeNetInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        try {
            // Any broadcast first closes the offline dialog shown before.
            if(offlineDialog != null && offlineDialog.isShowing())
                offlineDialog.dismiss();
            // Any non-null active network counts as online.
            if (activeNetInfo != null) {
                isConnected = true;
            } else {
                isConnected = false;

                offlineDialog = new Dialog(context);
                offlineDialog.setCancelable(true);
                offlineDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                offlineDialog.setContentView(R.layout.alert_dialog);

                TextView done = (TextView) offlineDialog.findViewById(R.id.alert_thik_6);
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (offlineDialog.isShowing())
                            offlineDialog.dismiss();

                    }
                });

                // Failures while building or showing the dialog, or while speaking, are caught
                // below and dropped.
                offlineDialog.show();
                VaatActivity.textToSpeech.speak("ઇન્ટરનેટ ઉપલબ્ધ નથી", null);
            }
        }catch (Exception e){
        }
    }
}
