package biz.syriro.restaurant.kds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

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
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return server;
    }

    /**
     * A faulty POS server for the app: each script answers the text in replies under its name
     * (read at each request, so a test may change it), "[]" when none; the app is pointed at it.
     */
    static HttpServer cannedServer(Map<String, String> replies) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String script = exchange.getRequestURI().getPath().replaceAll(".*/|\\.php$", "");
            byte[] body = replies.getOrDefault(script, "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("RestaurantServerPref", Context.MODE_PRIVATE).edit()
                .putString("prfServerName", "127.0.0.1:" + http.getAddress().getPort()).commit();
        return http;
    }

    /** Lets real time pass for the app's timers while the main looper runs, its clock following. */
    static void idleFor(long millis) {
        until(() -> false, millis);
    }

    /** Lets real time pass, as idleFor does, until done holds or the time is up. */
    static void until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen that activity starts (some screens start the next one from a thread). */
    static Intent next(Activity activity) {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started");
        }
        return next;
    }

    /** Posts to a script of the POS server stand-in as the app does; the reply. */
    static String post(PosServer server, String script, String... params) {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("sDBF", "demo"));
        for (int i = 0; i < params.length; i += 2) {
            form.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        return Utils.getHttpPost("http://127.0.0.1:" + server.port() + "/restaurant/v1/Scripts/" + script + ".php", form);
    }
}
