package biz.syriro.restaurant.kds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.PosServer;

/** The host's part for the tests: the POS server stand-in on a free port, the app pointed at it, and real time passing. */
final class Host {
    static final String DEVICE_ID = "TESTDEVICE01";

    private Host() {
    }

    /** Starts the stand-in with fresh seed data and sets the app's server preferences to it, as ServerSetting does. */
    static PosServer startServer() throws java.io.IOException {
        PosServer server = PosServer.start(0, Paths.get("stubs/data"));
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RestaurantServerPref", Context.MODE_PRIVATE).edit()
                .putString("prfServerName", "127.0.0.1:" + server.port())
                .putString("prfDatabaseName", "demo")
                .putString("prfDeviceID", DEVICE_ID)
                .commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return server;
    }

    /** Lets real time pass for the app's timers while the main looper runs. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
