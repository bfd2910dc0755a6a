/*
 * Builds Volley string requests for the URL, HTTP method and tag set through the setters; the
 * caller queues the returned request itself. fetchResult posts a form-encoded query and user id,
 * and buildResponseRequest sends a bare request; both call onStart and then pass the body or error
 * to a ResponseCallback. translate stores a SuggestionCallback and builds a request whose response
 * handling depends on the step counter. That counter persists across requests on the same
 * instance, so successive translation responses walk through a three-step sequence. Every request
 * disables caching and carries the tag so the group can be cancelled together.
 */
package vaat.techsamvaad.request;

import android.util.Log;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import vaat.techsamvaad.callback.ResponseCallback;
import vaat.techsamvaad.callback.SuggestionCallback;

public class ApiClient {
    private int httpMethod;
    /**
     * Moves from 0 to 1 to 2 after each handled response and returns to 0 only when a step-2
     * response is handled.
     */
    private int step = 0; // For Translation Step
    private String url = "";
    private String tag;
    /**
     * Holds the latest body received by fetchResult or buildResponseRequest; each response
     * overwrites it.
     */
    private String response = "";
    private SuggestionCallback callback;

    /**
     * Reads the callback field that translate sets, so building this directly before any translate
     * call leaves that field null.
     */
    public StringRequest buildTranslationRequest() {
        StringRequest request = new StringRequest(httpMethod, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A response that does not parse as expected falls into the empty catch, so the
                // callback is not called and step does not advance.
                try {
                    Log.d("jdoe", response);

                    // Steps 0 and 2 pass on the first string of the first inner array, e.g. a body
                    // [[["hello","x"]]] yields "hello"; step 1 passes the raw body through.
                    if (step == 0) {
                        callback.onResult(new JSONArray(response).getJSONArray(0).getJSONArray(0).getString(0), step);
                    } else if (step == 1) {
                        callback.onResult(response, step);
                    } else {
                        // Step 2 resets to 0 and returns early so the increment below is skipped;
                        // any step above 2 returns without notifying.
                        if (step == 2) {
                            callback.onResult(new JSONArray(response).getJSONArray(0).getJSONArray(0).getString(0), step);
                            step = 0;
                        }
                        return;
                    }

                    // Reached only after steps 0 and 1, turning them into 1 and 2.
                    step++;
                } catch (Exception ex) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Called for every error type, after the optional body decoding above.
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.64 Safari/537.11");
                headers.put("Accept-Charset", "ISO-8859-1,utf-8;");
                headers.put("Accept-Language", "en-US,en;");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };


        request.setShouldCache(false);
        // Initial timeout of 5000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);  // Cancel request by tag
        return request;
    }

    /**
     * onStart fires before the request is even built, whether or not it is ever sent. getParams() below
     * returns action=getResult, request=query and id=userId.
     */
    public StringRequest fetchResult(final String query, final String userId, final ResponseCallback callback) {
        callback.onStart();

        StringRequest request = new StringRequest(httpMethod, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("jdoe", response);
                ApiClient.this.response = response;
                callback.onResponse(ApiClient.this.response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("action", "getResult");
                params.put("request", query);
                params.put("id", userId);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };


        request.setShouldCache(false);
        // Initial timeout of 7500 ms, longer than the 5000 ms used for translation requests.
        request.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);  // Cancel request by tag

        return request;
    }

    /**
     * Replaces any earlier SuggestionCallback; because the translation listener reads the field
     * only when a response arrives, an earlier request still in flight reports to this new
     * callback.
     */
    public StringRequest translate(SuggestionCallback callback) {
        this.callback = callback;
        return buildTranslationRequest();
    }


    /**
     * Unlike fetchResult, this request overrides neither getHeaders() nor getParams().
     */
    public StringRequest buildResponseRequest(final ResponseCallback callback) {
        callback.onStart();

        StringRequest request = new StringRequest(httpMethod, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ApiClient.this.response = response;
                callback.onResponse(ApiClient.this.response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        });

        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(tag);  // Cancel request by tag

        return request;
    }

    /**
     * Expects a Volley Request.Method constant; if never set it stays 0, which Volley treats as
     * GET.
     */
    public void setHttpMethod(int httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Read each time a request is built, so later changes do not affect requests already built.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
