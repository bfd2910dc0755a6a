package vaat.techsamvaad.callback;

import com.android.volley.VolleyError;

/**
 * Progress of one ApiClient request: onStart when it is built, then onResponse or onError.
 */
public interface ResponseCallback {

    void onStart();

    void onResponse(String response);

    void onError(VolleyError error);
}
