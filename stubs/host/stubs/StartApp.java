/*
 * The host's part of the start command (README): Robolectric stands in for the Android device. It
 * starts the tracking-server stand-in with the sample data, points the app's "url" setting at it,
 * launches LoginUser as the launcher would, follows it to the screens it opens and writes a picture
 * of that screen to target/screen.png.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.galnomex.guara.LoginUser;
import br.com.galnomex.guara.MainApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApplication.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TrackingServer server = TrackingServer.start(new File("stubs/server/sample-data.json"));
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putString("url", server.url()).commit();

        Activity screen = Robolectric.buildActivity(LoginUser.class).setup().get();
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }

        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + screen.getClass().getSimpleName() + " against " + server.url() + ": " + out.getAbsolutePath());
        server.shutdown();
    }
}
