package com.zalsanor.levrosh;

import static com.zalsanor.levrosh.TestSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalsanor.levrosh.activities.SignInActivity;
import com.zalsanor.levrosh.core.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.BackendServer;

/**
 * The app's start (README): App and its launcher, SignInActivity, under Robolectric against the
 * backend stand-in, with the phone's location and battery given; saves the screen to
 * target/signin.png. Not one of the tests: `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer server = TestSupport.startBackend();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Waits until the app has taken the backend URL, written to the preferences by
        // startBackend, into G.g_ServerUrl.
        until(() -> server.apiUrl().equals(G.g_ServerUrl));
        // Two seconds of looper clock let the screen finish starting before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View screen = activity.getWindow().getDecorView();
        // The decor view is laid out after setup, so the bitmap takes the screen's size. NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/signin.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SignInActivity started against " + server.apiUrl() + "; its screen is in target/signin.png");
        server.stop();
    }
}
