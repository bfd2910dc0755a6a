/*
 * Lets the user pick a profile picture from the device's images and shows it on screen. Tapping
 * the select button opens an image picker chooser when read access to external storage is already
 * granted, and otherwise asks for that permission first; the permission result then opens the same
 * chooser. The picked image's URI string is stored in the static AppUtils.photoPath and drawn into
 * profileImage with Glide. onStart reloads it from that field, so the picture reappears each time
 * the screen becomes visible. The done button leaves through onBackPressed.
 */
package vaat.techsamvaad.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import vaat.techsamvaad.R;
import vaat.techsamvaad.util.AppUtils;

/**
 * Screen for picking a profile picture. The chosen URI is kept in the static
 * AppUtils.photoPath, so it outlives this activity and is shown again on the next start.
 */
public class ProfileImageSelect extends AppCompatActivity {

    private ImageView profileImage;
    private ImageView selectPhotoButton;
    private ImageView donePhotoButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, leaves photoPath and the
        // shown image as they were. The request code is not compared, so every OK result delivered
        // to this activity is treated as a picked image.
        if (resultCode == RESULT_OK) {
            AppUtils.photoPath = data.getDataString();
            Glide.with(ProfileImageSelect.this).load(data.getData()).into(profileImage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image_select);

        profileImage = (ImageView) findViewById(R.id.profile_image);
        selectPhotoButton = (ImageView) findViewById(R.id.select_photo);
        donePhotoButton = (ImageView) findViewById(R.id.done_photo);

        selectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With the permission held, the chooser opens at once. Otherwise the request below
                // runs, and onRequestPermissionsResult opens the chooser after the dialog closes.
                if (ContextCompat.checkSelfPermission(ProfileImageSelect.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i,
                            "\u0a86\u0aae\u0abe\u0a82\u0aa5\u0ac0 \u0aaa\u0ab8\u0a82\u0aa6 \u0a95\u0ab0\u0acb"),
                            AppUtils.REQUEST_PICK_IMAGE);

                } else {
                    // The request code 105 sent here must match the case in
                    // onRequestPermissionsResult, because that case is what opens the chooser
                    // after the dialog.
                    ActivityCompat.requestPermissions(ProfileImageSelect.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            105);
                }
            }
        });

        donePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileImageSelect.this.onBackPressed();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code sent from the select button leads to the chooser. Any other request code
        // falls through the switch and does nothing.
        switch (requestCode) {
            case 105:
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i,
                        "\u0a86\u0aae\u0abe\u0a82\u0aa5\u0ac0 \u0aaa\u0ab8\u0a82\u0aa6 \u0a95\u0ab0\u0acb"),
                        AppUtils.REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null or empty photoPath means no picture has been chosen yet, so the view keeps
        // whatever the layout sets.
        if (!TextUtils.isEmpty(AppUtils.photoPath)) {
            Glide.with(ProfileImageSelect.this).load(Uri.parse(AppUtils.photoPath))
                    .into(profileImage);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
