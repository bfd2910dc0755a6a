package vaat.techsamvaad.callback;

import com.android.volley.VolleyError;

/**
 * Steps of ApiClient's translation chain: step 0 and 2 get translated text, step 1 the raw body.
 */
public interface SuggestionCallback {

    void onResult(String response, int step);

    void onError(VolleyError error);
}
