/*
 * Drives KDS's options menu through Robolectric against a fresh PosServer per test, or against a
 * canned HttpServer where replies must be odd. Each test checks what a menu job shows, what it
 * stores in RestaurantKDsInfo and which screen it starts next. Menu items are chosen through the
 * activity's own onCreateOptionsMenu and onOptionsItemSelected. Screens the KDS starts are built
 * by hand from the started intent. Every opened KDS is kept so tearDown can stop its task, and
 * every MediaPlayer created is recorded so sound tests can read its source and state.
 */
package biz.syriro.restaurant.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import standin.PosServer;

/** KDS's menu jobs, run as a user runs them against the POS server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KdsMenuTest {
    /**
     * Replaced in setUp, so order changes made by one test never reach the next.
     */
    private PosServer server;
    /**
     * Every KDS opened, including second ones within a test, so tearDown can call stopTask on
     * each.
     */
    private final List<KDS> opened = new ArrayList<>();
    /**
     * Filled by the create listener in creation order; tests clear it before waiting, so
     * players.get(0) is the first player made after that point.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        for (KDS kds : opened) kds.stopTask();
        server.stop();
    }

    private KDS openKds(Intent intent) {
        // setup takes the activity through create, start, resume and visible; a null intent is
        // accepted.
        KDS kds = Robolectric.buildActivity(KDS.class, intent).setup().get();
        opened.add(kds);
        return kds;
    }

    /** Chooses a menu item as the user does: the item of the app's own menu. */
    private static void choose(Activity activity, int id) {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill, so the ids
        // found are those of the app's own menu.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        // Even idleFor(0) makes one pass: 50 ms of looper time and a 50 ms sleep, then a final
        // idle.
        Host.idleFor(0);
    }

    /** The visible tiles as "order/department". */
    private static List<String> tiles(KDS kds) {
        List<String> shown = new ArrayList<>();
        // Tiles kdv1Item to kdv18Item are looked up by name, since their ids are built from the
        // tile number.
        for (int n = 1; n <= 18; n++)
            if (kds.findViewById(id(kds, "kdv" + n + "Item")).getVisibility() == View.VISIBLE)
                shown.add(text(kds, "kdv" + n + "OrderNo") + "/" + text(kds, "kdv" + n + "DepartmentName"));
        return shown;
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static String text(Activity a, String name) {
        return ((TextView) a.findViewById(id(a, name))).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads KDS's own preferences; null when the key was never written.
     */
    private static String kdsPref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RestaurantKDsInfo", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /** Lets KDS's 4 s poll run until the condition holds (10 s at most). */
    private static void untilNextPoll(BooleanSupplier condition) {
        // 10 s covers at least two polls; the assert fails the test when the condition never held.
        Host.until(condition, 10_000);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Host.next fails when nothing starts within 5 s; this also checks which class was started.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = Host.next(activity);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void selectDepartmentListsTheServersDepartmentsAndShowsOnlyTheChosenOne() {
        KDS kds = openKds(null);
        // A Kitchen tile shows before filtering, so the later Bar-only check proves the filter
        // works.
        assertTrue(tiles(kds).contains("1002/Kitchen"));
        choose(kds, R.id.action_select_department);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.sdmSpnDepartment);
        assertEquals(Arrays.asList("All items", "Kitchen", "Bar", "Dessert", "Customer self order"), entries(spinner));
        assertEquals(0, spinner.getSelectedItemPosition());

        // Position 0 is All items, so position 2 is the second server department, Bar;
        // prfDepartment then reads "2".
        spinner.setSelection(2);
        // Lets the spinner's selection callback run before Save is clicked.
        Host.idleFor(0);
        dialog.findViewById(R.id.sdmIbtSave).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("2", kdsPref("prfDepartment"));
        List<String> shown = tiles(kds);
        assertTrue(shown.containsAll(Arrays.asList("1005/Bar", "1004/Bar", "1003/Bar", "1001/Bar")));
        // The tile text is the assert message, so a failure names the first non-Bar tile.
        for (String tile : shown) assertTrue(tile, tile.endsWith("/Bar"));
        assertEquals("Kitchen Display (Bar)", kds.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void noDepartmentsStillOfferAllItemsAndSelfOrder_aDepartmentMissingAFieldOffersNothing() throws Exception {
        Map<String, String> replies = new ConcurrentHashMap<>();
        // The empty map makes every script answer "[]"; a ConcurrentHashMap lets the test change
        // replies while the server thread reads them.
        HttpServer http = Host.cannedServer(replies); // every list is empty
        try {
            KDS kds = openKds(null);
            choose(kds, R.id.action_select_department);
            assertEquals(Arrays.asList("All items", "Customer self order"),
                    entries(ShadowDialog.getLatestDialog().findViewById(R.id.sdmSpnDepartment)));

            // The second department lacks Description; the whole list is then dropped and the
            // network-error toast shown.
            replies.put("GetDepartmentList", "[{\"RecordID\":\"1\",\"Description\":\"Kitchen\"},{\"RecordID\":\"2\"}]");
            choose(kds, R.id.action_select_department);
            assertEquals(Arrays.asList(), entries(ShadowDialog.getLatestDialog().findViewById(R.id.sdmSpnDepartment)));
            assertEquals(kds.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
        } finally {
            http.stop(0);
        }
    }

    /** The spinner's entries as it draws them. */
    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        // A null convertView makes a fresh row for each position, so the text is what the spinner
        // would draw.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            entries.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        return entries;
    }

    @Test
    public void orderRecallListsTheServedOrdersAndReopensTheTappedOne() {
        KDS kds = openKds(null);
        // 1005 starts out served, so it is not on the board.
        assertFalse(tiles(kds).contains("1005/Kitchen"));
        choose(kds, R.id.action_order_recall);
        OrderRecall recall = Robolectric.buildActivity(OrderRecall.class, next(kds, OrderRecall.class)).setup().get();
        // Opening recall finishes this KDS; a new one is built later from the intent recall
        // starts.
        assertTrue(kds.isFinishing()); // OrderRecall goes back to a new one
        ListView list = recall.findViewById(R.id.orrLstOrderRecall);
        int position = -1;
        View row = null;
        // Stops at the first row reading 1005/Kitchen, leaving row holding that view for the next
        // checks.
        for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++) {
            row = list.getAdapter().getView(i, null, list);
            if ((text(row, R.id.orrrTxtOrderID) + "/" + text(row, R.id.orrrTxtDepartment)).equals("1005/Kitchen"))
                position = i;
        }
        assertTrue("1005/Kitchen is listed", position >= 0);
        assertEquals("T3", text(row, R.id.orrrTxtTableName));

        // Tapping the row reopens the order on the server, so the served list for department 1 no
        // longer has 1005.
        list.performItemClick(row, position, position);

        assertFalse(Host.post(server, "GetOrderServ", "sDepartmentID", "1").contains("\"1005\""));
        assertTrue(recall.isFinishing());
        // Recall finishes and starts a fresh KDS, which now shows 1005 again.
        KDS again = openKds(next(recall, KDS.class));
        assertTrue(tiles(again).contains("1005/Kitchen"));
    }

    @Test
    public void notificationSoundListsTheDevicesAudioPlaysSavesRingsAndResetsToTheBell() {
        Uri inserted = null;
        // After the loop, inserted is Gong's uri, and its DATA column gives the path the app later
        // saves.
        for (String title : new String[] {"Chime", "Gong"}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.TITLE, title);
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            inserted = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        Cursor file = app.getContentResolver().query(inserted, new String[] {MediaStore.Audio.Media.DATA}, null, null, null);
        file.moveToFirst();
        String gongPath = file.getString(0); // where the device keeps "Gong"
        file.close();
        KDS kds = openKds(null);
        choose(kds, R.id.action_sound_notification);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.mdlLstMediaList);
        assertEquals(2, list.getAdapter().getCount());
        // Entries are titles, and Gong sits at index 1.
        assertEquals("Gong", list.getAdapter().getItem(1));

        // Tapping an entry plays it at once; the newest recorded player is the one that tap
        // created.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        DataSource gong = DataSource.toDataSource(app, Uri.parse(gongPath));
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(gong, played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        // Save stores the file path, not the title.
        dialog.findViewById(R.id.mdlIbtSave).performClick();
        assertEquals(gongPath, kdsPref("prfNotificationSound"));

        // A new order on the server (the served order 1005 opens again) rings the saved sound.
        players.clear();
        Host.post(server, "UpdateKDsServ", "sOrderID", "1005", "sDepartmentID", "1", "sServAll", "N");
        // players was cleared before the post, so the first player made after this is the
        // notification.
        untilNextPoll(() -> !players.isEmpty());
        assertEquals(gong, players.get(0).getDataSource());

        choose(kds, R.id.action_sound_notification);
        // Reset stores an empty string, after which the bundled happy_bell sound is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.mdlIbtReset).performClick();
        assertEquals("", kdsPref("prfNotificationSound"));
        assertEquals(kds.getString(R.string.set_to_default_notify), ShadowToast.getTextOfLatestToast());
        // The order is served and comes back: the bell rings again.
        players.clear();
        Host.post(server, "UpdateKDsServ", "sOrderID", "1005", "sDepartmentID", "1", "sServAll", "Y");
        // Waiting until the tile leaves makes the next reopening a new order for KDS again.
        untilNextPoll(() -> !tiles(kds).contains("1005/Kitchen"));
        Host.post(server, "UpdateKDsServ", "sOrderID", "1005", "sDepartmentID", "1", "sServAll", "N");
        untilNextPoll(() -> !players.isEmpty());
        // Exactly one player: the reopened order rings once.
        assertEquals(1, players.size());
        // getSourceResId confirms a raw resource was played, not a file.
        assertEquals(R.raw.happy_bell, players.get(0).getSourceResId());
    }

    @Test
    public void helpTipHidesByItsCloseIconShowsByTheMenuAndTheChoiceIsKept() {
        KDS kds = openKds(null);
        View tip = kds.findViewById(R.id.kdvLayMsg);
        // With fresh preferences the tip starts visible.
        assertEquals(View.VISIBLE, tip.getVisibility());
        kds.findViewById(R.id.kdvImgMsgClose).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals("N", kdsPref("prfToolTip"));
        // A second KDS reads prfToolTip N when created and starts with the tip hidden.
        assertEquals(View.GONE, openKds(null).findViewById(R.id.kdvLayMsg).getVisibility());

        // The menu is used on the first KDS, whose tip view is still held in tip.
        choose(kds, R.id.action_help_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("Y", kdsPref("prfToolTip"));
    }

    @Test
    public void autoPrintOnAndOffStoresTheModeGoesBackThroughMainActivityAndShowsTheIcon() {
        KDS kds = openKds(null);
        // Auto print is off by default, so the icon is INVISIBLE.
        assertEquals(View.INVISIBLE, kds.findViewById(R.id.kdvImgAutoMode).getVisibility());
        // action_open stores Y and restarts through MainActivity, finishing this KDS.
        choose(kds, R.id.action_open);
        assertEquals("Y", kdsPref("prfAutoPrint"));
        next(kds, MainActivity.class);
        assertTrue(kds.isFinishing());

        // A new KDS reads prfAutoPrint Y and shows the icon.
        KDS on = openKds(null);
        assertEquals(View.VISIBLE, on.findViewById(R.id.kdvImgAutoMode).getVisibility());
        choose(on, R.id.action_close);
        assertEquals("N", kdsPref("prfAutoPrint"));
        next(on, MainActivity.class);
        assertEquals(View.INVISIBLE, openKds(null).findViewById(R.id.kdvImgAutoMode).getVisibility());
    }

    @Test
    public void theHomeIconOpensAboutWithVersionServerCloudIdAndDeviceId() {
        KDS kds = openKds(null);
        // The home icon is android.R.id.home on the action bar, clicked through the shadow rather
        // than through choose.
        shadowOf(kds).clickMenuItem(android.R.id.home);
        About about = Robolectric.buildActivity(About.class, next(kds, About.class)).setup().get();
        assertEquals("Version 2023 Build 1023", text(about, "abtTxtVersion"));
        assertEquals("Server name\n127.0.0.1:" + server.port(), text(about, "abtTxtServerName"));
        assertEquals("Cloud ID demo", text(about, "abtTxtDBF"));
        // DEVICE_ID is the value Host.startServer put in prfDeviceID.
        assertEquals("ID. " + Host.DEVICE_ID, text(about, "abtTxtDeviceID"));
    }

    @Test
    public void serverSettingsOpensServerSettingAndBackLeavesForMainActivity() {
        KDS kds = openKds(null);
        choose(kds, R.id.action_setting);
        // The finish does not come at once, so this checks up to 40 times, each Host.idleFor(50)
        // taking at least 100 ms.
        for (int i = 0; i < 40 && !kds.isFinishing(); i++) Host.idleFor(50);
        next(kds, ServerSetting.class);
        assertTrue(kds.isFinishing());

        KDS other = openKds(null);
        // Back goes in as a down and an up event, the way a key press arrives.
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        next(other, MainActivity.class);
        assertTrue(other.isFinishing());
    }

    @Test
    public void serverUnreachableDepartmentDialogAndOrderRecallToastAndSavingKeepsTheDepartment() {
        KDS kds = openKds(null);
        // With the server stopped, Utils.getHttpPost returns "" for every call, and the app shows
        // the network-error toast.
        server.stop();
        choose(kds, R.id.action_select_department);
        assertEquals(kds.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unreachable leaves the spinner empty, without even the two fixed entries that an empty
        // reply keeps.
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.sdmSpnDepartment)).getCount());
        dialog.findViewById(R.id.sdmIbtSave).performClick();
        assertFalse(dialog.isShowing());
        // Saving with no entry still closes the dialog, and prfDepartment keeps its earlier "0".
        assertEquals("0", kdsPref("prfDepartment"));

        choose(kds, R.id.action_order_recall);
        OrderRecall recall = Robolectric.buildActivity(OrderRecall.class, next(kds, OrderRecall.class)).setup().get();
        // Recall still opens, with an empty list and the same toast.
        assertEquals(0, ((ListView) recall.findViewById(R.id.orrLstOrderRecall)).getCount());
        assertEquals(kds.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
    }
}
