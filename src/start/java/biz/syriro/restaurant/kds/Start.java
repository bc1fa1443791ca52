/*
 * Runs the app under Robolectric like a device for a set time. It starts the local PosServer and
 * NetworkPrinter, opens MainActivity, then polls every 100 ms. On each poll it runs the main
 * looper and logs each new toast and each newly shown dialog. It also builds and follows any
 * activity the current one starts. show prints a screen's title and visible text, and picture
 * saves it as a PNG only when pictures() returns true.
 */
package biz.syriro.restaurant.kds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.NetworkPrinter;
import standin.PosServer;

/**
 * The start: runs the stand-in server, the network printer stand-in (127.0.0.1:9100, jobs saved under
 * target/printer-jobs) and the app under Robolectric (the Android host here) like a
 * device, for -Dseconds (default 20), printing each screen it opens and, where Robolectric draws
 * pixels (StartWithPictures), saving a picture of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {
    /**
     * Scratch list that collect fills; texts clears it first and returns a copy, so each result
     * stands alone.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Incremented before use, so the first picture is 01-<name>.png and file names sort in the
     * order screens appeared.
     */
    private int screens;

    /**
     * False here, so picture returns at once; the subclass overrides it to true.
     */
    protected boolean pictures() {
        return false;
    }

    @Test
    public void run() throws Exception {
        // The port comes from -Dport, 8080 when unset; seed data is read from stubs/data relative
        // to the working directory.
        PosServer server = PosServer.start(Integer.getInteger("port", 8080), Paths.get("stubs/data"));
        System.out.println("Stand-in server on http://localhost:" + server.port());
        NetworkPrinter printer = NetworkPrinter.start(9100, Paths.get("target/printer-jobs"));
        // Sets a fixed ANDROID_ID before the first screen opens, so whatever the app reads from it
        // is the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        try {
            Activity current = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(current);
            // The deadline comes from -Dseconds, default 20, giving end = now + 20000 ms.
            long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
            Object lastDialog = null;
            int toasts = 0;
            while (System.currentTimeMillis() < end) {
                // The real sleep gives background threads time to post their results before the
                // main looper is run.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                // ShadowToast keeps a running count, so comparing with the last seen count prints
                // each toast once; when two arrive in one tick, only the latest text is printed.
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The identity check against the last reported dialog logs each dialog once, and
                // isShowing skips one already dismissed.
                if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                    lastDialog = dialog;
                    System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
                    picture(dialog.getWindow().getDecorView(), "dialog");
                }
                // getNextStartedActivity consumes the intent, so each started screen is built
                // once, and with that same intent so its extras reach it.
                Intent next = shadowOf(current).getNextStartedActivity();
                if (next != null) {
                    current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup().get();
                    show(current);
                }
            }
        } finally {
            // Stopped in finally, so both sockets are released even when a screen throws.
            printer.stop();
            server.stop();
        }
    }

    private void show(Activity activity) {
        // Prefers the support action bar's title, which AppCompat screens display; otherwise it
        // uses the window title.
        CharSequence title = activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " — title: " + title);
        System.out.println("  texts: " + texts(activity.getWindow().getDecorView()));
        picture(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    private List<String> texts(View view) {
        shown.clear();
        collect(view);
        return new ArrayList<>(shown);
    }

    private void collect(View view) {
        // INVISIBLE and GONE views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so each text stays on one printed line.
            shown.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void picture(View view, String name) {
        // A view not yet laid out has zero size, and createBitmap would throw for it, so it is
        // skipped.
        if (!pictures() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // The path is relative to the working directory; mkdirs on every call is harmless once the
        // folder exists.
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("  picture: " + file);
        } catch (Exception e) {
            System.out.println("  picture not saved: " + e);
        }
    }
}
