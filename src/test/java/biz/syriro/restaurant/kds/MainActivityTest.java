/*
 * Starts MainActivity with a PosServer on port 8080 and a fixed ANDROID_ID, then checks what
 * follows when the device is not registered: an alert with the no-register message, a toast, and
 * ServerSetting started next. The server stops in finally, so the fixed port is freed even when an
 * assertion fails.
 */
package biz.syriro.restaurant.kds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PosServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void theLicenceServerRefusesSoTheStartEndsOnServerSetting() throws Exception {
        // The licence server's address is the app's own setting: localhost:8080.
        PosServer server = PosServer.start(8080, Paths.get("stubs/data"));
        try {
            // The device id is written before the activity is built, so the registration check
            // sees a known id.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            assertEquals(activity.getString(R.string.no_register_database),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(activity.getString(R.string.your_device_not_register), ShadowToast.getTextOfLatestToast());
            // Robolectric records started activities instead of launching them; this reads the
            // first one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(ServerSetting.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
