package biz.syriro.restaurant.kds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import print.biz.command.sdk.GetMacAddress;
import standin.NetworkPrinter;
import standin.PosServer;

/** Test pages and order tickets, read back from what the network printer and the Bluetooth printer received. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private static final String BT_MAC = "00:11:22:AA:BB:CC"; // the seed Bluetooth printer (record 2)
    private static final byte[] INIT = {0x1B, 0x40};
    private final Context app = RuntimeEnvironment.getApplication();
    private PosServer server;
    private NetworkPrinter printer;
    private final ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        // The app prints to port 9100 of the printer's address (127.0.0.1 in the seed); another
        // test run on this machine may hold the port for a moment.
        for (long end = System.currentTimeMillis() + 60_000; printer == null; Thread.sleep(200)) {
            try {
                printer = NetworkPrinter.start(9100, Files.createTempDirectory("jobs"));
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @After
    public void tearDown() {
        printer.stop();
        server.stop();
    }

    @Test
    public void testPageReachesTheNetworkPrinter() {
        handOnPrinter("80", "Kitchen printer", "127.0.0.1", "Y"); // as Printers does for record 1
        PrintTest_ET screen = Robolectric.buildActivity(PrintTest_ET.class).setup().get();
        Host.until(() -> screen.isFinishing() && printer.jobs().size() == 1, 10_000);

        assertTrue(screen.isFinishing());
        assertEquals(1, printer.jobs().size());
        byte[] job = printer.jobs().get(0);
        assertStartsWith(INIT, job);
        assertTrue(new String(job, StandardCharsets.ISO_8859_1).contains("Congratulations!"));
        List<int[]> images = rasters(job);
        assertEquals(7, images.size()); // logo, title, name, connection, IP, paper size, QR code
        assertEquals(72, images.get(0)[0]); // 80 mm paper: 576 dots
        assertEquals(23, images.get(6)[0]); // the QR code, 184 dots wide, with black modules
        assertTrue(images.get(6)[2] > 0);
        // the cut, then the buzzer of a printer whose AlarmBuzzer is "Y"
        assertEndsWith(new byte[] {0x1D, 0x56, 0x42, 0x01, 0x0A, 0x1B, 0x42, 0x03, 0x03}, job);
    }

    @Test
    public void testPageReachesANetworkPrinterThatSendsItsStatus() throws Exception {
        // A printer at another loopback address that answers the connection with a status byte
        // (paper present), then takes the job.
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (ServerSocket statusPrinter = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.2"))) {
            Thread device = new Thread(() -> {
                try (Socket s = statusPrinter.accept()) {
                    s.getOutputStream().write(0x00);
                    s.getInputStream().transferTo(got);
                } catch (IOException e) {
                    // closed by the test
                }
            });
            device.setDaemon(true);
            device.start();
            handOnPrinter("80", "Kitchen printer", "127.0.0.2", "Y");
            PrintTest_ET screen = Robolectric.buildActivity(PrintTest_ET.class).setup().get();
            Host.until(screen::isFinishing, 10_000);
            assertTrue(screen.isFinishing());
            device.join(5000);
        }
        assertTrue(new String(got.toByteArray(), StandardCharsets.ISO_8859_1).contains("Congratulations!"));
    }

    @Test
    public void testPageReachesTheBluetoothPrinter() throws Exception {
        bluetoothPrinter();
        handOnPrinter("58", "Bar printer", BT_MAC, "N"); // as Printers does for record 2
        PrintTest_BT screen = Robolectric.buildActivity(PrintTest_BT.class).setup().get();
        answerMacAddress(screen);
        Host.until(() -> screen.isFinishing(), 10_000);

        assertTrue(screen.isFinishing());
        byte[] job = bluetoothBytes();
        assertStartsWith(INIT, job);
        assertTrue(new String(job, StandardCharsets.ISO_8859_1).contains("Congratulations!"));
        List<int[]> images = rasters(job);
        assertEquals(7, images.size()); // logo, title, name, connection, MAC, paper size, QR code
        assertEquals(48, images.get(0)[0]); // 58 mm paper: 384 dots
        assertTrue(images.get(6)[2] > 0);
        assertEndsWith(new byte[] {0x1D, 0x56, 0x42, 0x01, 0x1B, 0x40}, job); // cut, init
    }

    @Test
    public void testPageWithBluetoothSwitchedOffAsksToSwitchItOnFirst() throws Exception {
        bluetoothPrinter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        handOnPrinter("58", "Bar printer", BT_MAC, "N");
        PrintTest_BT screen = Robolectric.buildActivity(PrintTest_BT.class).setup().get();
        answerMacAddress(screen, switchOnWhenAsked(screen));
        Host.until(screen::isFinishing, 10_000);
        assertTrue(new String(bluetoothBytes(), StandardCharsets.ISO_8859_1).contains("Congratulations!"));
    }

    @Test
    public void tilePrintIconSendsTheTicketToEachNetworkPrinterOfTheDepartmentAndClosesTheTile() {
        // Kitchen: seed printer record 1 (80 mm, product types 1 and 2) and a 58 mm printer the
        // user added for it (all product types), both at 127.0.0.1.
        post("SavePrinters", "sMode", "Add", "sRecordID", "3", "sPrinterID", Host.DEVICE_ID, "sPrinterCon", "LOCAL",
                "sStatus", "A", "sPrintOrder", "Y", "sPrintReceipt", "N", "sAlarmBuzzer", "N", "sPrinterType", "3",
                "sPaperSize", "58", "sPrinterName", "Second kitchen printer", "sIP", "127.0.0.1");
        post("AddPrinterDepartment", "sDeviceID", Host.DEVICE_ID, "sPrinterID", "3", "sDepartmentID", "1", "sSelectCheck", "1");
        KDS kds = openKds("1", "N");
        try {
            assertEquals("1003", tileOrderNo(kds)); // the oldest open order comes first
            kds.findViewById(R.id.kdv1Print).performClick();
            assertEquals("1002", tileOrderNo(kds)); // 1003 served: the tile closed
            Intent next = shadowOf(kds).getNextStartedActivity();
            assertEquals(PrintOrder_ET.class.getName(), next.getComponent().getClassName());
        } finally {
            kds.stopTask();
        }
        long readers = readers();
        PrintOrder_ET screen = Robolectric.buildActivity(PrintOrder_ET.class).setup().get();
        Host.until(() -> screen.isFinishing() && printer.jobs().size() == 2, 20_000);

        assertTrue(screen.isFinishing());
        List<byte[]> jobs = printer.jobs();
        assertEquals(2, jobs.size());
        // Record 1, ORDER80: logo, owner, order no, date, user, device, line, department, table,
        // order type, customer, line = 12; Green curry + 1 option + separator = 3; Noodle soup
        // + 6 options + remark + separator = 9 (Hot coffee and Coconut ice cream are other
        // departments' lines); line, total, line = 3. Buzzer on.
        assertTicket(jobs.get(0), 72, 27, new byte[] {0x0A, 0x1D, 0x56, 0x42, 0x01, 0x0A, 0x1B, 0x42, 0x03, 0x03, 0x1B, 0x40});
        // Record 3, ORDER58: no logo, device, customer or separators between items: 9 + 2 + 8 + 3.
        assertTicket(jobs.get(1), 48, 22, new byte[] {0x0A, 0x1D, 0x56, 0x42, 0x01, 0x0A, 0x1B, 0x40});
        Host.until(() -> readers() == readers, 3000); // each printer's status reader has stopped
        assertEquals(readers, readers());
    }

    @Test
    public void bluetoothDepartmentsTicketGoesThroughPrintOrderBt() throws Exception {
        bluetoothPrinter();
        // The address PrintTest_BT saved when this printer's test page was printed.
        app.getSharedPreferences("Bluetooth", Context.MODE_PRIVATE).edit().putString("prfMacAddress", BT_MAC).commit();
        KDS kds = openKds("2", "N"); // Bar: printer record 2, type 4 (Bluetooth), 58 mm
        try {
            assertEquals("1005", tileOrderNo(kds));
            kds.findViewById(R.id.kdv1Print).performClick();
            Intent next = shadowOf(kds).getNextStartedActivity();
            assertEquals(PrintOrder_BT.class.getName(), next.getComponent().getClassName());
        } finally {
            kds.stopTask();
        }
        PrintOrder_BT screen = Robolectric.buildActivity(PrintOrder_BT.class).setup().get();
        answerMacAddress(screen);
        Host.until(() -> screen.isFinishing(), 15_000);

        assertTrue(screen.isFinishing());
        byte[] job = bluetoothBytes();
        assertStartsWith(INIT, job);
        // ORDER58: owner, order no, date, user, line, department, table, order type, line = 9;
        // Orange juice = 1 (its Kitchen lines are left out); line, total, line = 3.
        List<int[]> images = rasters(job);
        assertEquals(13, images.size());
        for (int[] image : images) assertEquals(48, image[0]); // 384 dots
        assertEndsWith(new byte[] {0x1D, 0x56, 0x42, 0x01, 0x1B, 0x40}, job);
    }

    @Test
    public void ticketWithBluetoothSwitchedOffAsksToSwitchItOnFirst() throws Exception {
        bluetoothPrinter();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.getSharedPreferences("Bluetooth", Context.MODE_PRIVATE).edit().putString("prfMacAddress", BT_MAC).commit();
        queue("1005", "2", "Bar");
        PrintOrder_BT screen = Robolectric.buildActivity(PrintOrder_BT.class).setup().get();
        answerMacAddress(screen, switchOnWhenAsked(screen));
        Host.until(screen::isFinishing, 15_000);
        assertEquals(13, rasters(bluetoothBytes()).size()); // the Bar ticket, as above
    }

    @Test
    public void anOrderFormatThatCannotBeReadPrintsNoTicket() throws Exception {
        // The stand-in on seed data whose format rows lack SeparateItem.
        Path data = Files.createTempDirectory("data");
        for (File f : new File("stubs/data").listFiles()) Files.copy(f.toPath(), data.resolve(f.getName()));
        Path formats = data.resolve("print_formats.tsv");
        Files.writeString(formats, Files.readString(formats).replace("SeparateItem", "Separate"));
        PosServer broken = PosServer.start(0, data);
        try {
            app.getSharedPreferences("RestaurantServerPref", Context.MODE_PRIVATE).edit()
                    .putString("prfServerName", "127.0.0.1:" + broken.port()).commit();
            // Bluetooth: PrintOrder_BT
            bluetoothPrinter();
            app.getSharedPreferences("Bluetooth", Context.MODE_PRIVATE).edit().putString("prfMacAddress", BT_MAC).commit();
            queue("1005", "2", "Bar");
            PrintOrder_BT bt = Robolectric.buildActivity(PrintOrder_BT.class).setup().get();
            answerMacAddress(bt);
            Host.until(bt::isFinishing, 15_000);
            assertTrue(bt.isFinishing());
            assertEquals(0, rasters(bluetoothBytes()).size());
            // Network: PrintOrder_ET
            queue("1003", "1", "Kitchen");
            PrintOrder_ET et = Robolectric.buildActivity(PrintOrder_ET.class).setup().get();
            Host.until(() -> et.isFinishing() && printer.jobs().size() == 1, 15_000);
            assertTrue(et.isFinishing());
            assertEquals(0, rasters(printer.jobs().get(0)).size());
            assertEquals(app.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
        } finally {
            broken.stop();
        }
    }

    @Test
    public void autoPrintPrintsTheUnprintedOrderAndServesIt() throws Exception {
        KDS kds = openKds("1", "Y");
        try {
            assertEquals("1003", tileOrderNo(kds)); // Print "N": not printed yet
            Host.until(() -> shadowOf(kds).peekNextStartedActivity() != null, 3000); // about 1 s after the load
            Intent next = shadowOf(kds).getNextStartedActivity();
            assertEquals(PrintOrder_ET.class.getName(), next.getComponent().getClassName());
        } finally {
            kds.stopTask();
        }
        String open = Host.post(server, "GetKitchenDisplay", "sDepartmentID", "1");
        assertTrue(open, !open.contains("\"1003\"") && open.contains("\"1002\""));
        PrintOrder_ET screen = Robolectric.buildActivity(PrintOrder_ET.class).setup().get();
        Host.until(() -> screen.isFinishing() && printer.jobs().size() == 1, 15_000);
        assertEquals(1, printer.jobs().size());
        assertEquals(27, rasters(printer.jobs().get(0)).size()); // order 1003's Kitchen ticket
    }

    @Test
    public void cancelClosesTheBluetoothPrintScreenWithoutPrinting() throws Exception {
        bluetoothPrinter();
        PrintOrder_BT screen = Robolectric.buildActivity(PrintOrder_BT.class).setup().get();
        screen.findViewById(R.id.ptdButCancel).performClick();
        Host.until(() -> screen.isFinishing(), 5_000);
        assertTrue(screen.isFinishing());
        assertEquals(0, bluetoothBytes().length);
    }

    // ---- helpers ----

    /** KDS on one department, auto print on ("Y") or off, after its first load. */
    private KDS openKds(String department, String autoPrint) {
        app.getSharedPreferences("RestaurantKDsInfo", Context.MODE_PRIVATE).edit()
                .putString("prfDepartment", department).putString("prfAutoPrint", autoPrint).commit();
        KDS kds = Robolectric.buildActivity(KDS.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return kds;
    }

    /** The order KDS hands to the print screens. */
    private void queue(String order, String department, String name) {
        app.getSharedPreferences("RestaurantPrintOrderQueue", Context.MODE_PRIVATE).edit().putString("prfPrintPath", "LOCAL")
                .putString("prfDocNo", order).putString("prfDepartmentID", department).putString("prfDepartmentName", name).commit();
    }

    /** The printers' status readers of PrintOrder_ET still running. */
    private static long readers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof PrintOrder_ET.revMsgThread).count();
    }

    /** A job that starts with ESC @, holds that many raster images of that width (bytes per row) and ends with the tail (the cut). */
    private static void assertTicket(byte[] job, int width, int images, byte[] tail) {
        assertStartsWith(INIT, job);
        List<int[]> found = rasters(job);
        assertEquals(images, found.size());
        for (int[] image : found) assertEquals(width, image[0]);
        assertEndsWith(tail, job);
    }

    /** Posts to a script of the POS server stand-in, as the app's other screens do. */
    private void post(String script, String... params) {
        assertEquals("1", Host.post(server, script, params));
    }

    private static String tileOrderNo(KDS kds) {
        return ((TextView) kds.findViewById(R.id.kdv1OrderNo)).getText().toString();
    }

    /** The printer's details as Printers and PrintersEdit hand them to the test page screens. */
    private void handOnPrinter(String paperSize, String name, String address, String buzzer) {
        app.getSharedPreferences("RestaurantPrinterParameter", Context.MODE_PRIVATE).edit()
                .putString("prfPaperSize", paperSize).putString("prfPrinterName", name)
                .putString("prfPrintAddress", address).putString("prfAlarmBuzzer", buzzer)
                .putString("prfDriverID", "ESCPOS").commit();
    }

    /** The host's part: an enabled adapter with the seed printer bonded; its socket's bytes are read as they come. */
    private void bluetoothPrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BT_MAC);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = sink.read(buf)) > 0; ) {
                    synchronized (bluetooth) {
                        bluetooth.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // the app closed the socket
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private byte[] bluetoothBytes() {
        synchronized (bluetooth) {
            return bluetooth.toByteArray();
        }
    }

    /** Runs GetMacAddress, which the print screen started for a result, and hands its answer back. */
    private static void answerMacAddress(Activity screen) {
        answerMacAddress(screen, shadowOf(screen).getNextStartedActivityForResult());
    }

    private static void answerMacAddress(Activity screen, ShadowActivity.IntentForResult asked) {
        assertEquals(GetMacAddress.class.getName(), asked.intent.getComponent().getClassName());
        GetMacAddress picker = Robolectric.buildActivity(GetMacAddress.class, asked.intent).setup().get();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The user's part with Bluetooth off: the screen asks to switch it on, and the user agrees. The address request started before it. */
    private static ShadowActivity.IntentForResult switchOnWhenAsked(Activity screen) {
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult(); // the last one started
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** The GS v 0 raster images of a job, each as {bytes per row, rows, black dots}. */
    private static List<int[]> rasters(byte[] job) {
        List<int[]> found = new ArrayList<>();
        for (int i = 0; i + 8 <= job.length; i++) {
            if (job[i] == 0x1D && job[i + 1] == 0x76 && job[i + 2] == 0x30) {
                int width = (job[i + 4] & 0xFF) | (job[i + 5] & 0xFF) << 8;
                int rows = (job[i + 6] & 0xFF) | (job[i + 7] & 0xFF) << 8;
                int black = 0;
                for (int k = i + 8; k < i + 8 + width * rows; k++) black += Integer.bitCount(job[k] & 0xFF);
                found.add(new int[] {width, rows, black});
                i += 7 + width * rows;
            }
        }
        return found;
    }

    private static void assertStartsWith(byte[] head, byte[] job) {
        assertArrayEquals(head, Arrays.copyOf(job, head.length));
    }

    private static void assertEndsWith(byte[] tail, byte[] job) {
        assertArrayEquals(tail, Arrays.copyOfRange(job, Math.max(0, job.length - tail.length), job.length));
    }
}
