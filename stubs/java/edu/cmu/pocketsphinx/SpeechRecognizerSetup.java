// Stand-in for the PocketSphinx recognizer setup: keeps the chosen files and builds a recognizer.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

/**
 * Files are only kept; getRecognizer neither reads nor checks them, unlike PocketSphinx.
 */
public class SpeechRecognizerSetup {
    private File acousticModel;
    private File dictionary;
    private File rawLogDir;

    private SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        acousticModel = model;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        rawLogDir = dir;
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer();
    }
}
