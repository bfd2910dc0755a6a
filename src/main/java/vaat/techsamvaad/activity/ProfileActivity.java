/*
 * Collects a name typed on a custom Gujarati keyboard, a birth date from a date picker, a
 * 10-character mobile number and an optional photo. Submit sends them with the device ANDROID_ID
 * as a GET request through ApiClient and Volley. A success response stores the returned id, name,
 * birth date and mobile plus the photo path in shared preferences, then opens VaatActivity; other
 * outcomes show a toast or an error dialog. onCreate prefills the fields from those preferences.
 * The static AppUtils.photoPath links image picking, the stored photo and the reload in onStart,
 * and it takes precedence over the stored value.
 */
package vaat.techsamvaad.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vaat.techsamvaad.R;
import vaat.techsamvaad.callback.ResponseCallback;
import vaat.techsamvaad.request.ApiClient;
import vaat.techsamvaad.util.AppUtils;
import vaat.techsamvaad.view.CustomKeyboard;

public class ProfileActivity extends AppCompatActivity {
    private EditText nameField;
    EditText dateField;
    EditText mobileField;
    private CircleImageView profileImage;
    private ImageView selectPhotoButton;
    Button submitButton;
    private CustomKeyboard keyboardView;
    private ProgressBar progressBar;

    /**
     * The message can be null when onError gets a different error type; the dialog then shows only
     * its title and button.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("કનેક્શન ઉપલબ્ધ નથી!");
        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton("સારુ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(submitButton)) {
                submitProfile();

            }
            // Both the custom keyboard and the system keyboard are hidden before the date picker
            // opens, so neither covers the dialog.
            if (v.equals(dateField)) {
                if (keyboardView.isKeyboardVisible())
                    keyboardView.hideKeyboard();
                mobileField.setText(AppUtils.formatText(mobileField.getText().toString()));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                showDatePicker();
            }
            if (v.equals(profileImage)) {
                Intent intent = new Intent(ProfileActivity.this, ProfileImageSelect.class);
                startActivity(intent);
            }
            // With storage read permission, this opens a chooser for an image pick. Without it,
            // permission is requested with code 105, which onRequestPermissionsResult handles.
            if (v.equals(selectPhotoButton)) {
                if (ContextCompat.checkSelfPermission(ProfileActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "આમાંથી પસંદ કરો"), AppUtils.REQUEST_PICK_IMAGE);
                } else {
                    ActivityCompat.requestPermissions(ProfileActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            105);
                }

            }
        }
    };
    /**
     * Checks run in order, first the name, then a mobile of exactly 10 characters, then the date.
     * The first failure sets an error on that field and stops, so only one error shows at a time.
     * For example, name "A" with mobile "98765" flags only the mobile field and sends no request.
     */
    public void submitProfile() {
        if (!TextUtils.isEmpty(nameField.getText().toString())) {
            if (!TextUtils.isEmpty(mobileField.getText().toString()) && mobileField.getText().length() == 10) {
                if (!TextUtils.isEmpty(dateField.getText().toString())) {
                    ApiClient apiClient = new ApiClient();
                    apiClient.setHttpMethod(Request.Method.GET);
                    // The URL is built from the three field texts plus the device ANDROID_ID.
                    apiClient.setUrl(AppUtils.buildProfileUrl(nameField.getText().toString(), dateField.getText().toString(), mobileField.getText().toString(),
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                    // A new request queue is created for each submit.
                    Volley.newRequestQueue(this).add(apiClient.buildResponseRequest(new ResponseCallback() {
                        @Override
                        public void onStart() {
                            if (progressBar.getVisibility() != View.VISIBLE) {
                                progressBar.setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public void onError(VolleyError error) {
                            if (progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                            String errorMsg = null;
                            // Only network, no-connection and server errors get the connection
                            // text; any other error passes null to the dialog.
                            if (error instanceof NetworkError || error instanceof NoConnectionError || error instanceof ServerError) {
                                errorMsg = "ઇન્ટરનેટ કનેક્શન ઉપલબ્ધ નથી. કૃપા કરીને તમારું ઇન્ટરનેટ કનેક્શન તપાસો!";
                            }
                            showErrorDialog(errorMsg);

                        }

                        @Override
                        public void onResponse(String stringResponse) {
                            if (progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                            try {
                                JSONObject jsonObj = new JSONObject(stringResponse);
                                int success = jsonObj.getInt("success");
                                // On success the first element of "result" is stored. The server's
                                // "mobile" value is saved under "number", and the photo saved is
                                // the local AppUtils.photoPath rather than a server value.
                                // finish() removes this screen so back does not return to it.
                                if (success == 1) {
                                    JSONArray results = jsonObj.getJSONArray("result");
                                    JSONObject jsonResult = results.getJSONObject(0);
                                    SharedPreferences sharedPreferences = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("id", jsonResult.getString("id"));
                                    editor.putString("name", jsonResult.getString("name"));
                                    editor.putString("dob", jsonResult.getString("dob"));
                                    editor.putString("number", jsonResult.getString("mobile"));
                                    editor.putString("photo", AppUtils.photoPath);
                                    editor.apply();
                                    Intent intent = new Intent(ProfileActivity.this, VaatActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                    finish();
                                } else {
                                    // Any other success value shows the server's "msg" as a toast.
                                    // A JSON parse failure is only logged, and the progress bar
                                    // has already been hidden.
                                    Toast.makeText(ProfileActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }));
                } else {
                    dateField.setError(getResources().getString(R.string.date_error));
                    dateField.setFocusable(true);
                }
            } else {
                mobileField.setError(getResources().getString(R.string.mobile_error));
                mobileField.setFocusable(true);
            }
        } else {
            nameField.setError(getResources().getString(R.string.name_error));
            nameField.setFocusable(true);
        }
    }


    /**
     * The Enter key or the Done action reformats the mobile text and hides the soft keyboard, then
     * returns true to consume the event. Other actions return false and get default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (i == EditorInfo.IME_ACTION_DONE)) {
                mobileField.setText(AppUtils.formatText(mobileField.getText().toString()));
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                return true;
            } else
                return false;
        }
    };
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so 5 March 2000 arrives as (2000, 2, 5) and becomes
            // "5-3-2000" before formatText.
            String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
            dateField.setText(AppUtils.formatText(date));
        }
    };

    /**
     * The picker opens on today's date, but its maximum is today minus 15 years, so any later date
     * can't be picked.
     */
    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -15);
        dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
        dialog.show();
    }


    /**
     * For the name field, this stops the parent from intercepting the gesture until ACTION_UP, so
     * the field keeps the touch. It returns false, so the field still handles the event normally.
     * ACTION_MASK strips the pointer-index bits from the action.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override

        public boolean onTouch(View v, MotionEvent event) {

            if (v.getId() == R.id.user_name) {

                v.getParent().requestDisallowInterceptTouchEvent(true);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:

                        v.getParent().requestDisallowInterceptTouchEvent(false);

                        break;

                }

            }

            return false;

        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image's data string goes into the static photoPath, which the next successful
        // submit saves; the image is shown right away.
        if (requestCode == AppUtils.REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            AppUtils.photoPath = data.getDataString();
            Glide.with(this)
                    .load(imageUri)
                    .into(profileImage);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open custom keyboard; leaving the screen takes
        // another press.
        if (keyboardView.isKeyboardVisible())
            keyboardView.hideKeyboard();
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        submitButton = (Button) findViewById(R.id.btn_sumit);
        mobileField = (EditText) findViewById(R.id.mobile_no);
        mobileField.setOnEditorActionListener(editorActionListener);
        // Initializes the ads SDK with the app id, then loads a banner into the layout's AdView.
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        nameField = (EditText) findViewById(R.id.user_name);
        dateField = (EditText) findViewById(R.id.date);
        profileImage = (CircleImageView) findViewById(R.id.profile_image);
        selectPhotoButton = (ImageView) findViewById(R.id.select_photo);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The custom keyboard uses the kbd_guj1 layout and is bound only to the name field.
        keyboardView = new CustomKeyboard(this, R.id.keyboardView, R.xml.kbd_guj1);
        keyboardView.bindEditText(R.id.user_name);
        nameField.setOnTouchListener(touchListener);
        submitButton.setOnClickListener(clickListener);
        dateField.setOnClickListener(clickListener);
        profileImage.setOnClickListener(clickListener);
        selectPhotoButton.setOnClickListener(clickListener);
        SharedPreferences sharedPreferences = getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("name", "");
        String birthDate = sharedPreferences.getString("dob", "");
        String mobile = sharedPreferences.getString("number", "");
        sharedPreferences.getString("id", "");
        String photo = sharedPreferences.getString("photo", "");
        nameField.setText(name);
        dateField.setText(AppUtils.formatText(birthDate));
        mobileField.setText(mobile);
        // A photoPath already in memory wins. Otherwise the stored photo is shown and copied into
        // photoPath so a later submit saves it again.
        if (!TextUtils.isEmpty(AppUtils.photoPath)) {
            Glide.with(this)
                    .load(Uri.parse(AppUtils.photoPath))
                    .into(profileImage);

        } else if (!TextUtils.isEmpty(photo)) {
            Glide.with(this)
                    .load(Uri.parse(photo))
                    .into(profileImage);
            AppUtils.photoPath = photo;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // For request 105 the image chooser opens as soon as the result arrives; other request
            // codes do nothing.
            case 105: {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "આમાંથી પસંદ કરો"), AppUtils.REQUEST_PICK_IMAGE);
            }
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ProfileActivity", "pro resume");

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ProfileActivity", "pro start");
        // Reloads the photo from photoPath, so a path set while the activity was stopped appears
        // on return.
        if (!TextUtils.isEmpty(AppUtils.photoPath)) {
            Glide.with(this)
                    .load(Uri.parse(AppUtils.photoPath))
                    .into(profileImage);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ProfileActivity", "pro stop");

    }

}
