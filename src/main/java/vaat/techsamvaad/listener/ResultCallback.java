package vaat.techsamvaad.listener;

import java.util.ArrayList;

/**
 * Receives the results gathered so far, with count 0 for the first response.
 */
public interface ResultCallback {

    void onResult(ArrayList<String> results, int count);
}
