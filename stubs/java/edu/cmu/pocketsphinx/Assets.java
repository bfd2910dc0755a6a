// Stand-in for the PocketSphinx asset helper: provides the folder where recognizer files would be
// kept (files/sync in the app's private storage); it copies nothing.
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final Context context;

    public Assets(Context context) throws IOException {
        this.context = context;
    }

    public File syncAssets() throws IOException {
        File dir = new File(context.getFilesDir(), "sync");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }
}
