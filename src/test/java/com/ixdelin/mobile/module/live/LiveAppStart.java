/*
 * Runs the live module's start screen under Robolectric as a worked example rather than a check.
 * It stores a signed-in user, opens LiveActivity and pumps the main looper until the host list has
 * rows or 15 seconds pass, then prints each row and draws the window into a PNG. It asserts
 * nothing, so an empty list still passes and shows only as no rows printed.
 */
package com.ixdelin.mobile.module.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.live.activities.LiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example of the README (run with -Dtest=LiveAppStart while the stub server runs): does
 * the host app's part (the signed-in user in the prefs the module reads), launches LiveActivity,
 * waits for the list, prints its rows and saves target/live-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveAppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The keys match what LiveTestBase.signIn writes. commit, unlike apply, writes at once, so
        // the values are stored before the activity reads them.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", "1").putString("user_name", "Alice")
                .putString("user_icon", "/files/icon-u1.png").putString("user_token", "token-1")
                .putString("integral", "1000").commit();

        Activity activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.live_host_list);
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (list.getChildCount() == 0 && System.nanoTime() < deadline) {
            // Runs queued main-thread work such as network callbacks; the sleep gives background
            // threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.live_host_name)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.live_host_room_title)).getText());
        }
        View decor = activity.getWindow().getDecorView();
        // The qualifiers give a 360x640dp screen at xhdpi, so the bitmap is about 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/live-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // getCount is the adapter's full size, which can be larger than the number of rows printed
        // above, because those are only the laid-out children.
        System.out.println("screen saved to " + png.getAbsolutePath() + " (" + list.getCount() + " hosts)");
    }
}
