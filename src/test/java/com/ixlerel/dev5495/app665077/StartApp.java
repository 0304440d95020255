/*
 * Runs the app once as a launcher would, against the podcast host serving the stubs folder, and
 * reports what the first screen shows instead of asserting it. It binds the app's services and
 * starts the activity named by the package manager's launch intent. When that screen has a list,
 * it waits for episode rows. It then prints the toolbar title, rows and drawer entries, and draws
 * the laid-out window to a PNG.
 */
package com.ixlerel.dev5495.app665077;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;

import podcasthost.PodcastHost;

/**
 * Starts the app as the launcher does, with the podcast host of stubs/ on this machine, prints
 * what its first screen shows and saves a screenshot to target/start.png. Run it with:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer host = PodcastHost.start(8089, new File("stubs/podcast"), 0);
        SystemServices system = new SystemServices();
        system.bindAppServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The first screen is not named here; it is whatever activity the launch intent points at.
        Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(first, launch).setup().get();
        final RecyclerView episodes = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only a launch screen with the recycler is awaited, and the wait ends once its adapter
        // holds at least one item; without the recycler the rows are skipped.
        if (episodes != null) {
            system.await(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() > 0);
        }
        ShadowLooper.idleMainLooper();

        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        if (episodes != null) {
            // Rows exist only after a layout pass, so the window is laid out before the rows are
            // read.
            layOut(activity);
            for (int i = 0; i < episodes.getChildCount(); ++i) {
                View row = episodes.getChildAt(i);
                System.out.println("Episode: " + ((TextView) row.findViewById(R.id.row_title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.row_status)).getText());
            }
        }
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); ++i) {
            System.out.println("Drawer entry: " + drawer.getAdapter().getItem(i));
        }

        // The bitmap has the same 480 by 800 size that the window is laid out to, so the whole
        // window is drawn.
        View root = layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        system.shutdown();
        host.stop(0);
    }

    private static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }
}
