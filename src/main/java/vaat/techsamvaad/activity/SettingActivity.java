/*
 * Settings screen with a banner ad and one switch that turns text-to-speech on or off. The switch
 * value is stored as the boolean "isTTS" in the app's private shared preferences. The switch
 * starts from the stored value, or true when none is saved, and each flip writes the new value
 * back at once.
 */
package vaat.techsamvaad.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import vaat.techsamvaad.R;
import vaat.techsamvaad.util.AppUtils;

public class SettingActivity extends AppCompatActivity {

    private Switch ttsSwitch;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after super so the slide pair replaces the default exit transition for
        // this finish.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        SharedPreferences prefs =
                getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // The default of true means text-to-speech counts as on until the user first turns the
        // switch off.
        boolean isTTSOn = prefs.getBoolean("isTTS", true);

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        ttsSwitch = (Switch) findViewById(R.id.is_tts_on_off);
        ttsSwitch.setChecked(isTTSOn);
        ttsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored value always equals isChecked. The single editor created in onCreate
                // is reused for every change, and apply saves it without blocking the UI thread.
                if (isChecked) {
                    editor.putBoolean("isTTS", true);
                } else {
                    editor.putBoolean("isTTS", false);
                }
                editor.apply();
            }
        });
    }
}
