/*
 * Brings the app up under Robolectric against a local currency service and reports what its first
 * settled screen shows. The launch intent is read from the package manager. Each activity is built
 * through setup, and the intent it started, if any, is followed until none is left. The main
 * looper is then drained so posted replies can update the views, before the text is collected and
 * the decor view is drawn. The server is stopped at the end.
 */
package daldelor.com.travelcalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import currencyservice.CurrencyServer;
import daldelor.com.travelcalculator.trip.TripHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, not a test (left out of the test run): starts the currency service
 * replacement on 127.0.0.1, points the app's setting at it, launches the MAIN/LAUNCHER activity,
 * follows the activities it starts as the system would, then prints the visible text of the last
 * screen and saves a screenshot of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        HttpServer server = CurrencyServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the setting is in place before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TripHelper.PREF_CURRENCY_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/live?format=1&access_key=local").commit();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The component name is taken from the intent, so this fails if the intent carries
            // none.
            Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // An activity that finishes as soon as it starts another is replaced by the next one.
            // The first activity is always kept, so activity is never null after the loop.
            if (activity == null || !next.isFinishing()) {
                activity = next;
            }
            // getNextStartedActivity removes the intent it returns, and null ends the loop.
            intent = shadowOf(next).getNextStartedActivity();
        }
        shadowOf(context.getMainLooper()).idle();

        StringBuilder text = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collectText(root, text);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":\n" + text);

        // The bitmap takes the decor view's laid-out size. createBitmap throws if the width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop(0);
    }

    /**
     * Depth first, in child order. isShown is false when the view or any ancestor is hidden, so a
     * hidden group's whole subtree is skipped.
     */
    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
