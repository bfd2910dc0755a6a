/*
 * Looks up nearby places for each comma-separated name in the strResult_text extra, around the
 * position given by the my_latitude and my_longitude extras, then lists them and shows them on a
 * map. onCreate reads the extras, requests the map asynchronously and calls fetchResults, which
 * queues one Volley GET per name; the parser turns each response into strings appended to results.
 * When the callback sees the final count, it removes duplicates and attaches a
 * SearchResultAdapter. onMapReady marks the user's position, and tapping a row drops a marker at
 * that place. Each result string is split on $$, with the name in field 0, latitude in field 2 and
 * longitude in field 3.
 */
package vaat.techsamvaad.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vaat.techsamvaad.R;
import vaat.techsamvaad.adapter.SearchResultAdapter;
import vaat.techsamvaad.listener.ResultCallback;
import vaat.techsamvaad.util.AppUtils;
import vaat.techsamvaad.parser.ResponseParser;

public class ListOfSearch extends FragmentActivity implements OnMapReadyCallback {

    private ListView resultList = null;
    private String tag = "ListOfSearch";
    /**
     * Filled from the intent extras in onCreate and used both for the search URLs and for the
     * starting marker.
     */
    private double myLongitude, myLatitude;
    private String resultText = "";
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment = null;
    private Location location = null;
    private ArrayList<String> results = new ArrayList<>();
    /**
     * True between onStart and onStop; being static, it can be read without an instance.
     */
    public static boolean isForeground;
    private RequestQueue requestQueue;
    public SearchResultAdapter adapter;
    /**
     * Shared by all the requests of one fetchResults call; each response or error increments it
     * once, so it counts the replies received so far.
     */
    private int responseCount = 0;
    private ResponseParser resultParser;
    private List<List<HashMap<String, String>>> resultMHashMaps = new ArrayList<>();

    /**
     * The $$ separator must be escaped as a regex. For a string such as name$$x$$12.5$$77.1, field
     * 3 gives the longitude 77.1, and parseLatitude's field 2 gives 12.5.
     */
    private double parseLongitude(String data) {
        String[] fields = data.split("\\$\\$");
        return Double.parseDouble(fields[3]);
    }

    /**
     * Sends one request per name, and all responses accumulate in results. The callback sees
     * counts 0, 1, 2 and so on in arrival order. An error response adds nothing but still calls
     * back and advances the count, so the other names' places are listed.
     */
    private void fetchResults(final String[] names, final ResultCallback callback) {
        for (String name : names) {
            String url = AppUtils.buildSearchUrl(name, myLongitude, myLatitude);
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // results is appended to, not replaced, so later callbacks see everything
                    // received so far.
                    results.addAll(resultParser.parsePlaces(response));
                    callback.onResult(results, responseCount);
                    responseCount++;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error.Response", error.toString());
                    callback.onResult(results, responseCount);
                    responseCount++;
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            // Queued requests can complete in any order, so the reply count, not which name
            // replied, decides when all replies are in.
            requestQueue.add(request);
        }
    }

    private double parseLatitude(String data) {
        String[] fields = data.split("\\$\\$");
        return Double.parseDouble(fields[2]);
    }

    private String parseName(String data) {
        String[] fields = data.split("\\$\\$");
        return fields[0];
    }

    private void enableMyLocation() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any nonzero status shows Play Services' error dialog and closes this screen.
        if (status != 0) { // Google Play Services are not available

            int requestCode = -1;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
            finish();

        } else { // Google Play Services are available
            if (googleMap != null) {
                // Either a fine or a coarse location grant is enough to turn on the my-location
                // layer.
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().a(true);
                    googleMap.getUiSettings().b(true);
                }
            }
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map first, so that enableMyLocation and later row taps can use it.
        this.googleMap = googleMap;
        try {
            LatLng latLng = new LatLng(myLatitude, myLongitude);
            this.googleMap.addMarker(new MarkerOptions().position(latLng).title("તમે અહિંયા છો"));
            // Centres on the user's position at zoom 16.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            enableMyLocation();
        } catch (Exception e) {
            Log.d(tag, "onMapReady\t" + e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_of_search);

        requestQueue = Volley.newRequestQueue(this);

        resultList = (ListView) findViewById(R.id.list_item_of_search);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fgmt_Google_Map_list);
        resultParser = new ResponseParser();

        // googleMap is set only in onMapReady, so at this point only the Play Services check takes
        // effect; onMapReady calls this again for the location layer.
        enableMyLocation();

        myLongitude = getIntent().getExtras().getDouble("my_longitude");
        myLatitude = getIntent().getExtras().getDouble("my_latitude");
        resultText = getIntent().getExtras().getString("strResult_text");

        mapFragment.getMapAsync(this);

        // Clears results before the new search starts.
        if (results.size() > 0) results.clear();

        // A text with no comma gives one name. For example, a,b gives two requests, so the
        // callback builds the list at count 1.
        final String[] names = resultText.split(",");

        fetchResults(names, new ResultCallback() {
            @Override
            public void onResult(ArrayList<String> strings, int count) {
                // Only the call whose count equals names.length - 1, the last reply, builds the
                // list; earlier calls do nothing.
                if (count == names.length - 1) {
                    // Passing the results through a HashSet drops places found by more than one
                    // name, and their arrival order is lost.
                    Set<String> hs = new HashSet<>();
                    hs.addAll(results);
                    results.clear();
                    results.addAll(hs);
                    // With no places at all, no adapter is attached and the list stays empty.
                    if (results.size() > 0) {
                        // The adapter receives the map as it is now, which is still null if
                        // onMapReady has not run yet.
                        adapter = new SearchResultAdapter(ListOfSearch.this, results, googleMap);
                        resultList.setAdapter(adapter);
                    }

                }
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position indexes results directly, so the rows shown must follow the order of
                // results.
                double longitude = parseLongitude(results.get(position));
                double latitude = parseLatitude(results.get(position));
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(latitude, longitude));
                markerOptions.title(parseName(results.get(position)));
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0f));

                googleMap.addMarker(markerOptions);

                // Centres on the tapped place, then animates to zoom 19, closer than the zoom 16
                // used for the user's position.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));

                googleMap.animateCamera(CameraUpdateFactory.zoomTo(19.0f));
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        isForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isForeground = false;
    }
}
