/*
 * Drives the KDS activity under Robolectric against a PosServer started fresh before each test,
 * then reads the screen back through its eighteen tile slots. Slot views are found by resource
 * name: "kdv" plus the slot number plus a part name. Each test changes preferences or server data
 * before it builds the screen, because setup() already performs the first load. The helpers find a
 * tile by order number and department, read its texts and list rows, rebuild the expected age
 * colour from the placing time, ask the server for a line's served marks, and play a pull gesture.
 * After each test, any screen's timed polling is stopped before the server goes down.
 */
package biz.syriro.restaurant.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import standin.PosServer;

/** KDS opened directly against the POS stand-in (seed orders in stubs/data/orders.tsv). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KdsOrdersTest {
    /**
     * Created anew for each test; addOrder and post calls in the tests change or read its data.
     */
    private PosServer server;
    /**
     * Set only by tests that build the screen through this field. It stays null in
     * aClosedScreenPollsNoMore, so stop() skips stopTask there.
     */
    private KDS kds;
    /**
     * Taken before the server starts, so the tests can treat seeded order 1003 as placed eight
     * minutes before this moment.
     */
    private LocalDateTime started;

    @Before
    public void startServer() throws Exception {
        started = LocalDateTime.now();
        server = Host.startServer();
    }

    @After
    public void stop() {
        // The screen's timed polls are stopped first, then the server.
        if (kds != null) kds.stopTask();
        server.stop();
    }

    @Test
    public void showsATilePerOpenOrderAndDepartment() {
        // setup() takes the activity through create, start and resume, and the tiles are checked
        // straight after it.
        kds = Robolectric.buildActivity(KDS.class).setup().get();

        assertEquals(kds.getString(R.string.kds), kds.getSupportActionBar().getTitle().toString());
        // tile() returns 0 when no visible slot shows this order for this department.
        assertEquals(0, tile("1005", "Kitchen")); // served there
        int n = tile("1003", "Kitchen"); // 8 minutes old, 4 persons, one line served
        assertEquals("T5(4)", text(n, "TableName"));
        assertEquals("Kitchen", text(n, "DepartmentName"));
        assertEquals("Dine in (2)", text(n, "OrderType"));
        assertEquals("Anna", text(n, "UserName"));
        // Two placing times are accepted because a minute boundary may fall between test start and
        // now. For example, a start of 10:00:59 and a now of 10:01:00 give 09:52 and 09:53.
        LocalDateTime placed = started.minusMinutes(8), now = LocalDateTime.now();
        assertTrue(text(n, "DateTime"), Arrays.asList(dmy(placed), dmy(now.minusMinutes(8)))
                .contains(text(n, "DateTime")));
        // Three (placed, now) pairs cover whenever the screen computed the colour. An eight-minute
        // age within one hour gives an HHmmss difference of 800, which is orange. Placed 09:55:00
        // and now 10:03:00 give 100300 - 95500 = 4800, which is red.
        assertTrue(Arrays.asList(colour(placed, started), colour(placed, now), colour(now.minusMinutes(8), now))
                .contains(((ColorDrawable) view(n, "ItemH").getBackground()).getColor()));
        ListView lines = view(n, "ListView");
        // Expected row layout: the product with its choices, " x " and the quantity, then a line
        // of options after " + " and a remark after " * ".
        assertEquals("Green curry Chicken x 1\n + Extra rice", row(lines, 0).getText().toString());
        // getChildAt reads the laid-out row view, while isItemChecked below reads the list's own
        // checked state.
        assertTrue(((CheckedTextView) lines.getChildAt(0)).isChecked());
        assertEquals("Noodle soup Pork/Big x 2\n + No bean sprouts, Extra chili, Less salt, No garlic, Add egg,"
                + " Add meatball\n * Pack soup apart", row(lines, 1).getText().toString());
        assertFalse(lines.isItemChecked(1));

        lines = view(tile("1002", "Kitchen"), "ListView"); // its omelette was cancelled
        assertEquals("Pad thai Shrimp x 1\n * No peanuts", row(lines, 0).getText().toString());
        // A cancelled line keeps its row, with quantity 0, red text and strike-through. The live
        // row above it has no strike flag, so the flag is set per row.
        CheckedTextView cancelled = row(lines, 1);
        assertEquals("Omelette x 0", cancelled.getText().toString());
        assertEquals(Color.RED, cancelled.getCurrentTextColor());
        assertTrue((cancelled.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(0, row(lines, 0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void aChosenDepartmentShowsOnlyItsOrdersAndTheTitleNamesIt() {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the department is saved before the activity reads it
        // during setup(). Department "1" is the one the title then names Kitchen.
        app.getSharedPreferences("RestaurantKDsInfo", Context.MODE_PRIVATE).edit().putString("prfDepartment", "1").commit();
        kds = Robolectric.buildActivity(KDS.class).setup().get();

        assertEquals(kds.getString(R.string.kds) + " (Kitchen)", kds.getSupportActionBar().getTitle().toString());
        assertTrue(tile("1003", "Kitchen") > 0);
        // The same order's Bar part is hidden while the Kitchen filter is set.
        assertEquals(0, tile("1003", "Bar"));
    }

    @Test
    public void aNewOrderShowsOnTheNextPollWithTheBellAndWakesTheScreen_pullPollsAtOnce() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the bell can be found and
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        kds = Robolectric.buildActivity(KDS.class).setup().get();
        // The screen is reported as off, so the wake lock taken for the new order is what turns it
        // on.
        shadowOf((PowerManager) kds.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Players made during setup() are counted here, so only the player made by the next poll
        // adds to the count.
        int rung = players.size();

        // The order's header row and its one line row, tab-separated in the server's row format.
        server.addOrder("3001\t0\tDine in\t9\tT9\t2\tDara\tPOS01\t\t\tO\tN",
                "3001\t1\t1\t1\tPad see ew\t1\t70.00\t\t\t\t\t\t\t\t\t\t\t0\tN");
        Host.idleFor(5000); // one poll (every 4 s) and some

        assertEquals("Pad see ew x 1", row(view(tile("3001", "Kitchen"), "ListView"), 0).getText().toString());
        ShadowMediaPlayer bell = players.get(players.size() - 1);
        // Exactly one new player means the bell was created once for the one new order.
        assertEquals(rung + 1, players.size());
        assertEquals(R.raw.happy_bell, bell.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, bell.getState());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        kds.stopTask(); // no more timed polls: only the pull can show the next order
        server.addOrder("3002\t0\tTake away\t0\tTA9\t0\tDara\tPOS01\t\t\tO\tN",
                "3002\t1\t2\t4\tCola\t1\t20.00\t\t\t\t\t\t\t\t\t\t\t0\tN");
        // A pull on the tiles' container; the order can only appear through the reload this pull
        // starts.
        pullDown(kds.findViewById(R.id.kdvRetBody));
        assertEquals("TA9", text(tile("3002", "Bar"), "TableName"));
    }

    @Test
    public void theCloseIconServesThatOrdersDepartmentAndTheTileGoes() {
        kds = Robolectric.buildActivity(KDS.class).setup().get();

        view(tile("1003", "Kitchen"), "Close").performClick();

        assertEquals(0, tile("1003", "Kitchen")); // the screen reloaded from the server
        // Only the Kitchen part of the order was served; its Bar part still has a tile.
        assertTrue(tile("1003", "Bar") > 0);
    }

    @Test
    public void tappingALineTogglesItsServedMarkOnTheServerAndVibrates() throws Exception {
        kds = Robolectric.buildActivity(KDS.class).setup().get();
        ListView lines = view(tile("1003", "Kitchen"), "ListView");

        lines.performItemClick(lines.getChildAt(0), 0, 0); // served: unmark it
        // itemServ lists department 1's served marks in the server's row order. The first line was
        // served and is now cleared, so both marks are 0.
        assertEquals("[0, 0]", itemServ("1003", "1"));
        lines = view(tile("1002", "Kitchen"), "ListView");
        // On an unserved line the same tap does the reverse and sets the mark.
        lines.performItemClick(lines.getChildAt(0), 0, 0);

        assertEquals("[1, 0]", itemServ("1002", "1"));
        assertTrue(((CheckedTextView) lines.getChildAt(0)).isChecked());
        Vibrator vibrator = (Vibrator) kds.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void thePlayIconSpeaksTheOrdersLines() {
        kds = Robolectric.buildActivity(KDS.class).setup().get();
        // SUCCESS is delivered to the screen's init listener by hand before Play is tapped.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        view(tile("1001", "Bar"), "Play").performClick();

        // One utterance holding the product, its option and the quantity.
        assertEquals(Arrays.asList("Iced tea Less sugar 2"),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

    @Test
    public void anUnreachableServerShowsTheNetworkToastAndKdsStays() {
        // Stopped before the screen is built, so the very first load fails.
        server.stop();
        kds = Robolectric.buildActivity(KDS.class).setup().get();

        assertEquals(kds.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
        assertFalse(kds.isFinishing());
    }

    @Test
    public void faultyRepliesKeepKdsUp_anUnreadableDateShowsWhite_aLineMissingAFieldEmptiesItsTile() throws Exception {
        // A concurrent map, because the replies are replaced mid-test while the canned server may
        // read them from its own thread.
        Map<String, String> replies = new ConcurrentHashMap<>();
        JSONArray orders = new JSONArray();
        // Nineteen orders, one more than the eighteen slots. Order 1 has an empty DocDate; the
        // rest carry a date on a past day.
        for (int n = 1; n <= 19; n++) orders.put(order(String.valueOf(n), n == 1 ? "" : "2020-01-01 10:00:00", "10.00"));
        orders.getJSONObject(18).remove("UserName"); // the 19th order has no tile
        replies.put("GetKitchenDisplay", orders.toString());
        // A detail line with every field the screen reads, all as strings.
        JSONObject line = new JSONObject().put("Item", "1").put("ItemNo", "1").put("ProductName", "Soup")
                .put("OrderQty", "1").put("OrderPrice", "10.00").put("Remark", "").put("ItemServ", "0");
        for (String field : new String[] {"ChoiceValue1", "ChoiceValue2", "ChoiceValue3", "OptionName1",
                "OptionName2", "OptionName3", "OptionName4", "OptionName5", "OptionName6"}) line.put(field, "");
        // Copied through its JSON text, so removing ItemServ leaves the first line whole.
        JSONObject noServ = new JSONObject(line.toString());
        noServ.remove("ItemServ");
        // Every order's details get this same pair of lines, one of them without ItemServ.
        replies.put("GetOrderDetailDepartment", new JSONArray().put(line).put(noServ).toString());
        HttpServer http = Host.cannedServer(replies);
        try {
            kds = Robolectric.buildActivity(KDS.class).setup().get();

            // All eighteen slots are shown, yet every list is empty, because each order's details
            // include the line missing ItemServ.
            for (int n = 1; n <= 18; n++) {
                assertEquals(View.VISIBLE, view(n, "Item").getVisibility());
                assertEquals(0, ((ListView) view(n, "ListView")).getCount());
            }
            // The empty DocDate gives a white header.
            assertEquals(Color.WHITE, ((ColorDrawable) view(1, "ItemH").getBackground()).getColor());
            // A date on another day gives red, as in colour().
            assertEquals(kds.getColor(R.color.RedAlert), ((ColorDrawable) view(2, "ItemH").getBackground()).getColor());
            Host.idleFor(5000); // a poll of the same orders
            assertFalse(kds.isFinishing());
            // The 19th complete, and a new order whose total is empty: the poll and the reload toast.
            orders.getJSONObject(18).put("UserName", "Anna");
            // JSONArray.put returns the same array, so the reply now holds all twenty orders.
            replies.put("GetKitchenDisplay", orders.put(order("20", "2020-01-01 10:00:00", "")).toString());
            // Cleared, so the toast read next can only come from this poll.
            ShadowToast.reset();
            Host.idleFor(5000);
            // The network toast is expected here even though the canned server answered.
            assertEquals(kds.getString(R.string.error_can_not_connect_to_network), ShadowToast.getTextOfLatestToast());
            assertFalse(kds.isFinishing());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aClosedScreenPollsNoMore() {
        // A local controller, so the field stays null and stop() calls no stopTask.
        ActivityController<KDS> screen = Robolectric.buildActivity(KDS.class).setup();
        // The screen is taken through pause, stop and destroy, as when it is closed.
        screen.pause().stop().destroy();
        // Stopped after the screen closed, so any poll still running would fail and toast, as on
        // first load.
        server.stop();
        ShadowToast.reset();

        Host.idleFor(5000);

        // No toast within 5 s, longer than one 4 s poll interval.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A row of GetKitchenDisplay's reply. */
    private static JSONObject order(String orderNo, String docDate, String total) throws Exception {
        // Every value is a string. Only docDate and total vary between calls, and either may be
        // empty.
        return new JSONObject().put("OrderID", orderNo).put("OrderTypeName", "Dine in").put("TableNo", "1")
                .put("TableName", "T1").put("PersonQTY", "0").put("Print", "Y").put("DMY", "01/01/2020 10:00")
                .put("DocDate", docDate).put("UserName", "Anna").put("DepartmentID", "1").put("Description", "Kitchen")
                .put("TotalAmount", total);
    }

    /** The slot (1-18) showing that order's department, 0 when none does. */
    private int tile(String orderNo, String department) {
        // Scans slots 1 to 18 and returns the first visible slot whose order number and department
        // both match.
        for (int n = 1; n <= 18; n++)
            if (view(n, "Item").getVisibility() == View.VISIBLE && text(n, "OrderNo").equals(orderNo)
                    && text(n, "DepartmentName").equals(department)) return n;
        return 0;
    }

    private <T extends View> T view(int n, String name) {
        // Slot 0 fails here with a clear message, so a missing tile is not met later as a null
        // view.
        assertTrue("no such tile", n > 0);
        // For example, slot 3 and "ListView" look up the id named kdv3ListView.
        return kds.findViewById(kds.getResources().getIdentifier("kdv" + n + name, "id", kds.getPackageName()));
    }

    private String text(int n, String name) {
        return ((TextView) view(n, name)).getText().toString();
    }

    /** The row as the tile's list draws it (rows below the tile's fold have no child view yet). */
    private static CheckedTextView row(ListView list, int i) {
        // Passing null as the recycled view makes the adapter build a new row on each call.
        return (CheckedTextView) list.getAdapter().getView(i, null, list);
    }

    private static String dmy(LocalDateTime t) {
        // The tile's DateTime text: "Date " followed by day/month/year and 24-hour time.
        return "Date " + DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(t);
    }

    /** KDS's age colour: the HHmmss numbers subtracted, red on another day. */
    private int colour(LocalDateTime placed, LocalDateTime now) {
        DateTimeFormatter hms = DateTimeFormatter.ofPattern("HHmmss");
        // HHmmss values are subtracted as plain numbers, not as seconds. Placed 09:58:30 (95830)
        // and now 10:02:00 (100200) give 4370, which is red after three and a half minutes.
        int age = Integer.parseInt(hms.format(now)) - Integer.parseInt(hms.format(placed));
        // Thresholds: another day or 1000 and up is red, 700 is orange, 300 is yellow, and below
        // 300 is white. Five minutes within one hour gives 500, which is yellow.
        int id = !placed.toLocalDate().equals(now.toLocalDate()) || age >= 1000 ? R.color.RedAlert
                : age >= 700 ? R.color.OrangeAlert : age >= 300 ? R.color.YellowAlert : 0;
        return id == 0 ? Color.WHITE : kds.getColor(id);
    }

    /** The ItemServ marks of the order's lines in the department, as the server holds them. */
    private String itemServ(String orderNo, String department) throws Exception {
        JSONArray rows = new JSONArray(Host.post(server, "GetOrderDetailDepartment",
                "sDocNo", orderNo, "sDepartmentID", department));
        List<String> marks = new ArrayList<>();
        // The ItemServ strings in the order of the server's rows.
        for (int i = 0; i < rows.length(); i++) marks.add(rows.getJSONObject(i).getString("ItemServ"));
        return marks.toString();
    }

    /**
     * A finger pulling the tiles down. The spinner then waits for its animation's end, which
     * Robolectric never delivers to the view: the host's part is to deliver it.
     */
    private void pullDown(ViewGroup swipe) throws Exception {
        // Every event shares the same down time, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger starts near the top. Twenty moves of 40 px, 10 ms apart, end at y 810, and
        // the lift comes at 250 ms.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 20; i++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 810, 0));
        // onAnimationEnd is a protected View method, so it is reached by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Each ImageView child of the container receives the call.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i) instanceof ImageView) animationEnd.invoke(swipe.getChildAt(i)); // the spinner
        // Runs the work the refresh queued on the main looper, including the reload.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
