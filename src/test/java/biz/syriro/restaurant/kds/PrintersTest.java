/*
 * Tests the Printers and PrintersEdit screens under Robolectric against a PosServer started before
 * each test and stopped after it. Many checks read the server back through Host.post, so screen
 * and server state are compared. Screens are built by hand one after another: the Intent one
 * activity started is fetched and passed to buildActivity, and Host.idleFor runs queued work
 * before views are read. Some tests point the app at an unreachable address through shared
 * preferences, or serve faulty replies from a canned HttpServer. The seeded data has this device's
 * Kitchen printer at row 0 and its Bar printer at row 1.
 */
package biz.syriro.restaurant.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import print.biz.command.sdk.DeviceListActivity;
import standin.PosServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrintersTest {
    private PosServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void printerSettingListsThisDevicesPrintersAndSetsTheDefault() {
        KDS kds = Robolectric.buildActivity(KDS.class).setup().get();
        // The menu item starts Printers, which is then built from the same Intent.
        shadowOf(kds).clickMenuItem(R.id.action_printer_setting);
        Intent open = Host.next(kds);
        // KDS's timed polls are stopped, since that screen is left behind for the rest of this
        // test.
        kds.stopTask();
        assertEquals(Printers.class.getName(), open.getComponent().getClassName());
        Host.idleFor(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // KDS's wait dialog
        assertTrue(kds.isFinishing()); // Printers goes back to a new one
        Printers printers = Robolectric.buildActivity(Printers.class, open).setup().get();
        Host.idleFor(100);

        ListView list = printers.findViewById(R.id.ptsGrdPoolPrinter);
        // The two seeded printers for this device.
        assertEquals(2, list.getAdapter().getCount());
        View kitchen = list.getChildAt(0), bar = list.getChildAt(1);
        assertEquals("Kitchen printer", ((TextView) kitchen.findViewById(R.id.ptsrTxtPrinterName)).getText().toString());
        assertEquals("Print order", ((TextView) kitchen.findViewById(R.id.ptsrTxtDescription)).getText().toString());
        assertEquals("Ethernet 127.0.0.1", ((TextView) kitchen.findViewById(R.id.ptsrTxtConnected)).getText().toString());
        assertEquals("Bluetooth 00:11:22:AA:BB:CC", ((TextView) bar.findViewById(R.id.ptsrTxtConnected)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon came from.
        assertEquals(R.drawable.ic_printer_on, shadowOf(((ImageView) kitchen.findViewById(R.id.ptsrImgPrinterIcon)).getDrawable()).getCreatedFromResId());
        // The Kitchen printer starts as the default, so only its check mark shows.
        assertEquals(View.VISIBLE, kitchen.findViewById(R.id.ptsrImgCheckMark).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.ptsrImgCheckMark).getVisibility());

        // Long press the bar printer: its context menu sets it as the default on the server.
        bar.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu's first entry depends on whether the pressed row is the default.
        assertEquals("Set as default printer", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Lets the server call and the list reload finish before the rows are read again.
        Host.idleFor(100);
        // The rows are looked up again after the reload rather than reusing the earlier kitchen
        // and bar views.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ptsrImgCheckMark).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ptsrImgCheckMark).getVisibility());
        // The default's menu resets it: no default left.
        list.getChildAt(1).performLongClick();
        menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset default printer", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Host.idleFor(100);
        // The server's list for this device contains no "DefaultPrinter":"Y" pair.
        assertFalse(Host.post(server, "GetPrintersList", "sDeviceID", Host.DEVICE_ID, "sPrintPath", "LOCAL").contains("\"DefaultPrinter\":\"Y\""));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ptsrImgCheckMark).getVisibility());

        printers.onBackPressed();
        assertEquals(KDS.class.getName(), Host.next(printers).getComponent().getClassName());
        // Host.until waits up to 5 s for the screen to finish.
        Host.until(printers::isFinishing, 5000);
        assertTrue(printers.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the wait dialog
    }

    @Test
    public void backWithNoCallerSavedStillLeavesTheScreen() {
        // Built with no Intent, so no caller is recorded for back to return to.
        Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
        printers.onBackPressed();
        Host.until(printers::isFinishing, 5000);
        assertTrue(printers.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * commit() writes synchronously, so the address is saved before the next screen reads it.
     */
    private static void serverAt(String host) {
        RuntimeEnvironment.getApplication().getSharedPreferences("RestaurantServerPref", Context.MODE_PRIVATE).edit()
                .putString("prfServerName", host).commit();
    }

    @Test
    public void withTheServerUnreachableThePrinterScreensOpenWithEmptyLists() {
        // Port 1 on the local host is expected to refuse, so every request fails.
        serverAt("127.0.0.1:1");
        Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
        assertEquals(0, ((ListView) printers.findViewById(R.id.ptsGrdPoolPrinter)).getAdapter().getCount());
        shadowOf(printers).clickMenuItem(R.id.action_add);
        // The edit screen is built from the Intent that Printers started.
        PrintersEdit edit = Robolectric.buildActivity(PrintersEdit.class, shadowOf(printers).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ListView) edit.findViewById(R.id.ptseLstPrintGroup)).getAdapter().getCount());
    }

    @Test
    public void testAllAsksOnlyForThePrintersThatCouldBeRead() throws Exception {
        // The list as the server sends it, but the second row lacks a field.
        JSONArray rows = new JSONArray(Host.post(server, "GetPrintersList", "sDeviceID", Host.DEVICE_ID, "sPrintPath", "LOCAL"));
        // The second row loses ReferDesc, so only the Kitchen row can be read.
        rows.getJSONObject(1).remove("ReferDesc");
        HttpServer broken = Host.cannedServer(Map.of("GetPrintersList", rows.toString()));
        try {
            Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
            // Only the complete row reaches the list.
            assertEquals(1, ((ListView) printers.findViewById(R.id.ptsGrdPoolPrinter)).getAdapter().getCount());
            shadowOf(printers).clickMenuItem(R.id.action_test_printer);
            assertEquals("Print to : Kitchen printer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A single dialog, naming only the readable printer.
            assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void printPathDialogOffersTheServersPathsAndSavesTheChoice() {
        Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
        shadowOf(printers).clickMenuItem(R.id.action_print_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner order = dialog.findViewById(R.id.sppSpnPrintOrderPath), receipt = dialog.findViewById(R.id.sppSpnPrintReceiptPath);
        Host.idleFor(100);
        assertEquals("Network printer", order.getSelectedItem());  // nothing saved yet: NETWORK
        assertEquals(2, receipt.getAdapter().getCount());
        assertEquals("Local printer", receipt.getAdapter().getItem(0));
        // Position 0 is the Local entry, saved as LOCAL. The receipt spinner is left where it
        // started and is saved as NETWORK.
        order.setSelection(0);
        Host.idleFor(100);
        dialog.findViewById(R.id.sppIbtSave).performClick();

        SharedPreferences user = printers.getSharedPreferences("RestaurantUserInfo", Context.MODE_PRIVATE);
        assertEquals("LOCAL", user.getString("prfPrintOrderPath", ""));
        assertEquals("NETWORK", user.getString("prfPrintReceiptPath", ""));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addABluetoothPrinterFoundByTheScan() throws Exception {
        Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
        shadowOf(printers).clickMenuItem(R.id.action_add);
        PrintersEdit edit = Robolectric.buildActivity(PrintersEdit.class, shadowOf(printers).getNextStartedActivity()).setup().get();
        Host.idleFor(100);
        assertEquals("Add printer", ((TextView) edit.findViewById(R.id.ptseTxtTitle)).getText().toString());
        // The delete button is hidden when adding, since there is no record yet.
        assertEquals(View.GONE, edit.findViewById(R.id.ptseIbtDelete).getVisibility());

        // Bluetooth: the MAC rows instead of the IP row; the scan lists the bonded printer.
        ((Spinner) edit.findViewById(R.id.ptseSpnDeviceType)).setSelection(1);
        Host.idleFor(100);
        assertEquals(View.GONE, edit.findViewById(R.id.ptseLinIP).getVisibility());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ptseLinMac).getVisibility());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled with one bonded device, so the scan list has one entry to pick.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(device).setName("BT-58 Printer");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        edit.findViewById(R.id.ptseIbtFirmWare).performClick();
        // The scan was started for a result, which is handed back by hand below.
        ShadowActivity.IntentForResult scan = shadowOf(edit).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, scan.intent).setup().get();
        // The device list is the first child of DeviceListActivity's content view.
        ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Each entry is the name, a newline, then the MAC address.
        assertEquals("BT-58 Printer\n66:77:88:99:AA:BB", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        // The edit screen receives the code and Intent the list activity set on its tap.
        shadowOf(edit).receiveResult(scan.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("66:77:88:99:AA:BB", ((TextView) edit.findViewById(R.id.ptseTxtMacAddress)).getText().toString());
        assertEquals("BT-58 Printer", ((TextView) edit.findViewById(R.id.ptseTxtBrand)).getText().toString());

        // The name left empty is refused; then the printer prints the Bar's orders.
        edit.findViewById(R.id.ptseIbtSave).performClick();
        assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.ptseEdtPrinterName)).setText("Counter printer");
        ((Switch) edit.findViewById(R.id.ptseSwtStatus)).setChecked(true);
        ((Switch) edit.findViewById(R.id.ptseSwtPrintOrder)).setChecked(true);
        Host.idleFor(100);
        ListView departments = edit.findViewById(R.id.ptseLstPrintGroup);
        // Position 1 of the department list is Bar.
        assertEquals("Bar", departments.getAdapter().getItem(1));
        shadowOf(departments).performItemClick(1);
        edit.findViewById(R.id.ptseIbtSave).performClick();
        assertEquals("Save", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        // Index 2 follows the two seeded printers in the server's list.
        JSONObject added = new JSONArray(Host.post(server, "GetPrintersList", "sDeviceID", Host.DEVICE_ID, "sPrintPath", "LOCAL")).getJSONObject(2);
        // Record 3 follows seeded records 1 and 2. The name, MAC and brand come from the form and
        // the scan, and PrintOrder Y from its switch.
        assertEquals("3 A 4 Counter printer 66:77:88:99:AA:BB BT-58 Printer Y", String.join(" ", added.getString("RecordID"),
                added.getString("Status"), added.getString("PrinterType"), added.getString("PrintName"),
                added.getString("MacAddress"), added.getString("Brand"), added.getString("PrintOrder")));
        assertEquals(Host.DEVICE_ID, added.getString("DeviceID"));
        // The new printer holds department 2 (Bar) and not department 1.
        assertEquals("1", new JSONObject(Host.post(server, "GetCheckDepartment", "sPrinterID", "3", "sDepartmentID", "2")).getString("SelectCheck"));
        assertEquals("0", new JSONObject(Host.post(server, "GetCheckDepartment", "sPrinterID", "3", "sDepartmentID", "1")).getString("SelectCheck"));
    }

    /**
     * Taps row i on a fresh Printers screen and builds the edit screen that tap started, after
     * idling for its load.
     */
    private static PrintersEdit openRow(int i) {
        Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
        ListView list = printers.findViewById(R.id.ptsGrdPoolPrinter);
        shadowOf(list).performItemClick(i);
        PrintersEdit edit = Robolectric.buildActivity(PrintersEdit.class, shadowOf(printers).getNextStartedActivity()).setup().get();
        Host.idleFor(100);
        return edit;
    }

    @Test
    public void editTheKitchenPrinterThenDeleteIt() throws Exception {
        PrintersEdit edit = openRow(0);
        assertEquals("Kitchen printer", ((TextView) edit.findViewById(R.id.ptseTxtTitle)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.ptseEdtIP)).getText().toString());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ptseLinIP).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.ptseLinMac).getVisibility());
        assertEquals("80 mm", ((Spinner) edit.findViewById(R.id.ptseSpnPaperSize)).getSelectedItem());
        assertTrue(((Switch) edit.findViewById(R.id.ptseSwtBuzzerAlarm)).isChecked());
        assertFalse(((Switch) edit.findViewById(R.id.ptseSwtPrintReceipt)).isChecked());
        ListView departments = edit.findViewById(R.id.ptseLstPrintGroup);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ptseLinPrintGroup).getVisibility());
        // Departments at positions 0 and 2 are ticked for the Kitchen printer.
        assertEquals("true false true", departments.isItemChecked(0) + " " + departments.isItemChecked(1) + " " + departments.isItemChecked(2));

        // Switch it off and untick Dessert: the server keeps it, the list shows it off.
        ((Switch) edit.findViewById(R.id.ptseSwtStatus)).setChecked(false);
        // The tap unticks position 2, Dessert, which the server knows as department 3.
        shadowOf(departments).performItemClick(2);
        edit.findViewById(R.id.ptseIbtSave).performClick();
        assertEquals("0", new JSONObject(Host.post(server, "GetCheckDepartment", "sPrinterID", "1", "sDepartmentID", "3")).getString("SelectCheck"));
        // Department 1 keeps its tick.
        assertEquals("1", new JSONObject(Host.post(server, "GetCheckDepartment", "sPrinterID", "1", "sDepartmentID", "1")).getString("SelectCheck"));
        // A fresh Printers screen reads the saved list, where the switched-off printer shows the
        // off icon.
        Printers printers = Robolectric.buildActivity(Printers.class).setup().get();
        View kitchen = ((ListView) printers.findViewById(R.id.ptsGrdPoolPrinter)).getChildAt(0);
        assertEquals(R.drawable.ic_printer_off, shadowOf(((ImageView) kitchen.findViewById(R.id.ptsrImgPrinterIcon)).getDrawable()).getCreatedFromResId());

        // Delete asks first.
        edit = openRow(0);
        edit.findViewById(R.id.ptseIbtDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this printer?", shadowOf(confirm).getTitle().toString());
        // The positive button confirms the delete.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        JSONArray left = new JSONArray(Host.post(server, "GetPrintersList", "sDeviceID", Host.DEVICE_ID, "sPrintPath", "LOCAL"));
        // Only the Bar printer is left.
        assertEquals(1, left.length());
        assertEquals("Bar printer", left.getJSONObject(0).getString("PrintName"));
    }

    @Test
    public void aPrinterRemovedMeanwhileCanBeNeitherSavedNorDeleted() {
        PrintersEdit edit = openRow(1);
        Host.post(server, "DeletePrinter", "sDeviceID", Host.DEVICE_ID, "sRecordID", "2");  // another device removed it
        // Saving a record deleted elsewhere is refused with a toast.
        edit.findViewById(R.id.ptseIbtSave).performClick();
        assertEquals("Cannot save.", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.ptseIbtDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("Cannot delete.", ShadowToast.getTextOfLatestToast());
        // After both failures the edit screen stays open.
        assertFalse(edit.isFinishing());
    }
}
