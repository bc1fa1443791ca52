/*
 * Fills in ServerSetting's server and database fields, presses save, and checks that the screen
 * opens MainActivity and finishes itself. An About screen built afterwards, with nothing passed to
 * it, must then show both values, so the test proves the save through what About reads back.
 */
package biz.syriro.restaurant.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {
    @Test
    public void saveStoresTheServerAndDatabaseThatAboutShows() {
        ServerSetting setting = Robolectric.buildActivity(ServerSetting.class).setup().get();
        ((EditText) setting.findViewById(R.id.svsEdtServerName)).setText("127.0.0.1:8181");
        ((EditText) setting.findViewById(R.id.svsEdtDatabaseName)).setText("shop42");
        setting.findViewById(R.id.svsButSave).performClick();

        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The server name goes on its own line under its label, while the database name follows
        // the cloud id label after a single space.
        assertEquals(about.getString(R.string.server_name) + "\n127.0.0.1:8181",
                ((TextView) about.findViewById(R.id.abtTxtServerName)).getText().toString());
        assertEquals(about.getString(R.string.cloud_id) + " shop42",
                ((TextView) about.findViewById(R.id.abtTxtDBF)).getText().toString());
    }
}
