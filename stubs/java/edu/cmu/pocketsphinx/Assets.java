// Stand-in for the PocketSphinx asset helper: copies the asset files that the app sees (such as
// the menu grammar) to the folder where recognizer files are kept (files/sync in private storage).
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        AssetManager assets = context.getAssets();
        for (String name : assets.list("")) {
            InputStream in;
            try {
                in = assets.open(name);
            } catch (IOException folder) {
                continue;
            }
            File copy = new File(dir, name);
            copy.getParentFile().mkdirs();
            try (InputStream from = in; OutputStream to = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                }
            }
        }
        return dir;
    }
}
