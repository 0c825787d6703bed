/*
 * Boots the whole app once under Robolectric against a local StubServer, follows the launch
 * activity to the screen it starts next, and saves that screen as a PNG. The server is started
 * first and its port is put into system properties before any activity is built, so the app's
 * requests and its outside picture loads go to it. The GPS fix is set before launch so the first
 * screen already has a location. main() runs the class through JUnit to get Robolectric's runner
 * and turns the result into the exit code.
 */
package com.zalmenix.swipeme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric (its host here) against the stand-in backend.
 * Not a test: `mvn test` does not pick it up; the README's start command runs its main().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // Exit status 0 on success and 1 on any failure, so a shell can tell the two apart.
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which getPort reads back.
        StubServer server = StubServer.start(0, new File("target/uploads"));
        System.setProperty("swipeme.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("http.proxyHost", "127.0.0.1"); // the outside picture host: the stand-in server
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so the location comes from an
        // active GPS provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.0444);
        fix.setLongitude(31.2357);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        // The intent of the manifest's launcher activity, as a home screen would start it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = run(launch);
        // Three seconds of looper time let the first screen run delayed work, such as starting the
        // next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(shown).getNextStartedActivity();
        // Only one hop is followed; if the first screen started nothing, that screen is the one
        // captured.
        if (next != null) {
            shown = run(next);
        }
        System.out.println("Showing: " + shown.getClass().getName());

        View root = shown.getWindow().getDecorView();
        // Math.max with 1 keeps createBitmap from throwing when the window reports zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity run(Intent intent) throws ClassNotFoundException {
        // The class is looked up by the name in the intent's component; the unchecked cast holds
        // only if that component is an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // One second of idle time lets the new activity's posted work run before it is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }
}
