package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import vaat.techsamvaad.activity.UserGuideActivity;
import vaat.techsamvaad.activity.VaatActivity;

/**
 * Starts the app as a tap on its icon does and saves the screen to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensTheGuideAndSavesItsPicture() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("vaat.techsamvaad");
        assertEquals(UserGuideActivity.class.getName(), launch.getComponent().getClassName());
        try (ActivityController<UserGuideActivity> controller =
                     Robolectric.buildActivity(UserGuideActivity.class, launch).setup()) {
            View root = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File picture = new File("target", "launcher.png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            assertEquals(true, picture.length() > 0);
        }
    }

    @Test
    public void chatScreenOpensWithItsChatAndMic() {
        try (ActivityController<VaatActivity> controller = Robolectric.buildActivity(VaatActivity.class).setup()) {
            RecyclerView chat = (RecyclerView) controller.get().findViewById(R.id.chat_list);
            assertSame(VaatActivity.chatAdapter, chat.getAdapter());
            assertSame(controller.get().findViewById(R.id.images), VaatActivity.imagesView);
            assertNotNull(VaatActivity.textToSpeech);
        }
    }
}
