/*
 * Runs each launcher activity of the app's package under Robolectric, with the local server
 * started first on its default port, and records what each one shows. For every activity the
 * screen filter keeps, show builds it, waits for its recycler to fill, draws the window into a PNG
 * under target and prints the title, the visible row titles, the now-playing text and whether play
 * is shown. The server is stopped in finally, so a failing screen still frees the port.
 */
package com.quavanor.rita;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/**
 * The start command: runs the app in Robolectric, the host. Starts the stand-in server, launches each
 * launcher screen of the manifest (or the one named by -Dscreen=Audio4862NN), saves a PNG of its
 * window under target/ and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            Host host = new Host();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
            // Without -Dscreen this is the empty string, which keeps every launcher activity.
            String screen = System.getProperty("screen", "");
            for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
                String name = info.activityInfo.name;
                // The leading dot makes this a whole-name match: screen Audio486275 keeps
                // com.quavanor.rita.Audio486275 but not a class ending in XAudio486275.
                if (name.endsWith("." + screen) || screen.isEmpty()) {
                    show(host, Class.forName(name).asSubclass(Activity.class));
                }
            }
        } finally {
            server.stop();
        }
    }

    private void show(Host host, Class<? extends Activity> cls) throws Exception {
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Drawing before the adapter has items would capture an empty list; pumpUntil gets both
        // the condition and a limit of 10000.
        host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0, 10000);
        host.pump();
        Host.layOut(activity);
        // At xxhdpi (3x), 360dp by 640dp is 1080 by 1920 pixels, so the bitmap matches the
        // configured screen.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        File png = new File("target", cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> rows = new ArrayList<>();
        // Only rows that exist as child views are read, so items beyond the laid-out window are
        // not listed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        System.out.println(cls.getSimpleName() + ": \"" + activity.getTitle() + "\", rows " + rows
                + ", now playing \"" + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "\", controls " + (activity.findViewById(R.id.play).isShown() ? "shown" : "hidden") + ", window " + png);
    }
}
