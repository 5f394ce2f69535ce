/*
 * Starts a TicketServer from TicketServer.DATA and writes its URL into the app's settings under
 * "url" and "updateUrl". It then gets the launcher activity from the package manager and builds it
 * under Robolectric. Once the main looper is idle, it draws the decor view into a bitmap saved as
 * target/launcher.png. print then walks the visible part of the view tree and writes out each
 * TextView's text, or its hint when the text is empty. The settings are written before the
 * activity is built so that the activity reads the server's address when it starts.
 */
package com.dravevel.jx_check_new;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravevel.jx_check_new.util.SpFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ticketserver.TicketServer;

/**
 * The README's start command (not part of the test run): starts the ticket-server stand-in, opens
 * the app's launcher under Robolectric, writes its window to target/launcher.png and prints the
 * texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TicketServer server = new TicketServer(TicketServer.DATA);
        SpFile.putString("url", server.url());
        SpFile.putString("updateUrl", server.url() + "/appserives/Services.aspx");
        System.out.println("Ticket server stand-in at " + server.url());
        // The launcher class is not named here: the launch intent's component gives its class
        // name, and Class.forName loads it so buildActivity can take it; asSubclass throws if that
        // class is not an Activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Runs posted work such as the first layout, so the decor view has a size; with a zero
        // width or height, createBitmap would throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launcher " + activity.getClass().getName() + " drawn to " + png.getAbsolutePath());
        print(root);
        // Only reached when nothing above threw, so a failure leaves the server running until the
        // process ends.
        server.stop();
    }

    private static void print(View v) {
        // An invisible or gone view returns at once, so its children are skipped as well, even
        // ones that are themselves visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println("  " + v.getClass().getSimpleName() + ": "
                    + (t.getText().length() > 0 ? t.getText() : "(hint) " + t.getHint()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
