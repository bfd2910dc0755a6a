// Stand-in for the PocketSphinx recognition listener.
package edu.cmu.pocketsphinx;

/**
 * Callbacks for recognition events.
 */
public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
