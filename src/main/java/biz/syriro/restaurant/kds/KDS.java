/*
 * Shows a kitchen display: a java.util.Timer posts doRefresh to the UI thread every _delayTime ms.
 * doRefresh redraws when the server's order count, or any order's total, differs from the snapshot
 * that doShowOrder left in _intL1Count and kdTotalAmount. doShowOrder fills up to eighteen card
 * slots, each through doColorItemN for the age colour, doBuildItemN for the header and buttons,
 * and doGetOrderItemN for the item list; doGetOrderItemN leaves its line count in otRecordItemN
 * for doBuildItemN to read. doInitial must run first, because it builds DefaultBaseUrl and looks
 * up the card views. Menu actions change settings or leave the screen.
 */
package biz.syriro.restaurant.kds;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KDS extends AppCompatActivity {
    /**
     * Obtained in doInitial; doWakeUp asks it whether the screen is interactive and creates its
     * wake lock from it.
     */
    private PowerManager pm;
    /**
     * Connection, user and department settings copied out of the preference files in doInitial.
     * DefaultBaseUrl is derived there from the server name, app root and version, and every server
     * call in this class starts from it.
     */
    private String DefaultDatabaseName,DefaultBaseUrl,DefaultBaseVer,DefaultServerType,DefaultDeviceID,DefaultCache,
            DefaultUserName,DefaultGroupName,DefaultSpeak,DefaultDepartmentID,DefaultNotificationSound,
            DefaultPrintOrderPath,DefaultPrintReceiptPath,DefaultPrintPath,DefaultAppRoot,DefaultToolTip;
    private String DefaultServerName, DefaultAvatar, DefaultRemember, DefaultUserType, DefaultUserLevel, DefaultUserGroup;
    /**
     * Holds "N" until doInitial reads prfAutoPrint. With "Y", doShowOrder prints and marks served
     * the first listed order whose Print flag is "N", and doInitial shows the auto-mode icon.
     */
    private String DefaultAutoPrint = "N";
    /**
     * Created by doSetupSpeak and used by doSpeak; doSetActionSound builds a new engine each time
     * the speak setting flips.
     */
    private TextToSpeech toSpeech;
    /**
     * Shown while leaving for the server or printer settings screens.
     */
    private ProgressDialog progressDialog;
    /**
     * spfPrintOrderQueue is the preference file that doPrintOrder writes print jobs into.
     * pstPassthrough records the calling and called screen names. spfKDsInfo holds this screen's
     * own settings: department, sound, speak, tool tip and auto print.
     */
    private SharedPreferences spfUserInfo,spfKDsInfo,spfServerInfo,spfPrintOrderQueue,pstPassthrough;
    /**
     * Rebuilt by each doRefresh, holding only each order's TotalAmount in server order.
     */
    private ArrayList<HashMap<String, String>> ar2OrderView;
    /**
     * At most one player is kept. SoundMoreThan and the media preview both call stopPlaying, which
     * stops, releases and clears it, before creating the next one.
     */
    private MediaPlayer mp;
    /**
     * Item lists of the order cards, looked up in doInitial; card n uses kdvnListView, and
     * doGetOrderItemN sets its adapter.
     */
    private ListView kdv1ListView,kdv2ListView,kdv3ListView,kdv4ListView,kdv5ListView,kdv6ListView,kdv7ListView,
            kdv8ListView,kdv9ListView,kdv10ListView,kdv11ListView,kdv12ListView,kdv13ListView,kdv14ListView,kdv15ListView,
            kdv16ListView,kdv17ListView,kdv18ListView,kdv19ListView,kdv20ListView;
    /**
     * Item-list adapters, replaced by a new instance every time the matching doGetOrderItemN runs.
     */
    private ArrayAdapter kdv1Adapter,kdv2Adapter,kdv3Adapter,kdv4Adapter,kdv5Adapter,kdv6Adapter,kdv7Adapter,kdv8Adapter;
    private ArrayAdapter kdv9Adapter,kdv10Adapter,kdv11Adapter,kdv12Adapter,kdv13Adapter,kdv14Adapter,kdv15Adapter,
            kdv16Adapter,kdv17Adapter,kdv18Adapter,kdv19Adapter,kdv20Adapter;
    /**
     * Pull-to-refresh container around the cards; its listener is set in onRefresh.
     */
    private SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * kdTotalAmount is the per-order TotalAmount snapshot from the last doShowOrder and is null
     * before the first one. k2TotalAmount is the same column from the latest doRefresh. Index i in
     * both is the i-th order in server order, so the two line up only when the counts match.
     */
    private String[] kdTotalAmount, k2TotalAmount;
    // Empty until the department list loads, so the dialog's spinner can be built when it can't.
    private String[] dpDescription = {}, dpRecordID;
    /**
     * Its single background thread only posts doTask to the UI thread. Once stopTask cancels it,
     * it cannot be scheduled again.
     */
    Timer myTimer = new Timer();
    /**
     * Poll period in milliseconds: 4000 gives one doRefresh about every four seconds.
     */
    int _delayTime = 4000;
    String _First="Y";
    /**
     * Sums of TotalAmount. L1 covers the orders drawn by doShowOrder and L2 the orders read by the
     * latest doRefresh; each is reset at the start of its method.
     */
    private float L1_TotalAmount,L2_TotalAmount;
    /**
     * Action bar, fetched in doInitial; doChangeTitle appends the department name to its title.
     */
    private ActionBar ab;
    /**
     * Print-queue values read in doInitial; doPrintOrder copies queDocStatus and queCallFrom into
     * each new job it stores.
     */
    private String queDocNo, queDocStatus, queCallFrom, queDepartmentID, queDepartmentName;
    /**
     * Audio cursor opened by doSearchMediaFile. It is kept in a field because the dialog's
     * listeners move it and close it after that method has returned.
     */
    private Cursor cursor;
    private ImageView imgAvatar;
    /**
     * imgAutoPrint is visible only while auto print is "Y". imgMsgClose is the tool-tip close icon
     * and toggles the tool tip through onToolTip.
     */
    private ImageView imgAutoPrint, imgMsgClose;
    /**
     * Number of departments the server returned in doGetDepartmentList. The spinner holds
     * intMaxItem + 2 entries, so 3 departments give 5 entries.
     */
    private int intMaxItem;
    /**
     * Product image folder address, built in doInitial from the server name, app root and database
     * name.
     */
    private String ImageLocation;
    /**
     * Print path read from the queue preferences at start-up; "NETWORK" when none is stored.
     */
    private String quePrintPath;
    private String rCallFrom;
    private String rPackages;
    /**
     * Line count of the order on card 1. doGetOrderItem1 sets it to 0 before fetching and to the
     * row count after, and doBuildItem1 reads it straight after that call for the "(n)" in the
     * order-type label. doSpeakItem also writes it.
     */
    private int otRecordItem1 = 0;
    /**
     * The same role for card 2. Each card slot up to 18 has its own counter, so one card's fetch
     * never changes another card's label.
     */
    private int otRecordItem2 = 0;
    private int otRecordItem3 = 0;
    private int otRecordItem4 = 0;
    private int otRecordItem5 = 0;
    private int otRecordItem6 = 0;
    private int otRecordItem7 = 0;
    private int otRecordItem8 = 0;
    private int otRecordItem9 = 0;
    private int otRecordItem10 = 0;
    private int otRecordItem11 = 0;
    private int otRecordItem12 = 0;
    private int otRecordItem13 = 0;
    private int otRecordItem14 = 0;
    private int otRecordItem15 = 0;
    private int otRecordItem16 = 0;
    private int otRecordItem17 = 0;
    private int otRecordItem18 = 0;

    // Variable
    private int _intL2Count = 0;
    /**
     * Order count from the last doShowOrder. doRefresh stores the fresh count in _intL2Count and
     * compares the two to choose between a redraw with sound, a silent redraw, or nothing.
     */
    private int _intL1Count = 0;
    // Count down,up
    private int _intYellow;
    /**
     * Age thresholds for doCalcDate, set in doInitial to 300, 700 and 1000. They are compared
     * against a difference of HHmmss numbers, so within one clock hour they mean 3, 7 and 10
     * minutes.
     */
    private int _intOrange;
    private int _intRed;
    // Passthrough
    private String pstCallFrom,pstCallTo;
    // Printing Status
    private String _strDepartmentID, _strDepartmentName, _strPrinterType;
    /**
     * After doShowOrder they hold the IDs of the last order in the list, whichever card it landed
     * on.
     */
    private String __strOrderID, __strDepartmentID;
    /**
     * Rows from the last doGetDepartmentList in server order, without the two fixed spinner
     * entries that are placed around them.
     */
    private ArrayList<HashMap<String, String>> arDepartmentList;
    /**
     * Spinner of the department dialog. It is set each time doSelectDepartment opens the dialog,
     * and doGetDepartmentList and onItemSelect both use it.
     */
    private Spinner SpnDepartment;
    /**
     * Root layout of each order card. doHideAllLayout hides all of them, and doShowOrder shows
     * card n+1 for the order at index n.
     */
    private RelativeLayout kdv1Item,kdv2Item,kdv3Item,kdv4Item,kdv5Item,kdv6Item,kdv7Item,kdv8Item,kdv9Item;
    private RelativeLayout kdv10Item,kdv11Item,kdv12Item,kdv13Item,kdv14Item,kdv15Item,kdv16Item,kdv17Item,kdv18Item,kdv19Item,kdv20Item;
    /**
     * Card header areas, coloured by doColorItemN together with the card's item list.
     */
    private RelativeLayout kdv1ItemH,kdv2ItemH,kdv3ItemH,kdv4ItemH,kdv5ItemH,kdv6ItemH,kdv7ItemH,kdv8ItemH,kdv9ItemH;
    private RelativeLayout kdv10ItemH,kdv11ItemH,kdv12ItemH,kdv13ItemH,kdv14ItemH,kdv15ItemH,kdv16ItemH,kdv17ItemH,kdv18ItemH;
    /**
     * Bottom cutter images of the cards, swapped to the drawable that matches the age colour.
     */
    private ImageView kdv1Underline2,kdv2Underline2,kdv3Underline2,kdv4Underline2,kdv5Underline2,kdv6Underline2,kdv7Underline2,kdv8Underline2,kdv9Underline2;
    private ImageView kdv10Underline2,kdv11Underline2,kdv12Underline2,kdv13Underline2,kdv14Underline2,kdv15Underline2,kdv16Underline2,kdv17Underline2,kdv18Underline2;

    /**
     * Tool-tip banner, shown when DefaultToolTip is "Y".
     */
    private View layMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before doInitial, which looks up every card view by ID.
        setContentView(R.layout.kds_landscape);
        // Refresh Layout
        mySwipeRefreshLayout = findViewById(R.id.kdvRetBody);
        // Do setup
        doInitial();
        // Started only after doInitial, because the first tick comes 1 ms later and needs
        // DefaultBaseUrl and the card views.
        doTimingRefresh();
        onRefresh();
        // Speech setup does not depend on the poll; a card's play button uses the engine later
        // through doSpeakItem.
        doSetupSpeak();
        // Needs imgMsgClose, which doInitial looked up.
        onCloseToolTip();
    }

    private void onCloseToolTip(){
        // The close icon only flips the tool-tip setting: from "Y" it becomes "N", the banner
        // hides, and the choice is stored for the next start.
        imgMsgClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolTip();
            }
        });
    }

    /**
     * Registers the pull-to-refresh handler for the card area.
     */
    private void onRefresh(){
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // doRefresh runs synchronously on the UI thread here, so the spinner is
                        // turned off once the whole poll, and any redraw it triggers, has
                        // finished.
                        mySwipeRefreshLayout.setRefreshing(true);
                        doRefresh();
                        mySwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("On start");
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further doRefresh posts to this activity once it is gone. The
        // other stopTask callers in this class are also leaving the screen.
        stopTask();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polls once immediately on each return to the foreground, instead of waiting up to four
        // seconds for the next tick.
        doRefresh();
    }
    // Text to Speech
    private void doSetupSpeak(){
        // Each call makes a new engine; the language is set in onInit once the engine reports its
        // status.
        toSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Uses the device's first preferred language code, such as "en", as returned
                    // by getCurrentLanguage.
                    toSpeech.setLanguage(Locale.forLanguageTag(getCurrentLanguage()));
                } else {
                    // After a failed init a UK locale is still requested, and a toast tells the
                    // user that text to speech is not installed.
                    toSpeech.setLanguage(Locale.UK);
                    Toast.makeText(getApplicationContext(), getText(R.string.not_install_text_to_speech_out), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void doSpeak(String strTextSpeech){
        // QUEUE_ADD appends to whatever is still being spoken, so the lines of one order are read
        // in list order.
        toSpeech.speak(strTextSpeech, TextToSpeech.QUEUE_ADD, null);
        try {
            // Blocks the calling thread for three seconds after queueing. doSpeakItem calls this
            // once per item line, so an order with four lines holds the thread for about twelve
            // seconds.
            Thread.sleep(3000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
    private String getCurrentLanguage() {
        // From API 24 the user's ordered locale list is consulted, and its first entry's language
        // code is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return LocaleList.getDefault().get(0).getLanguage();
        } else {
            // Older devices fall back to the language of the single default locale.
            return Locale.getDefault().getLanguage();
        }
    }
    // Do Timing Refresh
    private void doTimingRefresh() {
        // schedule(task, 1, period) runs the first tick after 1 ms and later ones _delayTime
        // apart. The task only posts work, so ticks keep arriving while a slow doRefresh is still
        // running; the posted runs then wait their turn on the UI thread.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerTick();
            }
        }, 1,_delayTime);
    }
    private void timerTick() {
        // Timer ticks arrive on the timer's own thread, but all the view work in doRefresh needs
        // the UI thread.
        runOnUiThread(doTask);
    }
    /**
     * One shared runnable, posted on every tick; it holds no state of its own.
     */
    private final Runnable doTask = new Runnable()
    {
        public void run()
        {
            doRefresh();
        }
    };
    // Stop Task
    protected void stopTask() {
        // Find our task timer object
        if (myTimer != null)
            myTimer.cancel();
    }
    // Do Refresh
    @SuppressWarnings("deprecation")
    private void doRefresh() {
        // Initial
        L2_TotalAmount = 0;
        // Set to "on" when the order count is unchanged but some order's TotalAmount differs from
        // the snapshot; that case still forces a redraw.
        String L2 = "off";
        JSONArray kds = null;
        // URL
        String url = DefaultBaseUrl+"/Scripts/GetKitchenDisplay.php";
        // Same endpoint and parameters as doShowOrder, so the two lists line up index by index.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", DefaultDepartmentID));
        try {
            // A reply that is not a JSON array, or a row without TotalAmount, jumps to the catch
            // below.
            kds = new JSONArray(Utils.getJSONUrl(url, params));
            ar2OrderView = new ArrayList<>();
            k2TotalAmount = new String[kds.length()];
            // Set before the loop, so it already holds the new count if a later row fails to
            // parse.
            _intL2Count = kds.length();
            for (int i = 0; i < kds.length(); i++) {
                JSONObject c = kds.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("kdTotalAmount", c.getString("TotalAmount"));
                ar2OrderView.add(map);
                //Put value
                k2TotalAmount[i] = ar2OrderView.get(i).get("kdTotalAmount");
                //In case item is update.
                float fltTotalAmount2 = Float.valueOf(k2TotalAmount[i]);
                // Accumulates the fresh totals: rows "100", "55.5" and "20" give 175.5.
                L2_TotalAmount = L2_TotalAmount + fltTotalAmount2;
                // Check Qty
                if(_intL1Count == _intL2Count && kdTotalAmount[i] != null){
                    // Reached only when the counts match, so kdTotalAmount holds _intL2Count
                    // entries from the earlier refresh; a row that it failed to read is unset.
                    float fltTotalAmount1 = Float.valueOf(kdTotalAmount[i]);
                    // Compared only at the same index. Earlier totals 100, 50, 20 and fresh totals
                    // 100, 55, 20 differ at index 1, so that entry is updated and L2 turns "on".
                    if(fltTotalAmount1 != fltTotalAmount2) {
                        // Writing the new value into the snapshot keeps the next tick from seeing
                        // the same change again.
                        kdTotalAmount[i] = k2TotalAmount[i];
                        L2 = "on";
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            // The count comparison below still runs, using _intL2Count as it was set before the
            // failure.
            Utils.doNetworkBroken(this);
        }
        // Compare order counts
        if(_intL1Count != _intL2Count){
            // More orders than before, for example 3 becoming 4: redraw, ring the new-order sound,
            // then wake the screen.
            if(_intL2Count>_intL1Count){
                // Show order
                doShowOrder();
                // More Than
                SoundMoreThan();
                // Wake up
                doWakeUp();
            } else if (_intL2Count<_intL1Count){
                // Wake up
                doWakeUp();
                // Show order
                doShowOrder();
                // Fewer orders: the screen is woken and redrawn without the new-order sound, since
                // SoundLessThan plays nothing.
                SoundLessThan();
            }
        } else {
            // An item's total amount changed
            if(L2.equals("on")){
                // Wake up
                doWakeUp();
                // Show order
                doShowOrder();
                // Same count but a changed total, for example an item added to an existing order:
                // redraw without the new-order sound.
                SoundLessThan();
            }
        }
    }

    private void doWakeUp(){
        // A screen that is already interactive needs nothing.
        if (pm.isInteractive()) {
            System.out.println("not sleep");
        } else {
            System.out.println("sleep");
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, rather than
            // only keeping it on. acquire() is called without a timeout.
            PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
            wakeLock.acquire();
        }
    }


    /**
     * Rebuilds every card from a fresh copy of the order list and records the count and totals
     * that doRefresh compares against. The close buttons and the department dialog also call it
     * directly.
     */
    private void doShowOrder() {
        // Every card is hidden first and only the ones filled by this pass are shown again, so a
        // card whose order has left the list disappears.
        doHideAllLayout();
        L1_TotalAmount = 0;
        // Cleared so the title goes back to the plain label when no order in this list belongs to
        // DefaultDepartmentID.
        _strDepartmentName="";
        String url = DefaultBaseUrl + "/Scripts/GetKitchenDisplay.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", DefaultDepartmentID));
        JSONArray data = null;
        try {
            // Same request as doRefresh. A parse error jumps to the catch below, and the cards
            // built up to that point stay shown.
            data = new JSONArray(Utils.getJSONUrl(url, params));
            final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            String[] kdItemNo = new String[data.length()];
            String[] kdOrderID = new String[data.length()];
            String[] kdOrderType = new String[data.length()];
            String[] kdTableNo = new String[data.length()];
            String[] kdTableName = new String[data.length()];
            String[] kdPersonQTY = new String[data.length()];
            String[] kdPrint = new String[data.length()];
            String[] kdDMY = new String[data.length()];
            String[] kdDocDate = new String[data.length()];
            String[] kdUserName = new String[data.length()];
            String[] kdDepartmentID = new String[data.length()];
            String[] kdDepartment = new String[data.length()];
            // New snapshot for doRefresh, sized to this list.
            kdTotalAmount = new String[data.length()];
            // Set before the loop, so the snapshot keeps the full count even if a row fails
            // part-way.
            _intL1Count = data.length();
            for (int i = 0; i < data.length(); i++) {
                float fltTotalAmount1 = 0;
                String strColor ="";
                final JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("kdOrderID", c.getString("OrderID"));
                map.put("kdOrderType", c.getString("OrderTypeName"));
                map.put("kdTableNo", c.getString("TableNo"));
                map.put("kdTableName", c.getString("TableName"));
                map.put("kdPersonQTY", c.getString("PersonQTY"));
                map.put("kdPrint", c.getString("Print"));
                map.put("kdDMY", c.getString("DMY"));
                map.put("kdDocDate", c.getString("DocDate"));
                map.put("kdUserName", c.getString("UserName"));
                map.put("kdDepartmentID", c.getString("DepartmentID"));
                map.put("kdDepartment", c.getString("Description"));
                map.put("kdTotalAmount", c.getString("TotalAmount"));
                arrOrderView.add(map);
                kdItemNo[i] = String.valueOf(i);
                kdOrderID[i] = arrOrderView.get(i).get("kdOrderID");
                kdOrderType[i] = arrOrderView.get(i).get("kdOrderType");
                kdTableNo[i] = arrOrderView.get(i).get("kdTableNo");
                kdTableName[i] = arrOrderView.get(i).get("kdTableName");
                kdPersonQTY[i] = arrOrderView.get(i).get("kdPersonQTY");
                kdPrint[i] = arrOrderView.get(i).get("kdPrint");
                kdDMY[i] = arrOrderView.get(i).get("kdDMY");
                kdDocDate[i] = arrOrderView.get(i).get("kdDocDate");
                kdUserName[i] = arrOrderView.get(i).get("kdUserName");
                kdDepartmentID[i] = arrOrderView.get(i).get("kdDepartmentID");
                kdDepartment[i] = arrOrderView.get(i).get("kdDepartment");
                kdTotalAmount[i] = arrOrderView.get(i).get("kdTotalAmount");

                // TotalAmount is parsed as text, e.g. "120.50" becomes 120.5f. A value that is not
                // a number raises NumberFormatException, caught with the JSONException below.
                fltTotalAmount1 = Float.valueOf(kdTotalAmount[i]);
                // Sums the totals of every listed order, including any past the eighteenth card.
                L1_TotalAmount+=fltTotalAmount1;

                System.out.println("Department ID 01 " + i + DefaultDepartmentID + " : " + kdDepartmentID[i] );
                // The last matching order's department description becomes the title suffix used
                // by doChangeTitle.
                if(DefaultDepartmentID.equals(kdDepartmentID[i])){
                _strDepartmentName = kdDepartment[i];
                }

                // The order at index n goes to card n+1. There are cases for 0 to 17 only, so with
                // 20 orders 18 cards are shown, while all 20 count towards _intL1Count and the
                // totals.
                switch (i) {
                    case 0:
                        kdv1Item.setVisibility(View.VISIBLE);
                        // Colour level from the order's DocDate, then card painting, then card
                        // contents; the same three steps repeat in every case.
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem1(strColor);
                        doBuildItem1(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        // Auto print is checked only for the order on the first card, so at most
                        // one order per pass is printed automatically.
                        if (DefaultAutoPrint.equals("Y")) {
                            if (kdPrint[i].equals("N")) {
                                kdPrint[i] = "Y";
                                // The handler posts to the UI thread; the one-second delay lets
                                // this pass finish drawing before printing starts.
                                Handler handler = new Handler();
                                final int finalI = i;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The runnable reads the arrays at the captured index, so
                                        // it prints, and then marks served, the order that was
                                        // first when this pass ran.
                                        doPrintOrder(kdOrderID[finalI], kdDepartmentID[finalI], kdDepartment[finalI]);
                                        // Marks the order served with "Y". No redraw is done here,
                                        // so the card stays until the next redraw.
                                        doUpdateKDsServ(kdOrderID[finalI], kdDepartmentID[finalI], "Y");
                                    }
                                }, 1000);
                            }
                        }
                        break;
                    case 1:
                        kdv2Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem2(strColor);
                        doBuildItem2(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 2:
                        kdv3Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem3(strColor);
                        doBuildItem3(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 3:
                        kdv4Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem4(strColor);
                        doBuildItem4(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 4:
                        kdv5Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem5(strColor);
                        doBuildItem5(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 5:
                        kdv6Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem6(strColor);
                        doBuildItem6(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 6:
                        kdv7Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem7(strColor);
                        doBuildItem7(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 7:
                        kdv8Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem8(strColor);
                        doBuildItem8(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 8:
                        kdv9Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem9(strColor);
                        doBuildItem9(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 9:
                        kdv10Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem10(strColor);
                        doBuildItem10(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 10:
                        kdv11Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem11(strColor);
                        doBuildItem11(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 11:
                        kdv12Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem12(strColor);
                        doBuildItem12(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 12:
                        kdv13Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem13(strColor);
                        doBuildItem13(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 13:
                        kdv14Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem14(strColor);
                        doBuildItem14(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 14:
                        kdv15Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem15(strColor);
                        doBuildItem15(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 15:
                        kdv16Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem16(strColor);
                        doBuildItem16(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 16:
                        kdv17Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem17(strColor);
                        doBuildItem17(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 17:
                        kdv18Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem18(strColor);
                        doBuildItem18(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                }
                // Overwritten on each pass of the loop, so when it ends they refer to the last
                // listed order.
                __strOrderID = kdOrderID[i];
                __strDepartmentID = kdDepartmentID[i];
            } //End of for loop
        } catch (JSONException | NumberFormatException e) {
            // Cards built before the failing row stay visible.
            Utils.doNetworkBroken(this);
        }
        // Runs on both paths, so the title reflects _strDepartmentName as far as the loop got.
        doChangeTitle();
    }
    /**
     * Paints card 1 for the level from doCalcDate: header and list take the alert colour and the
     * bottom cutter switches to the matching drawable, while "White" restores plain white. Cards
     * are reused across redraws, so painting on every pass keeps an earlier order's colour from
     * sticking.
     */
    private void doColorItem1(String strColor) {
        switch (strColor) {
            case "Red":
                kdv1ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv1ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv1ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv1ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv1ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv1ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv1ItemH.setBackgroundColor(Color.WHITE);
                kdv1ListView.setBackgroundColor(Color.WHITE);
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
    /**
     * Same colour mapping for card 2's header, list and cutter. doCalcDate returns only the four
     * handled strings, so every card 2 that is shown gets repainted.
     */
    private void doColorItem2(String strColor) {
        switch (strColor) {
            case "Red":
                kdv2ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv2ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv2ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv2ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv2ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv2ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv2ItemH.setBackgroundColor(Color.WHITE);
                kdv2ListView.setBackgroundColor(Color.WHITE);
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;

        }
    }
    /**
     * Card 3 version of the colour mapping; a string outside the four levels leaves the card as it
     * was.
     */
    private void doColorItem3(String strColor) {
        switch (strColor) {
            case "Red":
                kdv3ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv3ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv3ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv3ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv3ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv3ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv3ItemH.setBackgroundColor(Color.WHITE);
                kdv3ListView.setBackgroundColor(Color.WHITE);
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
    /**
     * Card 4 version: header, list background and cutter image follow the level string.
     */
    private void doColorItem4(String strColor) {
        switch (strColor) {
            case "Red":
                kdv4ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv4ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv4ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv4ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv4ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv4ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv4ItemH.setBackgroundColor(Color.WHITE);
                kdv4ListView.setBackgroundColor(Color.WHITE);
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
    /**
     * Card 5 version of the same four-level mapping.
     */
    private void doColorItem5(String strColor) {
        switch (strColor) {
            case "Red":
                kdv5ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv5ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv5ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv5ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv5ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv5ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv5ItemH.setBackgroundColor(Color.WHITE);
                kdv5ListView.setBackgroundColor(Color.WHITE);
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
	
	
	
	/**
	 * Card 6 version; the default branch leaves the card's previous colours in place.
	 */
	private void doColorItem6(String strColor) {
		switch (strColor) {
			case "Red":
				kdv6ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv6ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv6ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv6ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv6ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv6ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv6ItemH.setBackgroundColor(Color.WHITE);
				kdv6ListView.setBackgroundColor(Color.WHITE);
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 7.
	 */
	private void doColorItem7(String strColor) {
		switch (strColor) {
			// Red is the oldest level: it is used for orders from another day and for differences
			// of _intRed or more.
			case "Red":
				kdv7ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv7ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv7ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv7ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv7ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv7ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv7ItemH.setBackgroundColor(Color.WHITE);
				kdv7ListView.setBackgroundColor(Color.WHITE);
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 8 version of the four-level mapping.
	 */
	private void doColorItem8(String strColor) {
		switch (strColor) {
			case "Red":
				kdv8ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv8ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv8ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv8ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv8ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv8ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv8ItemH.setBackgroundColor(Color.WHITE);
				kdv8ListView.setBackgroundColor(Color.WHITE);
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 9 version: the alert colour resources and cutter drawables are the same for every slot.
	 */
	private void doColorItem9(String strColor) {
		switch (strColor) {
			case "Red":
				kdv9ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv9ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv9ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv9ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv9ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv9ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv9ItemH.setBackgroundColor(Color.WHITE);
				kdv9ListView.setBackgroundColor(Color.WHITE);
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 10 version of the mapping.
	 */
	private void doColorItem10(String strColor) {
		switch (strColor) {
			case "Red":
				kdv10ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv10ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv10ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv10ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv10ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv10ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv10ItemH.setBackgroundColor(Color.WHITE);
				kdv10ListView.setBackgroundColor(Color.WHITE);
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 11 version of the mapping.
	 */
	private void doColorItem11(String strColor) {
		switch (strColor) {
			case "Red":
				kdv11ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv11ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv11ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv11ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv11ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv11ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv11ItemH.setBackgroundColor(Color.WHITE);
				kdv11ListView.setBackgroundColor(Color.WHITE);
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 12 version of the mapping.
	 */
	private void doColorItem12(String strColor) {
		switch (strColor) {
			case "Red":
				kdv12ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv12ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv12ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv12ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv12ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv12ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv12ItemH.setBackgroundColor(Color.WHITE);
				kdv12ListView.setBackgroundColor(Color.WHITE);
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 13 version of the mapping.
	 */
	private void doColorItem13(String strColor) {
		switch (strColor) {
			case "Red":
				kdv13ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv13ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv13ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv13ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv13ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv13ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv13ItemH.setBackgroundColor(Color.WHITE);
				kdv13ListView.setBackgroundColor(Color.WHITE);
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 14 version of the mapping.
	 */
	private void doColorItem14(String strColor) {
		switch (strColor) {
			case "Red":
				kdv14ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv14ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv14ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv14ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv14ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv14ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv14ItemH.setBackgroundColor(Color.WHITE);
				kdv14ListView.setBackgroundColor(Color.WHITE);
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 15.
	 */
	private void doColorItem15(String strColor) {
		switch (strColor) {
			case "Red":
				kdv15ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv15ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv15ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv15ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv15ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv15ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			// White is also what doCalcDate returns for an unreadable order date or an order
			// stamped ahead of the device clock.
			case "White":
				kdv15ItemH.setBackgroundColor(Color.WHITE);
				kdv15ListView.setBackgroundColor(Color.WHITE);
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 16 version of the mapping.
	 */
	private void doColorItem16(String strColor) {
		switch (strColor) {
			case "Red":
				kdv16ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv16ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv16ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv16ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv16ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv16ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv16ItemH.setBackgroundColor(Color.WHITE);
				kdv16ListView.setBackgroundColor(Color.WHITE);
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 17 version of the mapping.
	 */
	private void doColorItem17(String strColor) {
		switch (strColor) {
			case "Red":
				kdv17ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv17ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv17ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv17ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv17ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv17ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv17ItemH.setBackgroundColor(Color.WHITE);
				kdv17ListView.setBackgroundColor(Color.WHITE);
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Card 18 version, the last slot that doShowOrder fills.
	 */
	private void doColorItem18(String strColor) {
		switch (strColor) {
			case "Red":
				kdv18ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv18ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv18ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv18ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv18ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv18ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv18ItemH.setBackgroundColor(Color.WHITE);
				kdv18ListView.setBackgroundColor(Color.WHITE);
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}


    /**
     * Stores a print job for one order in the RestaurantPrintOrderQueue preferences, then starts
     * the print screen that fits the department's printer type.
     */
    private void doPrintOrder(String strOrderID, String strDepartmentID, String strDepartment) {
        SharedPreferences.Editor savfPrintOrderQueue = spfPrintOrderQueue.edit();
        // Path, document type "ORDER", status and caller come from this screen's settings; the
        // document number and department identify the order.
        savfPrintOrderQueue.putString("prfPrintPath", DefaultPrintOrderPath);
        savfPrintOrderQueue.putString("prfDocType", "ORDER");
        savfPrintOrderQueue.putString("prfDocStatus", queDocStatus);
        savfPrintOrderQueue.putString("prfDocNo", strOrderID);
        savfPrintOrderQueue.putString("prfDepartmentID", strDepartmentID);
        savfPrintOrderQueue.putString("prfDepartmentName", strDepartment);
        savfPrintOrderQueue.putString("prfCallFrom", queCallFrom);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the job is readable from the same file before the print screen is started.
        savfPrintOrderQueue.apply();

        // Pick the print activity by the department's printer type
        doGetprintDepartment(strDepartmentID);
        // Type "3" opens PrintOrder_ET and type "4" opens PrintOrder_BT. Any other value,
        // including "" after a failed lookup, starts nothing, although the job is already stored.
        if(_strPrinterType.equals("3")) {
            Intent newActivity = new Intent (KDS.this, PrintOrder_ET.class);
            startActivity(newActivity);
        } else if(_strPrinterType.equals("4")) {
            Intent newActivity = new Intent (KDS.this, PrintOrder_BT.class);
            startActivity(newActivity);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == resultCode && resultCode == RESULT_OK) {
            data.getData().toString();
        }
    }

    /**
     * Asks the server for the printers of a department on this device and keeps the first
     * printer's type in _strPrinterType.
     */
    private void doGetprintDepartment(String strDepartmentID) {
        String url = DefaultBaseUrl + "/Scripts/GetDepartmentPrinter.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));
        // DefaultDeviceID limits the lookup to this device's printers.
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

        // Cleared first, so an empty reply or a parse error leaves "" and doPrintOrder opens no
        // print screen.
        _strPrinterType = "";
        try {
            JSONArray data = new JSONArray( Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrDepartmentPrinterView = new ArrayList<HashMap<String, String>>();

            String[] ptPrinterType = new String[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);

                HashMap<String, String> map = new HashMap<String, String>();

                map.put("ptPrinterType", c.getString("PrinterType"));
                arrDepartmentPrinterView.add(map);

                ptPrinterType[i] = arrDepartmentPrinterView.get(i).get("ptPrinterType");

                // The first printer's type is used
                if(i == 0) {
                    _strPrinterType = ptPrinterType[i];
                }
            }
        } catch (JSONException e) {
            // Reports the failure; _strPrinterType keeps whatever the loop had reached.
            Utils.doNetworkBroken(KDS.this);
        }
    }


    /**
     * Reads an order's item lines for a department aloud, one doSpeak call per line.
     */
    private void doSpeakItem(String strOrderID, String strDepartmentID){
        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        otRecordItem1 = 0 ;

        JSONArray data = null;
        try {
            // Same detail endpoint and parameters as the card lists.
            data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map;
            otRecordItem1 = data.length() ;
            String[] otProductName = new String[data.length()],otItemNo  = new String[data.length()], otItem  = new String[data.length()], otQty  = new String[data.length()];
            Boolean[] otItemServ  = new Boolean [data.length()];


            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                map = new HashMap<String, String>();
                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                // The spoken text is the product name, the choice text from Utils.doChoiceMix, a
                // space and the quantity; the card lists put " x " before the quantity instead.
                String strProductName = arrOrderView.get(i).get("otProductName")  +
                        Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " "
                        + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4,
                        strOptionName5, strOptionName6);
                otQty[i] = arrOrderView.get(i).get("otQty");

                // Option text from Utils.doOptionMix is appended only when it is not empty.
                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A remark adds a new line starting " * ", such as "\n * no ice".
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                // Speaks inside the loop, so each line is queued and followed by doSpeak's
                // three-second wait before the next row is read.
                doSpeak(otProductName[i]);
            }



        } catch (JSONException e1) {
            // Lines already spoken stay spoken; the remaining rows are skipped.
            Utils.doNetworkBroken(KDS.this);
        }



    }

    // Returns a colour level for an order by how long ago it was placed
    private String doCalcDate(String sOrderDate){


        // Current time as a 14-digit yyyyMMddHHmmss string, formatted with the default locale.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String strCurrentDateTime = sdf1.format(new java.util.Date());
        System.out.println("date1=" + strCurrentDateTime);

        // Expected in "yyyy-MM-dd HH:mm:ss" form, as DocDate arrives in the order list.
        String  dtStart =  sOrderDate ;
        // An order date that can't be read counts as placed now, so the order shows White.
        String strOrderDateTime = strCurrentDateTime;
        SimpleDateFormat format;
        SimpleDateFormat format1;

        try {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // sOrderDate must be in "yyyy-MM-dd HH:mm:ss"; if parsing fails, strOrderDateTime
            // keeps the current time.
            Date date = format.parse(dtStart);
            format1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            // Order time in the same 14-digit form, so both strings split at the same positions.
            strOrderDateTime = format1.format(date);
            System.out.println("date2=" + strOrderDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String strLevel, strCurrentDate, strCurrentTime, strOrderDate, strOrderTime;

        // The first 8 digits are the date and the last 6 the time of day as HHmmss.
        strCurrentDate = strCurrentDateTime.substring(0, 8);
        strCurrentTime = strCurrentDateTime.substring(8);

        strOrderDate = strOrderDateTime.substring(0, 8);
        strOrderTime = strOrderDateTime.substring(8);

        System.out.println("strCurrentDate=" + strCurrentDate);
        System.out.println("strCurrentTime=" + strCurrentTime);
        System.out.println("strOrderDate=" + strOrderDate);
        System.out.println("strOrderTime=" + strOrderTime);


        int intCurrentTime, intOrderTime, intDiffTime;

        // An order from another calendar day is Red at once however few minutes have passed, for
        // example one placed at 23:58 and seen at 00:01.
        if (!strCurrentDate.equals(strOrderDate)) {
            strLevel = "Red";
        } else {
            // Integer.valueOf drops leading zeros, so 09:30:00 becomes 93000.
            intCurrentTime = Integer.valueOf(strCurrentTime);
            intOrderTime = Integer.valueOf(strOrderTime);
            // The difference is between HHmmss numbers, not seconds: placed at 14:00:00 and seen
            // at 14:05:00 gives 500.
            intDiffTime = intCurrentTime - intOrderTime;

            // 1 to _intYellow - 1, which is 299 with the defaults: 14:02:59 after 14:00:00 gives
            // 259 and stays White.
            if (isBetween(intDiffTime, 1, _intYellow - 1)) {
                strLevel = "White";
            } else if (isBetween(intDiffTime, _intYellow, _intOrange - 1)) {
                strLevel = "Yellow";
            } else if (isBetween(intDiffTime, _intOrange, _intRed - 1)) {
                strLevel = "Orange";
            } else if (intDiffTime >= _intRed) {
                strLevel = "Red";
            } else {
                // Reached for a difference of 0 or less. That covers an unreadable DocDate, which
                // counts as now, and an order stamped later than the device clock.
                strLevel = "White";
            }
        }

        // Always one of "Red", "Orange", "Yellow" or "White", the four strings that doColorItemN
        // handles.
        return strLevel;
    }

    /**
     * Inclusive at both ends, so isBetween(300, 300, 699) is true; a lower bound above the upper
     * bound gives false for every x.
     */
    public static boolean isBetween(int x, int lower, int upper) {
        return lower <= x && x <= upper;
    }


    /**
     * Fills card 1's header texts, loads its item list and wires its close, play and print icons.
     * The views are looked up again on each call, and the listeners set here replace those of the
     * order that was on this card before.
     */
    private void doBuildItem1(final  int i,  String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment,
                              String kdDMY, final String kdOrderType, String kdUserName,  String kdPersonQTY , String kdPrint) {

        final TextView kdv1OrderNo = findViewById(R.id.kdv1OrderNo);
        TextView kdv1TableName = findViewById(R.id.kdv1TableName);
        TextView kdv1DepartmentName = findViewById(R.id.kdv1DepartmentName);
        TextView kdv1DateTime = findViewById(R.id.kdv1DateTime);
        TextView kdv1OrderType = findViewById(R.id.kdv1OrderType);
        TextView kdv1UserName = findViewById(R.id.kdv1UserName);
        ImageView kdv1Close = findViewById(R.id.kdv1Close);
        ImageView kdv1Play = findViewById(R.id.kdv1Play);
        ImageView kdv1Print = findViewById(R.id.kdv1Print);


        // The guest count follows the table name unless it is "0": table "T5" with "4" gives
        // "T5(4)".
        if (!kdPersonQTY.equals("0")){
            kdv1TableName.setText(kdTableName + "("+kdPersonQTY + ")");
        }else{
            kdv1TableName.setText(kdTableName);
        }

        kdv1OrderNo.setText(kdOrderID);
        kdv1DepartmentName.setText(kdDepartment);
        // The date label from resources, a space, then the DMY text as the server sent it.
        kdv1DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv1OrderType.setText(kdOrderType);
        kdv1UserName.setText(kdUserName);
        // Must run before the label below, because it sets otRecordItem1 to this order's line
        // count.
        doGetOrderItem1(kdOrderID, kdDepartmentID);

        // Replaces the plain order type set above with the line count appended, such as "Take away
        // (3)". It shows 0 when the reply could not be parsed as an array.
        kdv1OrderType.setText(kdOrderType + " (" +String.valueOf(otRecordItem1) + ")");

        // Close marks the order served and redraws at once.
        kdv1Close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends "Y" as sServAll for this order and department.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                // Redrawing here also refreshes the count and total snapshot, so the next tick
                // compares against the list without this order.
                doShowOrder();
            }
        });

        kdv1Play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads this order's lines aloud through doSpeakItem.
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        kdv1Print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // performClick runs the close listener above straight away, so printing also marks
                // the order served and redraws the cards.
                kdv1Close.performClick() ;
            }
        });

    }

    /**
     * Fetches card 1's item lines and shows them as a checkable list, where a checked row is a
     * served item; each tap is sent to the server.
     */
    private void doGetOrderItem1(String strOrderID, String strDepartmentID) {
        // Multiple-choice mode keeps one checked state per row, which the loop below seeds from
        // ItemServ.
        kdv1ListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        String strProductName;
        String strMixLine = "", strOption;


        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));


        // Empty arrays, so a failed fetch still gives the adapter and the loops valid zero-length
        // input.
        String[] otProductName = new String[0],otItemNo  = new String[0];
        Boolean[] otItemServ  = new Boolean [0];
        String[] otQty  = new String[0];
        // Reset before the fetch, so the label shows 0 when the reply cannot be parsed.
        otRecordItem1 = 0 ;

        JSONArray data = null;
        try {
            data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map;
            // Number of rows returned. It is set before the rows are read, so it keeps that count
            // even if a later row fails.
            otRecordItem1 = data.length() ;
            otProductName = new String[data.length()];
            String[] otItem  = new String[data.length()];
            otItemNo  = new String[data.length()];
            otQty  = new String[data.length()];
            otItemServ  = new Boolean [data.length()];


            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                map = new HashMap<String, String>();
                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                // Display line: product name, the choice text from Utils.doChoiceMix, " x " and
                // the quantity. With empty choice text, "Fried rice" with quantity "2" gives
                // "Fried rice x 2".
                strProductName = arrOrderView.get(i).get("otProductName")  +
                       Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x "
                        + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4,
                        strOptionName5, strOptionName6);
                otQty[i] = arrOrderView.get(i).get("otQty");

                // Option text from Utils.doOptionMix goes straight after the quantity; no
                // separator is added here.
                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A non-empty remark adds a second line, such as "\n * no chilli".
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";
                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                // Only the exact text "1" counts as served; any other value leaves the row
                // unchecked.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1")){
                    otItemServ[i] = true;
                }else{
                    otItemServ[i] = false;
                }

            }




        } catch (JSONException e1) {
            Utils.doNetworkBroken(KDS.this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        // Captured for getView; after a successful fetch it has one entry per displayed row.
        final String[] finalOtQty = otQty;
        // Items with zero quantity are shown struck through in red
        kdv1Adapter = new ArrayAdapter<String>(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // A string comparison: only "0" is struck through, so a quantity sent as "0.00"
                // shows as a normal row.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Clearing the flags matters because row views are recycled; otherwise a view
                    // last used for a zero-quantity row would stay struck through.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

                // The new adapter replaces the previous order's rows and checked states on this
                // card.
                kdv1ListView.setAdapter(kdv1Adapter);


        // Seeds the checked rows from the server's served flags once the adapter is attached.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i]){
                // setSelection scrolls to each served row in turn, so the list ends up positioned
                // at the last one.
                kdv1ListView.setSelection(i);
                kdv1ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Both names refer to the same array, so the value sent below is the one just stored for
        // the row.
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv1ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView check = ((CheckedTextView)view);
                check.setChecked(!check.isChecked());
                // As in doGetOrderItem2, the two setChecked calls leave the row in the state the
                // list already gave it, and click holds that state.
                boolean click = !check.isChecked();
                check.setChecked(click);
                // Stored so the array matches what the list shows.
                finalOtItemServ[position] = click;

                // Sends "1" or "0" for this item number; the server's reply is only logged.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                // A 500 ms vibration confirms the tap.
                doVibrator();
            }
        });

    }



    private void doDisplayNetworkError() {
        Toast.makeText(KDS.this,
                getText(R.string.error_can_not_connect_to_network), Toast.LENGTH_SHORT).show();
    }


    /**
     * The card 2 counterpart of doBuildItem1: header texts, item list, then close, play and print
     * icons for the order at index 1.
     */
    private void doBuildItem2(final  int i, String kdTableName, final  String kdOrderID, final  String kdDepartmentID, final  String kdDepartment,
                              String kdDMY, final String kdOrderType, String kdUserName,  String kdPersonQTY , String kdPrint) {


        final TextView kdv2OrderNo = findViewById(R.id.kdv2OrderNo);
        final TextView kdv2TableName = findViewById(R.id.kdv2TableName);
        final TextView kdv2DepartmentName = findViewById(R.id.kdv2DepartmentName);
        final TextView kdv2DateTime = findViewById(R.id.kdv2DateTime);
        final TextView kdv2OrderType = findViewById(R.id.kdv2OrderType);
        final TextView kdv2UserName = findViewById(R.id.kdv2UserName);
        ImageView kdv2Close = findViewById(R.id.kdv2Close);
        ImageView kdv2Play = findViewById(R.id.kdv2Play);
        ImageView kdv2Print = findViewById(R.id.kdv2Print);

        // Table "T5" with 4 guests shows "T5(4)"; with "0" guests only the table name shows.
        if (!kdPersonQTY.equals("0")){
            kdv2TableName.setText(kdTableName + "("+kdPersonQTY + ")");
        }else{
            kdv2TableName.setText(kdTableName);
        }

        kdv2OrderNo.setText(kdOrderID);
        kdv2DepartmentName.setText(kdDepartment);
        kdv2DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv2UserName.setText(kdUserName);

        // Sets otRecordItem2, which the order-type label reads next.
        doGetOrderItem2(kdOrderID, kdDepartmentID);

        // Order type with the line count, so 3 lines give "Take away (3)".
        kdv2OrderType.setText(kdOrderType + " (" +String.valueOf(otRecordItem2) + ")");

        // Marks the whole order served for its department, then redraws every card.
        kdv2Close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        // Reads the order's lines aloud.
        kdv2Play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Printing is followed by a close, so a printed order leaves the display.
        kdv2Print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener synchronously.
                kdv2Close.performClick() ;

            }
        });

    }

    /**
     * Card 2's item list, built with the same steps as doGetOrderItem1: fetch, format, seed the
     * served checks and report taps, using card 2's views and counter.
     */
    private void doGetOrderItem2(final String strOrderID, final String strDepartmentID) {
        // Required for the served checkboxes: in the default no-choice mode, setItemChecked does
        // nothing.
        kdv2ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Start empty so the adapter and loops below still work when the fetch fails.
        String[] otProductName = new String[0];
        String[] otItem = new String[0];
        String[] otItemNo = new String[0];
        String[] otQty = new String[0];
        Boolean[] otItemServ = new Boolean[0];
        String strMixLine = "";

        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Stays 0 until the reply parses.
        otRecordItem2 = 0;
        try {
            // A reply that is not a JSON array goes straight to the catch, with every array still
            // empty.
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();
            otRecordItem2 = data.length();
            otProductName = new String[data.length()];
            otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<>();
                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));
                arrOrderView.add(map);

                // "Pad Thai" with quantity "1" and empty choice text gives "Pad Thai x 1".
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);
                otQty[i] = arrOrderView.get(i).get("otQty");

                // Options are appended only when doOptionMix returns something.
                if(!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                // The remark goes on its own line under the item.
                if(!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                // "1" means served and pre-checks the row.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                }else{
                    otItemServ[i] = false;
                }

            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // An anonymous adapter, so each row's colour can follow its quantity.
        kdv2Adapter = new ArrayAdapter(
                this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Quantity exactly "0": red text with a strike-through line.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags( textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else{
                    textView.setTextColor(Color.BLACK);
                    // A recycled view may carry the strike flag from another row, so the flags are
                    // reset for every normal row.
                    textView.setPaintFlags(0);      //remove all flags
                }
                return textView;
            }
        };

        // Replaces the adapter that the previous order on card 2 had.
        kdv2ListView.setAdapter(kdv2Adapter);
        // Ticks every served row after the adapter is attached.
        for (int i = 0; i < otProductName.length; i++) {
            if(otItemServ[i]){
                kdv2ListView.setSelection(i);
                kdv2ListView.setItemChecked(i,true);
            }
        }
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Same array as finalOtItemServ, so doUpdateCheckServ receives the state just stored.
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv2ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Multiple-choice mode has already toggled this row before the listener runs. The
                // two setChecked calls cancel out, so blnServ is that toggled state and the view
                // keeps it.
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());
                Boolean blnServ = !check.isChecked();
                check.setChecked(blnServ);
                finalOtItemServ[position] = blnServ;
                // Reports the new state of this item number to the server.
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ1[position]);
                // Haptic confirmation of the tap.
                doVibrator();
            }
        });
    }

    /**
     * Card 3: fills the texts, loads the list and hooks up the buttons for the order at index 2.
     */
    private void doBuildItem3(final int i,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment, String kdDMY,String kdOrderType,String kdUserName,String kdPersonQTY,String kdPrint) {
        TextView kdv3OrderNo = findViewById(R.id.kdv3OrderNo);
        TextView kdv3TableName = findViewById(R.id.kdv3TableName);
        TextView kdv3DepartmentName = findViewById(R.id.kdv3DepartmentName);
        TextView kdv3DateTime = findViewById(R.id.kdv3DateTime);
        TextView kdv3OrderType = findViewById(R.id.kdv3OrderType);
        TextView kdv3UserName = findViewById(R.id.kdv3UserName);
        final ImageView kdv3Close = findViewById(R.id.kdv3Close);
        ImageView kdv3Play = findViewById(R.id.kdv3Play);
        final ImageView kdv3Print = findViewById(R.id.kdv3Print);

        // A guest count of "0" leaves out the parenthesised count.
        if(!kdPersonQTY.equals("0")) {
            kdv3TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        }else{
            kdv3TableName.setText(kdTableName);
        }
        kdv3OrderNo.setText(kdOrderID);
        kdv3DepartmentName.setText(kdDepartment);
        kdv3DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv3UserName.setText(kdUserName);

        // Comes before the label, because it sets otRecordItem3.
        doGetOrderItem3(kdOrderID,kdDepartmentID);
        // Five lines give "Dine in (5)".
        kdv3OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem3) + ")");

        // Close reports the order served, then redraws so the order leaves the screen.
        kdv3Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
                doShowOrder();
            }
        });

        // Play reads the lines aloud, with a three-second wait after each.
        kdv3Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        // Print stores the job, starts the print screen for the department's printer type, then
        // closes the order.
        kdv3Print.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // The close listener runs immediately, before this click returns.
                kdv3Close.performClick();
            }
        });
    }

    /**
     * Item list for card 3, built the same way as card 2's.
     */
    private void doGetOrderItem3(final String strOrderID, final String strDepartmentID) {
        // Multiple choice, so each line can be ticked as served.
        kdv3ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String[] otProductName = new String[0];
        String[] otItem = new String[0];
        String[] otItemNo = new String[0];
        String[] otQty = new String[0];
        Boolean[] otItemServ = new Boolean[0];
        String strMixLine = "";

        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // The label count starts at 0.
        otRecordItem3 = 0;
        try {
            // Fetches the lines by order number and department.
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();
            // Number of lines returned; the header shows this number.
            otRecordItem3 = data.length();
            otProductName = new String[data.length()];
            otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<>();
                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));
                arrOrderView.add(map);

                // The quantity is kept separately so getView can test it.
                otQty[i] = arrOrderView.get(i).get("otQty");

                // Text shown for the line: name, choice text, " x " and quantity.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);

                // Option names are appended when present.
                if(!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                // The remark becomes a second line under the item.
                if(!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                // ItemServ "1" pre-checks the line.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                }else{
                    otItemServ[i] = false;
                }

            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // The adapter colours each row by its quantity.
        kdv3Adapter = new ArrayAdapter(
                this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Rows whose quantity is "0" show red with a strike line.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags( textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else{
                    textView.setTextColor(Color.BLACK);
                    // Recycled row views would otherwise keep an earlier row's strike flag.
                    textView.setPaintFlags(0);      //remove all flags
                }
                return textView;
            }
        };
        // Replaces card 3's previous list.
        kdv3ListView.setAdapter(kdv3Adapter);
        // Ticks the served lines.
        for (int i = 0; i < otProductName.length; i++) {
            if(otItemServ[i]){
                kdv3ListView.setSelection(i);
                kdv3ListView.setItemChecked(i,true);
            }
        }
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Another name for the same array, so the value sent matches the value stored.
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv3ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Multiple-choice mode has already toggled this row before the listener runs. The
                // two setChecked calls cancel out, so blnServ is that toggled state and the view
                // keeps it.
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());
                Boolean blnServ = !check.isChecked();
                check.setChecked(blnServ);
                // Keeps the array in step with the list.
                finalOtItemServ[position] = blnServ;
                // Reports the line's served state to the server.
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Card 4: header texts, item list and the three action icons for the order at index 3.
     */
    private void doBuildItem4(final int i,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment, String kdDMY,String kdOrderType,String kdUserName,String kdPersonQTY,String kdPrint) {
        TextView kdv4OrderNo = findViewById(R.id.kdv4OrderNo);
        TextView kdv4TableName = findViewById(R.id.kdv4TableName);
        TextView kdv4DepartmentName = findViewById(R.id.kdv4DepartmentName);
        TextView kdv4DateTime = findViewById(R.id.kdv4DateTime);
        TextView kdv4OrderType = findViewById(R.id.kdv4OrderType);
        TextView kdv4UserName = findViewById(R.id.kdv4UserName);
        final ImageView kdv4Close = findViewById(R.id.kdv4Close);
        ImageView kdv4Play = findViewById(R.id.kdv4Play);
        final ImageView kdv4Print = findViewById(R.id.kdv4Print);

        // Table name with the guest count in parentheses, unless the count is "0".
        if(!kdPersonQTY.equals("0")) {
            kdv4TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        }else{
            kdv4TableName.setText(kdTableName);
        }
        kdv4OrderNo.setText(kdOrderID);
        kdv4DepartmentName.setText(kdDepartment);
        kdv4DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv4UserName.setText(kdUserName);

        // Fills the list and sets otRecordItem4.
        doGetOrderItem4(kdOrderID,kdDepartmentID);
        // Appends the line count to the order type, such as "Dine in (2)".
        kdv4OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem4) + ")");

        // Close sends the served flag for the whole order, then redraws.
        kdv4Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
                doShowOrder();
            }
        });

        // Play reads the order aloud.
        kdv4Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        // Print stores the job and starts the print screen, then closes the order.
        kdv4Print.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Runs the close listener straight away.
                kdv4Close.performClick();
            }
        });
    }

    /**
     * Card 4's item list, with the same steps as the other slots.
     */
    private void doGetOrderItem4(String strOrderID, String strDepartmentID) {
        // Multiple choice mode for the served ticks.
        kdv4ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strUrlGetJS;
        strUrlGetJS = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        pairs.add(new BasicNameValuePair("sDocNo", strOrderID));
        pairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Empty defaults, used when the fetch fails.
        Boolean[] otItemServ = {};
        String[] otItemNo = {};
        String[] otQty = {};

        // The label count is reset before fetching.
        otRecordItem4 = 0;
        // Key used both to store and to read option name 4; the other keys are written out
        // literally.
        final String strOptionKey4 = "otOptionName4";
        String[] otProductName = {};
        String[] otItem = {};

        String strMixLine = "";

        try {
            // Fetches this order's lines for the department.
            JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(strUrlGetJS, pairs));

            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

            // Number of lines returned, shown in the card header.
            otRecordItem4 = jsonArray.length();
            otProductName = new String[jsonArray.length()];
            otItem = new String[jsonArray.length()];
            otItemNo = new String[jsonArray.length()];
            otQty = new String[jsonArray.length()];
            otItemServ = new Boolean[jsonArray.length()];

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HashMap<String, String> maps = new HashMap<>();

                maps.put("otItem", jsonObject.getString("Item"));
                maps.put("otItemNo", jsonObject.getString("ItemNo"));
                maps.put("otProductName", jsonObject.getString("ProductName"));
                maps.put("otQty", jsonObject.getString("OrderQty"));
                maps.put("otPrice", jsonObject.getString("OrderPrice"));
                maps.put("otChoiceValue1", jsonObject.getString("ChoiceValue1"));
                maps.put("otChoiceValue2", jsonObject.getString("ChoiceValue2"));
                maps.put("otChoiceValue3", jsonObject.getString("ChoiceValue3"));
                maps.put("otOptionName1", jsonObject.getString("OptionName1"));
                maps.put("otOptionName2", jsonObject.getString("OptionName2"));
                maps.put("otOptionName3", jsonObject.getString("OptionName3"));
                maps.put(strOptionKey4, jsonObject.getString("OptionName4"));
                maps.put("otOptionName5", jsonObject.getString("OptionName5"));
                maps.put("otOptionName6", jsonObject.getString("OptionName6"));
                maps.put("otRemark", jsonObject.getString("Remark"));
                maps.put("otItemServ", jsonObject.getString("ItemServ"));

                arrOrderView.add(maps);
                otQty[i] = arrOrderView.get(i).get("otQty");
                // "Soup" with quantity "3" and empty choice text gives "Soup x 3".
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(strOptionKey4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // Joins the six option names through Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);
                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A remark adds a line starting " * ".
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                // "1" marks the line served.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1"))
                    otItemServ[i] = true;
                else
                    otItemServ[i] = false;
            }

        } catch (JSONException ex) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv4Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView loTextView = (TextView) super.getView(position, convertView, parent);

                // Items with quantity 0 are shown in red and struck through
                if (finalOtQty[position].equals("0")) {
                    loTextView.setTextColor(Color.RED);
                    loTextView.setPaintFlags((loTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
                } else {
                    loTextView.setTextColor(Color.BLACK);
                    // Clears the strike flag left on a recycled view.
                    loTextView.setPaintFlags(0);
                }

                return loTextView;
            }
        };

        // Replaces card 4's previous adapter.
        kdv4ListView.setAdapter(kdv4Adapter);
        // Ticks the served lines.
        for (int i=0; i< otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv4ListView.setSelection(i);
                kdv4ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Same array as finalOtItemServ.
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv4ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CheckedTextView chkIco = (CheckedTextView) view;
                chkIco.setChecked(!chkIco.isChecked());
                boolean loStatus = false;
                loStatus = !chkIco.isChecked();
                chkIco.setChecked(loStatus);

                // Keeps the served array equal to the list state.
                finalOtItemServ[position] = loStatus;

                // Reports the item's new served state.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Card 5: header texts, item list and action icons for the order at index 4.
     */
    private void doBuildItem5(int n, final String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, final String kdUserName, final String kdPersonQTY, String kdPrint){
        final TextView kdv5OrderNo = findViewById(R.id.kdv5OrderNo);
        final TextView kdv5TableName = findViewById(R.id.kdv5TableName);
        final TextView kdv5DepartmentName = findViewById(R.id.kdv5DepartmentName);
        final TextView kdv5DateTime = findViewById(R.id.kdv5DateTime);
        final TextView kdv5OrderType = findViewById(R.id.kdv5OrderType);
        final TextView kdv5UserName = findViewById(R.id.kdv5UserName);

        final ImageView kdv5Close = findViewById(R.id.kdv5Close);
        final ImageView kdv5Play  = findViewById(R.id.kdv5Play);
        final ImageView kdv5Print = findViewById(R.id.kdv5Print);

        // The guest count is shown only when it is not "0".
        if (!kdPersonQTY.equals("0"))
            kdv5TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        else
            kdv5TableName.setText(kdTableName);

        kdv5OrderNo.setText(kdOrderID);
        kdv5DepartmentName.setText(kdDepartment);
        kdv5DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv5UserName.setText(kdUserName);

        // Loads the lines and sets otRecordItem5.
        doGetOrderItem5(kdOrderID, kdDepartmentID);

        // The order type followed by the line count in parentheses.
        kdv5OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem5) + ")");

        // Close marks the order served and redraws.
        kdv5Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });
        // Play reads the order's lines aloud.
        kdv5Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });
        // Print stores the job, opens the print screen, then closes the order.
        kdv5Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // The close runs straight after the print request.
                kdv5Close.performClick();
            }
        });
    }

    /**
     * Card 5's item list, built the same way as card 4's.
     */
    private void doGetOrderItem5(String strOrderID, String strDepartmentID) {
        // Multiple choice mode for the served ticks.
        kdv5ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strUrlGetJS;
        strUrlGetJS = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        pairs.add(new BasicNameValuePair("sDocNo", strOrderID));
        pairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        Boolean[] otItemServ = {};
        String[] otItemNo = {};
        String[] otQty = {};

        // The label count is reset before fetching.
        otRecordItem5 = 0;
        // Same shared key for option name 4 as in doGetOrderItem4.
        final String strOptionKey4 = "otOptionName4";
        String[] otProductName = {};
        String[] otItem = {};

        String strMixLine = "";

        try {
            // Fetches the lines by order number and department.
            JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(strUrlGetJS, pairs));

            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

            // Number of lines returned, shown in the card header.
            otRecordItem5 = jsonArray.length();
            otProductName = new String[jsonArray.length()];
            otItem = new String[jsonArray.length()];
            otItemNo = new String[jsonArray.length()];
            otQty = new String[jsonArray.length()];
            otItemServ = new Boolean[jsonArray.length()];

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HashMap<String, String> maps = new HashMap<>();

                maps.put("otItem", jsonObject.getString("Item"));
                maps.put("otItemNo", jsonObject.getString("ItemNo"));
                maps.put("otProductName", jsonObject.getString("ProductName"));
                maps.put("otQty", jsonObject.getString("OrderQty"));
                maps.put("otPrice", jsonObject.getString("OrderPrice"));
                maps.put("otChoiceValue1", jsonObject.getString("ChoiceValue1"));
                maps.put("otChoiceValue2", jsonObject.getString("ChoiceValue2"));
                maps.put("otChoiceValue3", jsonObject.getString("ChoiceValue3"));
                maps.put("otOptionName1", jsonObject.getString("OptionName1"));
                maps.put("otOptionName2", jsonObject.getString("OptionName2"));
                maps.put("otOptionName3", jsonObject.getString("OptionName3"));
                maps.put(strOptionKey4, jsonObject.getString("OptionName4"));
                maps.put("otOptionName5", jsonObject.getString("OptionName5"));
                maps.put("otOptionName6", jsonObject.getString("OptionName6"));
                maps.put("otRemark", jsonObject.getString("Remark"));
                maps.put("otItemServ", jsonObject.getString("ItemServ"));

                arrOrderView.add(maps);
                otQty[i] = arrOrderView.get(i).get("otQty");
                // Name, choice text, " x " and quantity, for example "Tea x 2" when the choice
                // text is empty.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(strOptionKey4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // Options are appended after the quantity when present.
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);
                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A remark line is added under the item.
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                // "1" pre-checks the line.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1"))
                    otItemServ[i] = true;
                else
                    otItemServ[i] = false;
            }

        } catch (JSONException ex) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv5Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView loTextView = (TextView) super.getView(position, convertView, parent);

                // Items with quantity 0 are shown in red and struck through
                if (finalOtQty[position].equals("0")) {
                    // A zero quantity shows red and struck through.
                    loTextView.setTextColor(Color.RED);
                    loTextView.setPaintFlags((loTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
                } else {
                    loTextView.setTextColor(Color.BLACK);
                    // Clears the strike flag from a recycled view.
                    loTextView.setPaintFlags(0);
                }

                return loTextView;
            }
        };
        // Replaces card 5's previous adapter.
        kdv5ListView.setAdapter(kdv5Adapter);

        // Ticks the served lines.
        for (int i=0; i< otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv5ListView.setSelection(i);
                kdv5ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Same array as finalOtItemServ.
        final Boolean[] finalOtItemServ1 = otItemServ;

        // A tap flips the line's served state and reports it.
        kdv5ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CheckedTextView chkIco = (CheckedTextView) view;
                chkIco.setChecked(!chkIco.isChecked());
                boolean loStatus = false;
                loStatus = !chkIco.isChecked();
                chkIco.setChecked(loStatus);

                // Stores the new state shown by the list.
                finalOtItemServ[position] = loStatus;

                // Sends "1" or "0" for the item number.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Card 6: header texts, item list and action icons for the order at index 5.
     */
    private void doBuildItem6(int n, final String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, final String kdUserName, final String kdPersonQTY, String kdPrint){
        final TextView kdv6OrderNo = findViewById(R.id.kdv6OrderNo);
        final TextView kdv6TableName = findViewById(R.id.kdv6TableName);
        final TextView kdv6DepartmentName = findViewById(R.id.kdv6DepartmentName);
        final TextView kdv6DateTime = findViewById(R.id.kdv6DateTime);
        final TextView kdv6OrderType = findViewById(R.id.kdv6OrderType);
        final TextView kdv6UserName = findViewById(R.id.kdv6UserName);

        final ImageView kdv6Close = findViewById(R.id.kdv6Close);
        final ImageView kdv6Play  = findViewById(R.id.kdv6Play);
        final ImageView kdv6Print = findViewById(R.id.kdv6Print);

        // Adds the guest count unless it is "0".
        if (!kdPersonQTY.equals("0"))
            kdv6TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        else
            kdv6TableName.setText(kdTableName);

        kdv6OrderNo.setText(kdOrderID);
        kdv6DepartmentName.setText(kdDepartment);
        kdv6DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv6UserName.setText(kdUserName);

        // Loads the lines and sets otRecordItem6.
        doGetOrderItem6(kdOrderID, kdDepartmentID);

        // The order type with the line count appended.
        kdv6OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem6) + ")");

        // Close marks the order served and redraws.
        kdv6Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });
        // Play reads the lines aloud.
        kdv6Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });
        // Print stores the job, opens the print screen, then closes the order.
        kdv6Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener immediately.
                kdv6Close.performClick();
            }
        });
    }

	/**
	 * Card 6's item list: fetch, format, tick served lines and report taps.
	 */
	private void doGetOrderItem6(String strOrderID, String strDepartmentID) {
		// Multiple choice mode for the served ticks.
		kdv6ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String strMixLine = "";
		String strProductName;
		String strOptionName1;
		String strOptionName2;
		String strOptionName3;
		String strOptionName4;
		String strOptionName5;
		String strOptionName6;
		String strOption;

		String otProductName[];
		String otItem[];
		String otQty[];
		String otItemNo[];
		Boolean otItemServ[];

		String strUrl = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDocNo", strOrderID));
		params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

		// Count and arrays start empty, for the failure path.
		otRecordItem6 = 0;
		otProductName = new String[0];
		otItemNo = new String[0];
		otQty = new String[0];
		otItemServ = new Boolean[0];
	
		try {
			// Fetches the lines by order number and department.
			JSONArray data = new JSONArray(Utils.getJSONUrl(strUrl, params));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map;
			// Line count for the header.
			otRecordItem6 = data.length();
			otProductName = new String[data.length()];
			otItem = new String[data.length()];
			otItemNo = new String[data.length()];
			otQty = new String[data.length()];
			otItemServ = new Boolean[data.length()];

			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
	
				map = new HashMap<String, String>();
				map.put("otItem", c.getString("Item"));
				map.put("otItemNo", c.getString("ItemNo"));
				map.put("otProductName", c.getString("ProductName"));
				map.put("otQty", c.getString("OrderQty"));
				map.put("otPrice", c.getString("OrderPrice"));
				map.put("otChoiceValue1",c.getString("ChoiceValue1"));
				map.put("otChoiceValue2",c.getString("ChoiceValue2"));
				map.put("otChoiceValue3",c.getString("ChoiceValue3"));
				map.put("otOptionName1",c.getString("OptionName1"));
				map.put("otOptionName2",c.getString("OptionName2"));
				map.put("otOptionName3",c.getString("OptionName3"));
				map.put("otOptionName4",c.getString("OptionName4"));
				map.put("otOptionName5",c.getString("OptionName5"));
				map.put("otOptionName6",c.getString("OptionName6"));
				map.put("otRemark", c.getString("Remark"));
				map.put("otItemServ", c.getString("ItemServ"));

				arrOrderView.add(map);

				otQty[i] = arrOrderView.get(i).get("otQty");

				// Display text: name, choice text, " x " and quantity.
				strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
				strOptionName1 = arrOrderView.get(i).get("otOptionName1");
				strOptionName2 = arrOrderView.get(i).get("otOptionName2");
				strOptionName3 = arrOrderView.get(i).get("otOptionName3");
				strOptionName4 = arrOrderView.get(i).get("otOptionName4");
				strOptionName5 = arrOrderView.get(i).get("otOptionName5");
				strOptionName6 = arrOrderView.get(i).get("otOptionName6");
				// Option names joined by Utils.doOptionMix.
				strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

				if (!strOption.isEmpty()) {
					otProductName[i] = strProductName + strOption;
				} else {
					otProductName[i] = strProductName;
				}

				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					// "\n" + " * " builds the same remark prefix as the other slots.
					otProductName[i] = otProductName[i] + "\n" + " * " + arrOrderView.get(i).get("otRemark");
				}
	
				strMixLine = strMixLine + otProductName[i] + "\n";
	
				otItem[i] = arrOrderView.get(i).get("otItem");
				otItemNo[i] = arrOrderView.get(i).get("otItemNo");

				// "1" means served.
				String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
				if (strItemServ.equals("1")) {
					otItemServ[i] = true;
				} else {
					otItemServ[i] = false;
				}
			}
		} catch (JSONException e) {
			Utils.doNetworkBroken(this);
			// A row that fails to parse leaves the later entries unset: show no lines.
			otProductName = new String[0];
		}

		final String[] finalOtQty = otQty;
	
		// Adapter that colours rows by quantity; it is also kept in kdv6Adapter.
		ArrayAdapter itListAdapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				// Cancelled items (quantity 0) are shown red and struck through
				if (finalOtQty[position].equals("0")) {
					// A zero quantity shows red and struck through.
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv.setTextColor(Color.BLACK);
					// Resets flags left on a recycled view.
					tv.setPaintFlags(0);
				}
				return v;
			}
		};
	
		kdv6Adapter = itListAdapter;
		// Replaces card 6's previous list.
		kdv6ListView.setAdapter(itListAdapter);

		// Ticks the served lines.
		for (int i = 0; i < otProductName.length; i++) {
			if (otItemServ[i]) {
				kdv6ListView.setSelection(i);
				kdv6ListView.setItemChecked(i, true);
			}
		}

		final Boolean[] finalOtItemServ = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		// Same array as finalOtItemServ.
		final Boolean[] finalOtItemServ1 = otItemServ;

		// A tap flips and reports the line's served state.
		kdv6ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				CheckedTextView chk = (CheckedTextView)view;
				chk.setChecked(!chk.isChecked());
				Boolean click = !chk.isChecked();
				chk.setChecked(click);
				// Stores the state now shown by the list.
				finalOtItemServ[position] = click;

				// Sends the item's new state to the server.
				doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
				doVibrator();
			}
		});
	}	

	/**
	 * Card 7's item list, built the same way as card 6's.
	 */
	private void doGetOrderItem7(String strOrderID, String strDepartmentID) {
		// Multiple choice mode for the served ticks.
		kdv7ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String strMixLine = "";
		String strProductName;
		String strOptionName1;
		String strOptionName2;
		String strOptionName3;
		String strOptionName4;
		String strOptionName5;
		String strOptionName6;
		String strOption;

		String otProductName[];
		String otItem[];
		String otQty[];
		String otItemNo[];
		Boolean otItemServ[];

		String strUrl = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDocNo", strOrderID));
		params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

		// Count and arrays start empty, for the failure path.
		otRecordItem7 = 0;
		otProductName = new String[0];
		otItemNo = new String[0];
		otQty = new String[0];
		otItemServ = new Boolean[0];
	
		try {
			// Fetches this order's lines for the department.
			JSONArray data = new JSONArray(Utils.getJSONUrl(strUrl, params));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map;
			// Line count for the header.
			otRecordItem7 = data.length();
			otProductName = new String[data.length()];
			otItem = new String[data.length()];
			otItemNo = new String[data.length()];
			otQty = new String[data.length()];
			otItemServ = new Boolean[data.length()];

			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
	
				map = new HashMap<String, String>();
				map.put("otItem", c.getString("Item"));
				map.put("otItemNo", c.getString("ItemNo"));
				map.put("otProductName", c.getString("ProductName"));
				map.put("otQty", c.getString("OrderQty"));
				map.put("otPrice", c.getString("OrderPrice"));
				map.put("otChoiceValue1",c.getString("ChoiceValue1"));
				map.put("otChoiceValue2",c.getString("ChoiceValue2"));
				map.put("otChoiceValue3",c.getString("ChoiceValue3"));
				map.put("otOptionName1",c.getString("OptionName1"));
				map.put("otOptionName2",c.getString("OptionName2"));
				map.put("otOptionName3",c.getString("OptionName3"));
				map.put("otOptionName4",c.getString("OptionName4"));
				map.put("otOptionName5",c.getString("OptionName5"));
				map.put("otOptionName6",c.getString("OptionName6"));
				map.put("otRemark", c.getString("Remark"));
				map.put("otItemServ", c.getString("ItemServ"));

				arrOrderView.add(map);

				otQty[i] = arrOrderView.get(i).get("otQty");

				// Name, choice text, " x " and quantity.
				strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
				strOptionName1 = arrOrderView.get(i).get("otOptionName1");
				strOptionName2 = arrOrderView.get(i).get("otOptionName2");
				strOptionName3 = arrOrderView.get(i).get("otOptionName3");
				strOptionName4 = arrOrderView.get(i).get("otOptionName4");
				strOptionName5 = arrOrderView.get(i).get("otOptionName5");
				strOptionName6 = arrOrderView.get(i).get("otOptionName6");
				// Options joined by Utils.doOptionMix.
				strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

				if (!strOption.isEmpty()) {
					otProductName[i] = strProductName + strOption;
				} else {
					otProductName[i] = strProductName;
				}

				// A remark adds a line starting " * ".
				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n" + " * " + arrOrderView.get(i).get("otRemark");
				}

				strMixLine = strMixLine + otProductName[i] + "\n";
	
				otItem[i] = arrOrderView.get(i).get("otItem");
				otItemNo[i] = arrOrderView.get(i).get("otItemNo");

				// "1" pre-checks the line.
				String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
				if (strItemServ.equals("1")) {
					otItemServ[i] = true;
				} else {
					otItemServ[i] = false;
				}
			}
		} catch (JSONException e) {
			Utils.doNetworkBroken(this);
			// A row that fails to parse leaves the later entries unset: show no lines.
			otProductName = new String[0];
		}

		final String[] finalOtQty = otQty;
	
		// Adapter that colours rows by quantity.
		ArrayAdapter itListAdapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				// Cancelled items (quantity 0) are shown red and struck through
				if (finalOtQty[position].equals("0")) {
					// Zero-quantity rows show red and struck through.
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv.setTextColor(Color.BLACK);
					// Clears the flags left on a recycled view.
					tv.setPaintFlags(0);
				}
				return v;
			}
		};
	
		kdv7Adapter = itListAdapter;
		// Replaces card 7's previous list.
		kdv7ListView.setAdapter(itListAdapter);

		// Ticks the served lines.
		for (int i = 0; i < otProductName.length; i++) {
			if (otItemServ[i]) {
				kdv7ListView.setSelection(i);
				kdv7ListView.setItemChecked(i, true);
			}
		}

		final Boolean[] finalOtItemServ = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		// Same array as finalOtItemServ.
		final Boolean[] finalOtItemServ1 = otItemServ;

		// A tap flips and reports the served state.
		kdv7ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				CheckedTextView chk = (CheckedTextView)view;
				chk.setChecked(!chk.isChecked());
				Boolean click = !chk.isChecked();
				chk.setChecked(click);
				// Stores the new state.
				finalOtItemServ[position] = click;

				// Reports it to the server.
				doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
				doVibrator();
			}
		});
	}	

	/**
	 * Card 7: header texts, item list and action icons for the order at index 6.
	 */
	private void doBuildItem7(int i, String kdTableName, final String kdOrderID , final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
		TextView kdv7OrderNo = findViewById(R.id.kdv7OrderNo);
		TextView kdv7TableName = findViewById(R.id.kdv7TableName);
		TextView kdv7DepartmentName = findViewById(R.id.kdv7DepartmentName);
		TextView kdv7DateTime = findViewById(R.id.kdv7DateTime);
		TextView kdv7OrderType = findViewById(R.id.kdv7OrderType);
		TextView kdv7UserName = findViewById(R.id.kdv7UserName);

		final ImageView kdv7Close = findViewById(R.id.kdv7Close);
		ImageView kdv7Play = findViewById(R.id.kdv7Play);
		ImageView kdv7Print = findViewById(R.id.kdv7Print);

		// Adds the guest count unless it is "0".
		if (!kdPersonQTY.equals("0")) {
			kdv7TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv7TableName.setText(kdTableName);
		}

		kdv7OrderNo.setText(kdOrderID);
		kdv7DepartmentName.setText(kdDepartment);
		// Date label, a space, then the DMY text.
		kdv7DateTime.setText(this.getText(R.string.date).toString() + " " + kdDMY);
		kdv7UserName.setText(kdUserName);

		// Loads the list and sets otRecordItem7, which the next label reads.
		doGetOrderItem7(kdOrderID, kdDepartmentID);

		// Order type followed by " (n)".
		kdv7OrderType.setText(kdOrderType + " " + "(" + String.valueOf(otRecordItem7) + ")");

		// Close marks the order served and redraws.
		kdv7Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
				doShowOrder();
			}
		});
		
		// Play reads the order aloud.
		kdv7Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doSpeakItem(kdOrderID, kdDepartmentID);
			}
		});				

		// Print stores the job and starts the print screen, then closes the order.
		kdv7Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
				// Runs the close listener straight away.
				kdv7Close.performClick();
			}
		});	
	}

	/**
	 * Card 8: header texts, item list and action icons for the order at index 7.
	 */
	private void doBuildItem8(int i, String kdTableName, final String kdOrderID , final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
		TextView kdv8OrderNo = findViewById(R.id.kdv8OrderNo);
		TextView kdv8TableName = findViewById(R.id.kdv8TableName);
		TextView kdv8DepartmentName = findViewById(R.id.kdv8DepartmentName);
		TextView kdv8DateTime = findViewById(R.id.kdv8DateTime);
		TextView kdv8OrderType = findViewById(R.id.kdv8OrderType);
		TextView kdv8UserName = findViewById(R.id.kdv8UserName);

		final ImageView kdv8Close = findViewById(R.id.kdv8Close);
		ImageView kdv8Play = findViewById(R.id.kdv8Play);
		ImageView kdv8Print = findViewById(R.id.kdv8Print);

		// Adds the guest count unless it is "0".
		if (!kdPersonQTY.equals("0")) {
			kdv8TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv8TableName.setText(kdTableName);
		}

		kdv8OrderNo.setText(kdOrderID);
		kdv8DepartmentName.setText(kdDepartment);
		kdv8DateTime.setText(this.getText(R.string.date).toString() + " " + kdDMY);
		kdv8UserName.setText(kdUserName);

		// Loads the list and sets otRecordItem8.
		doGetOrderItem8(kdOrderID, kdDepartmentID);

		// Order type followed by the line count.
		kdv8OrderType.setText(kdOrderType + " " + "(" + String.valueOf(otRecordItem8) + ")");

		// Close marks the order served and redraws.
		kdv8Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
				doShowOrder();
			}
		});
		
		// Play reads the order aloud.
		kdv8Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doSpeakItem(kdOrderID, kdDepartmentID);
			}
		});				

		// Print stores the job, opens the print screen, then closes the order.
		kdv8Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
				// Runs the close listener immediately.
				kdv8Close.performClick();
			}
		});	
	}
    /**
     * Card 8's item list: fetch, format, tick served lines and report taps.
     */
    private void doGetOrderItem8(String strOrderID, String strDepartmentID) {

        // Multiple choice mode for the served ticks.
        kdv8ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strMixLine = "";

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        // Key used to both store and read option name 4.
        final String optionName4Key = "otOptionName4";
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Count reset before the fetch.
        otRecordItem8=0;
        // Empty arrays for the failure path.
        String otProductName[] = new String[0];
        String otItemNo[] = new String[0];
        String otQty[] = new String[0];
        Boolean otItemServ[] = new Boolean[0];
        String strItemServ;

        try {
            // Fetches the lines by order number and department.
            JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();

            // Line count for the header.
            otRecordItem8=data.length();

            otProductName = new String[data.length()];
            String[] otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put(optionName4Key, c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                // Name, choice text, " x " and quantity.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),
                        arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");

                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(optionName4Key);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);

                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                // A remark adds a line starting " * ".
                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                // "1" pre-checks the line.
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;

        // Items with quantity 0 are shown in red and struck through
        kdv8Adapter = new ArrayAdapter<String>(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView=(TextView)super.getView(position, convertView, parent);
                // Zero quantity shows red and struck through.
                if(finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() |    Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        // Replaces card 8's previous list.
        kdv8ListView.setAdapter(kdv8Adapter);
        // Ticks the served lines after the adapter is attached.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {

                // Scrolls to each served row, so the list ends at the last one.
                kdv8ListView.setSelection(i);

                kdv8ListView.setItemChecked(i, true);
            }
        }

        // Captured for the listener: one flag per row.
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        //Click Item to update ItemServ
        kdv8ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView checkedTextView = (CheckedTextView) view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                boolean blnCheck = !checkedTextView.isChecked();
                checkedTextView.setChecked(blnCheck);
                finalOtItemServ[position] = blnCheck;
                // Sends the value just stored for this row.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);
                // Vibrates for 500 ms to confirm the tap.
                doVibrator();
            }
        });
    }

    /**
     * Card 9: header texts, item list and action icons for the order at index 8.
     */
    private void doBuildItem9(final int i, final String kdTableName, final String kdOrderID, final String kdDepartmentID,final String kdDepartment,
                              final String kdDMY, final String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
        TextView kdv9OrderNo  = findViewById(R.id.kdv9OrderNo);
        TextView kdv9TableName = findViewById(R.id.kdv9TableName);
        TextView kdv9DepartmentName = findViewById(R.id.kdv9DepartmentName);
        TextView kdv9DateTime = findViewById(R.id.kdv9DateTime);
        TextView kdv9OrderType = findViewById(R.id.kdv9OrderType);
        TextView kdv9UserName = findViewById(R.id.kdv9UserName);
        ImageView kdv9Close = findViewById(R.id.kdv9Close);
        ImageView kdv9Play = findViewById(R.id.kdv9Play);
        ImageView kdv9Print = findViewById(R.id.kdv9Print);

        // Adds the guest count unless it is "0".
        if(!kdPersonQTY.equals("0")) {
            kdv9TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv9TableName.setText(kdTableName);
        }

        kdv9OrderNo.setText(kdOrderID);
        kdv9DepartmentName.setText(kdDepartment);
        kdv9DateTime.setText(getText(R.string.date).toString() + " "+ kdDMY);
        kdv9UserName.setText(kdUserName);

        // Loads the list and sets otRecordItem9.
        doGetOrderItem9(kdOrderID, kdDepartmentID);

        // Order type followed by the line count.
        kdv9OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem9) + ")");

        // Close marks the order served and redraws.
        kdv9Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        // Play reads the order aloud.
        kdv9Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Print stores the job, opens the print screen, then closes the order.
        kdv9Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener straight away.
                kdv9Close.performClick();
            }
        });

    }
    /**
     * Card 9's item list, built like card 8's.
     */
    private void doGetOrderItem9(String strOrderID, String strDepartmentID) {

        // Multiple choice mode for the served ticks.
        kdv9ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strMixLine = "";

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        final String optionName4Key = "otOptionName4";
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Count reset before the fetch.
        otRecordItem9=0;
        String otProductName[] = new String[0];
        String otItemNo[] = new String[0];
        String otQty[] = new String[0];
        Boolean otItemServ[] = new Boolean[0];
        String strItemServ;

        try {
            // Fetches this order's lines for the department.
            JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();

            // Line count for the header.
            otRecordItem9=data.length();

            otProductName = new String[data.length()];
            String[] otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put(optionName4Key, c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                // Name, choice text, " x " and quantity.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),
                        arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");

                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(optionName4Key);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);

                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                // A remark adds a second line.
                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                // "1" pre-checks the line.
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;

        // Items with quantity 0 are shown in red and struck through
        kdv9Adapter = new ArrayAdapter<String>(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView=(TextView)super.getView(position, convertView, parent);
                // Zero quantity shows red and struck through.
                if(finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() |    Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        // Replaces card 9's previous list.
        kdv9ListView.setAdapter(kdv9Adapter);
        for (int i = 0; i < otProductName.length; i++) {
            // Ticks the served lines.
            if (otItemServ[i] == true) {

                kdv9ListView.setSelection(i);

                kdv9ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        //Click Item to update ItemServ
        kdv9ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView checkedTextView = (CheckedTextView) view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                boolean blnCheck = !checkedTextView.isChecked();
                checkedTextView.setChecked(blnCheck);
                // Stores the state the list now shows.
                finalOtItemServ[position] = blnCheck;
                // Sends it for this item number.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);
                doVibrator();
            }
        });

    }

    /**
     * Card 10: header texts, item list and action icons for the order at index 9.
     */
    private void doBuildItem10(int i, String kdTableName, final String kdOrderID, final String kdDepartmentID,final String kdDepartment,
                              String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
        TextView kdv10OrderNo  = findViewById(R.id.kdv10OrderNo);
        TextView kdv10TableName = findViewById(R.id.kdv10TableName);
        TextView kdv10DepartmentName = findViewById(R.id.kdv10DepartmentName);
        TextView kdv10DateTime = findViewById(R.id.kdv10DateTime);
        TextView kdv10OrderType = findViewById(R.id.kdv10OrderType);
        TextView kdv10UserName = findViewById(R.id.kdv10UserName);
        ImageView kdv10Close = findViewById(R.id.kdv10Close);
        ImageView kdv10Play = findViewById(R.id.kdv10Play);
        ImageView kdv10Print = findViewById(R.id.kdv10Print);

        // Adds the guest count unless it is "0".
        if(!kdPersonQTY.equals("0")) {
            kdv10TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv10TableName.setText(kdTableName);
        }

        kdv10OrderNo.setText(kdOrderID);
        kdv10DepartmentName.setText(kdDepartment);
        kdv10DateTime.setText(getText(R.string.date).toString() + " "+ kdDMY);
        kdv10UserName.setText(kdUserName);

        // Loads the list and sets otRecordItem10.
        doGetOrderItem10(kdOrderID, kdDepartmentID);

        // Order type followed by the line count.
        kdv10OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem10) + ")");

        // Close marks the order served and redraws.
        kdv10Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        // Play reads the order aloud.
        kdv10Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Print stores the job, opens the print screen, then closes the order.
        kdv10Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener straight away.
                kdv10Close.performClick();
            }
        });

    }

    /**
     * Card 10's item list: fetch, format, tick served lines and report taps.
     */
    private void doGetOrderItem10(String strOrderID, String strDepartmentID) {
        // Multiple choice mode for the served ticks.
        kdv10ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Key used to both store and read option name 4.
        String var_otOptionName4 = "otOptionName4";
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Count reset before the fetch.
        otRecordItem10 = 0;
        String[] otProductName = {};
        String[] otItemNo = {};
        String[] otQty = {};
        Boolean[] otItemServ = {};

        try {
            // Fetches the lines by order number and department.
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            // Line count for the header.
            otRecordItem10 = data.length();
            otProductName = new String[data.length()];
            String[] otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);

                // Storing each json item values in variable
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put(var_otOptionName4, c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");
                // Name, choice text, " x " and quantity.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(var_otOptionName4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A remark adds a line starting " * ".
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine += otProductName[i] + "\n";
                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                // "1" pre-checks the line.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv10Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Cancelled items (quantity 0) are shown red and struck through
                if (finalOtQty[position].equals("0")) {
                    // Zero quantity shows red and struck through.
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        // Replaces card 10's previous list.
        kdv10ListView.setAdapter(kdv10Adapter);
        // Ticks the served lines.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv10ListView.setSelection(i);
                kdv10ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Same array as finalOtItemServ.
        final Boolean[] finalOtItemServ1 = otItemServ;
        // A tap flips and reports the served state.
        kdv10ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());

                Boolean click = !check.isChecked();

                check.setChecked(click);
                // Stores the new state.
                finalOtItemServ[position] = click;

                // Reports it to the server.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Card 11: header texts, item list and action icons for the order at index 10.
     */
    private void doBuildItem11(final int i, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, final String kdDMY, final String kdOrderType, String kdUserName, final String kdPersonQTY, String kdPrint) {

        TextView kdv11OrderNo = findViewById(R.id.kdv11OrderNo);
        TextView kdv11TableName = findViewById(R.id.kdv11TableName);
        TextView kdv11DepartmentName = findViewById(R.id.kdv11DepartmentName);
        TextView kdv11DateTime = findViewById(R.id.kdv11DateTime);
        TextView kdv11OrderType = findViewById(R.id.kdv11OrderType);
        TextView kdv11UserName = findViewById(R.id.kdv11UserName);

        ImageView kdv11Close = findViewById(R.id.kdv11Close);
        ImageView kdv11Play = findViewById(R.id.kdv11Play);
        ImageView kdv11Print = findViewById(R.id.kdv11Print);

        // Adds the guest count unless it is "0".
        if (!kdPersonQTY.equals("0")) {
            kdv11TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv11TableName.setText(kdTableName);
        }
        kdv11OrderNo.setText(kdOrderID);
        kdv11DepartmentName.setText(kdDepartment);
        kdv11DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv11UserName.setText(kdUserName);

        // Loads the list and sets otRecordItem11.
        doGetOrderItem11(kdOrderID, kdDepartmentID);
        // Order type followed by the line count.
        kdv11OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem11) + ")");

        // Close button: mark the order served and refresh
        kdv11Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "Y" for the whole order in this department.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                // The redraw also resets the snapshot that doRefresh compares against.
                doShowOrder();
            }
        });

        // Play reads the order aloud.
        kdv11Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Print stores the job, opens the print screen, then closes the order.
        kdv11Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener immediately.
                kdv11Close.performClick();
            }
        });
    }

    /**
     * Card 11's item list, built like card 10's.
     */
    private void doGetOrderItem11(String strOrderID, String strDepartmentID) {
        // Multiple choice mode for the served ticks.
        kdv11ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String var_otOptionName4 = "otOptionName4";
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Count reset before the fetch.
        otRecordItem11 = 0;
        String[] otProductName = {};
        String[] otItemNo = {};
        String[] otQty = {};
        Boolean[] otItemServ = {};

        try {
            // Fetches this order's lines for the department.
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            // Line count for the header.
            otRecordItem11 = data.length();
            otProductName = new String[data.length()];
            String[] otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                // Storing each json item values in variable
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put(var_otOptionName4, c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");
                // Name, choice text, " x " and quantity.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(var_otOptionName4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A remark adds a second line.
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine += otProductName[i] + "\n";
                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                // "1" pre-checks the line.
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv11Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Cancelled items (quantity 0) are shown red and struck through
                if (finalOtQty[position].equals("0")) {
                    // Zero quantity shows red and struck through.
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        // Replaces card 11's previous list.
        kdv11ListView.setAdapter(kdv11Adapter);
        // Ticks the served lines.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv11ListView.setSelection(i);
                kdv11ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // Same array as finalOtItemServ.
        final Boolean[] finalOtItemServ1 = otItemServ;
        // A tap flips and reports the served state.
        kdv11ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());

                Boolean click = !check.isChecked();

                check.setChecked(click);
                // Stores the new state.
                finalOtItemServ[position] = click;

                // Reports it to the server.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Card 12: header texts, item list and action icons for the order at index 11.
     */
    private void doBuildItem12(final int i, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, final String kdDMY, final String kdOrderType, String kdUserName, final String kdPersonQTY, String kdPrint) {

        TextView kdv12OrderNo = findViewById(R.id.kdv12OrderNo);
        TextView kdv12TableName = findViewById(R.id.kdv12TableName);
        TextView kdv12DepartmentName = findViewById(R.id.kdv12DepartmentName);
        TextView kdv12DateTime = findViewById(R.id.kdv12DateTime);
        TextView kdv12OrderType = findViewById(R.id.kdv12OrderType);
        TextView kdv12UserName = findViewById(R.id.kdv12UserName);

        ImageView kdv12Close = findViewById(R.id.kdv12Close);
        ImageView kdv12Play = findViewById(R.id.kdv12Play);
        ImageView kdv12Print = findViewById(R.id.kdv12Print);

        // Adds the guest count unless it is "0".
        if (!kdPersonQTY.equals("0")) {
            kdv12TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv12TableName.setText(kdTableName);
        }
        kdv12OrderNo.setText(kdOrderID);
        kdv12DepartmentName.setText(kdDepartment);
        kdv12DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv12UserName.setText(kdUserName);

        // Loads the list and sets otRecordItem12.
        doGetOrderItem12(kdOrderID, kdDepartmentID);
        // Order type followed by the line count.
        kdv12OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem12) + ")");

        // Close button: mark the order served and refresh
        kdv12Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends "Y" for the whole order in this department.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        // Play reads the order aloud.
        kdv12Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Print stores the job, opens the print screen, then closes the order.
        kdv12Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener immediately.
                kdv12Close.performClick();
            }
        });
    }

	/**
	 * Card 12's item list: fetch, format, tick served lines and report taps.
	 */
	private void doGetOrderItem12(final String strOrderID, final String strDepartmentID) {
		// Multiple choice mode for the served ticks.
		kdv12ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String strMixLine = "";

		//===== Get Data from URL =====
		String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		urlParameters.add(new BasicNameValuePair("sDocNo", strOrderID));
		urlParameters.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

		otRecordItem12 = 0;
		// Sized by otRecordItem12, which was just set to 0, so these start empty.
		String[] otProductName = new String[otRecordItem12];
		String[] otItemNo = new String[otRecordItem12];
		String[] otQty = new String[otRecordItem12];
		Boolean[] otItemServ = new Boolean[otRecordItem12];

		try {
			// Fetches the lines by order number and department.
			JSONArray data = new JSONArray(Utils.getJSONUrl(url, urlParameters));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

			// Line count for the header.
			otRecordItem12 = data.length();
			otProductName = new String[data.length()];
			final String[] otItem = new String[data.length()];
			otItemNo = new String[data.length()];
			otQty = new String[data.length()];
			otItemServ = new Boolean[data.length()];

			JSONObject c;
			for (int i = 0; i < data.length(); i++) {
				c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();

				map.put("otItem", c.getString("Item"));
				map.put("otItemNo", c.getString("ItemNo"));
				map.put("otProductName", c.getString("ProductName"));
				map.put("otQty", c.getString("OrderQty"));
				map.put("otPrice", c.getString("OrderPrice"));
				map.put("otChoiceValue1", c.getString("ChoiceValue1"));
				map.put("otChoiceValue2", c.getString("ChoiceValue2"));
				map.put("otChoiceValue3", c.getString("ChoiceValue3"));
				map.put("otOptionName1", c.getString("OptionName1"));
				map.put("otOptionName2", c.getString("OptionName2"));
				map.put("otOptionName3", c.getString("OptionName3"));
				map.put("otOptionName4", c.getString("OptionName4"));
				map.put("otOptionName5", c.getString("OptionName5"));
				map.put("otOptionName6", c.getString("OptionName6"));
				map.put("otRemark", c.getString("Remark"));
				map.put("otItemServ", c.getString("ItemServ"));

				arrOrderView.add(map);

				otQty[i] = arrOrderView.get(i).get("otQty");

				// Name, choice text, " x " and quantity.
				String strProductName = arrOrderView.get(i).get("otProductName")
											+ Utils.doChoiceMix(
											arrOrderView.get(i).get("otChoiceValue1"),
											arrOrderView.get(i).get("otChoiceValue2"),
											arrOrderView.get(i).get("otChoiceValue3")
										) + " x " + arrOrderView.get(i).get("otQty");

				String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
				String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
				String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
				String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
				String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
				String strOptionName6 = arrOrderView.get(i).get("otOptionName6");

				// Option names joined by Utils.doOptionMix.
				String strOption = Utils.doOptionMix(
											strOptionName1,strOptionName2,strOptionName3,
											strOptionName4,strOptionName5,strOptionName6
										);

				//====== Mix Product Name ======
				if(!strOption.isEmpty()) {
					otProductName[i] = strProductName + strOption;
				}else{
					otProductName[i] = strProductName;
				}
				// A remark adds a line starting " * ".
				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
				}

				strMixLine += otProductName[i] + "\n";

				otItem[i] = arrOrderView.get(i).get("otItem");
				otItemNo[i] = arrOrderView.get(i).get("otItemNo");

				// "1" pre-checks the line.
				String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
				if(strItemServ.equals("1")){
					otItemServ[i] = true;
				}else{
					otItemServ[i] = false;
				}

			}// End for

		} catch (JSONException e) {
			Utils.doNetworkBroken(KDS.this);
			// A row that fails to parse leaves the later entries unset: show no lines.
			otProductName = new String[0];
		}

		final String[] finalOtQty = otQty;
		// Used both for the initial ticks and by the click listener.
		final Boolean[] finalOtItemServ = otItemServ;

		// Adapter that colours rows by quantity.
		kdv12Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view;

				// Zero quantity shows red and struck through.
				if (finalOtQty[position].equals("0")) {
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv.setTextColor(Color.BLACK);
					// Resets flags left on a recycled view.
					tv.setPaintFlags(0);
				}

				return view;
			}
		};

		// Replaces card 12's previous list.
		kdv12ListView.setAdapter(kdv12Adapter);

		// Ticks the served lines.
		for(int index = 0; index < otProductName.length; ++index) {
			if (finalOtItemServ[index]) {
				kdv12ListView.setSelection(index);
				kdv12ListView.setItemChecked(index, true);
			}
		}

		final Boolean[] finalOtItemServ1 = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		// A tap flips and reports the served state.
		kdv12ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckedTextView c = (CheckedTextView) view;
				c.setChecked(!c.isChecked());
				// Stores the state the list now shows.
				finalOtItemServ[position] = !c.isChecked();
				c.setChecked(finalOtItemServ[position]);
				// finalOtItemServ1 is the same array, so the stored value is what is sent.
				doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
				doVibrator();
			}
		});

	}

	/**
	 * Card 13: header texts, item list and action icons for the order at index 12.
	 */
	private void doBuildItem13(
			final int i,
			final String kdTableName,
			final String kdOrderID,
			final String kdDepartmentID,
			final String kdDepartment,
			final String kdDMY,
			final String kdOrderType,
			final String kdUserName,
			final String kdPersonQTY,
			final String kdPrint) {

		TextView kdv13OrderNo = findViewById(R.id.kdv13OrderNo);
		TextView kdv13TableName = findViewById(R.id.kdv13TableName);
		TextView kdv13DepartmentName = findViewById(R.id.kdv13DepartmentName);
		TextView kdv13DateTime = findViewById(R.id.kdv13DateTime);
		TextView kdv13OrderType = findViewById(R.id.kdv13OrderType);
		TextView kdv13UserName = findViewById(R.id.kdv13UserName);
		final ImageView kdv13Close = findViewById(R.id.kdv13Close);
		ImageView kdv13Play = findViewById(R.id.kdv13Play);
		final ImageView kdv13Print = findViewById(R.id.kdv13Print);

		// Adds the guest count unless it is "0".
		if (!kdPersonQTY.equals("0")) {
			kdv13TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv13TableName.setText(kdTableName);
		}
		kdv13OrderNo.setText(kdOrderID);
		kdv13DepartmentName.setText(kdDepartment);
		kdv13DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
		kdv13UserName.setText(kdUserName);

		// Loads the list and sets otRecordItem13.
		doGetOrderItem13(kdOrderID, kdDepartmentID);

		// Order type followed by the line count.
		kdv13OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem13) + ")");

		// Close marks the order served and redraws.
		kdv13Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
				doShowOrder();
			}
		});

		// Play reads the order aloud.
		kdv13Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSpeakItem(kdOrderID,kdDepartmentID);
			}
		});

		// Print stores the job, opens the print screen, then closes the order.
		kdv13Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
				// Runs the close listener immediately.
				kdv13Close.performClick();
			}
		});
	}

	/**
	 * Card 13's item list, built like card 12's.
	 */
	private void doGetOrderItem13(final String strOrderID, final String strDepartmentID) {
		// Multiple choice mode for the served ticks.
		kdv13ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String strMixLine = "";

		//===== Get Data from URL =====
		String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		urlParameters.add(new BasicNameValuePair("sDocNo", strOrderID));
		urlParameters.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

		otRecordItem13 = 0;
		// Zero-length arrays, because the count was just reset to 0.
		String[] otProductName = new String[otRecordItem13];
		String[] otItemNo = new String[otRecordItem13];
		String[] otQty = new String[otRecordItem13];
		Boolean[] otItemServ = new Boolean[otRecordItem13];

		try {
			// Fetches this order's lines for the department.
			JSONArray data = new JSONArray(Utils.getJSONUrl(url, urlParameters));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

			// Line count for the header.
			otRecordItem13 = data.length();
			otProductName = new String[data.length()];
			final String[] otItem = new String[data.length()];
			otItemNo = new String[data.length()];
			otQty = new String[data.length()];
			otItemServ = new Boolean[data.length()];

			JSONObject c;
			for (int i = 0; i < data.length(); i++) {
				c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();

				map.put("otItem", c.getString("Item"));
				map.put("otItemNo", c.getString("ItemNo"));
				map.put("otProductName", c.getString("ProductName"));
				map.put("otQty", c.getString("OrderQty"));
				map.put("otPrice", c.getString("OrderPrice"));
				map.put("otChoiceValue1", c.getString("ChoiceValue1"));
				map.put("otChoiceValue2", c.getString("ChoiceValue2"));
				map.put("otChoiceValue3", c.getString("ChoiceValue3"));
				map.put("otOptionName1", c.getString("OptionName1"));
				map.put("otOptionName2", c.getString("OptionName2"));
				map.put("otOptionName3", c.getString("OptionName3"));
				map.put("otOptionName4", c.getString("OptionName4"));
				map.put("otOptionName5", c.getString("OptionName5"));
				map.put("otOptionName6", c.getString("OptionName6"));
				map.put("otRemark", c.getString("Remark"));
				map.put("otItemServ", c.getString("ItemServ"));

				arrOrderView.add(map);

				otQty[i] = arrOrderView.get(i).get("otQty");

				// Name, choice text, " x " and quantity.
				String strProductName = arrOrderView.get(i).get("otProductName")
						+ Utils.doChoiceMix(
						arrOrderView.get(i).get("otChoiceValue1"),
						arrOrderView.get(i).get("otChoiceValue2"),
						arrOrderView.get(i).get("otChoiceValue3")
				) + " x " + arrOrderView.get(i).get("otQty");

				String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
				String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
				String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
				String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
				String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
				String strOptionName6 = arrOrderView.get(i).get("otOptionName6");

				// Option names joined by Utils.doOptionMix.
				String strOption = Utils.doOptionMix(
						strOptionName1,strOptionName2,strOptionName3,
						strOptionName4,strOptionName5,strOptionName6
				);

				//====== Mix Product Name ======
				if(!strOption.isEmpty()) {
					otProductName[i] = strProductName + strOption;
				}else{
					otProductName[i] = strProductName;
				}
				// A remark adds a second line.
				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
				}

				strMixLine += otProductName[i] + "\n";

				otItem[i] = arrOrderView.get(i).get("otItem");
				otItemNo[i] = arrOrderView.get(i).get("otItemNo");

				// "1" pre-checks the line.
				String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
				if(strItemServ.equals("1")){
					otItemServ[i] = true;
				}else{
					otItemServ[i] = false;
				}

			}// End for

		} catch (JSONException e) {
			Utils.doNetworkBroken(KDS.this);
			// A row that fails to parse leaves the later entries unset: show no lines.
			otProductName = new String[0];
		}

		final String[] finalOtQty = otQty;
		// Shared by the initial ticks and the click listener.
		final Boolean[] finalOtItemServ = otItemServ;
		// Adapter that colours rows by quantity.
		kdv13Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view;

				// Zero quantity shows red and struck through.
				if (finalOtQty[position].equals("0")) {
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv.setTextColor(Color.BLACK);
					// Resets flags left on a recycled view.
					tv.setPaintFlags(0);
				}

				return view;
			}
		};

		// Replaces card 13's previous list.
		kdv13ListView.setAdapter(kdv13Adapter);

		// Ticks the served lines.
		for(int index = 0; index < otProductName.length; ++index){
			if(finalOtItemServ[index]){
				kdv13ListView.setSelection(index);
				kdv13ListView.setItemChecked(index,true );
			}
		}

		final Boolean[] finalOtItemServ1 = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		// A tap flips and reports the served state.
		kdv13ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckedTextView c	= (CheckedTextView) view;
				c.setChecked(!c.isChecked());
				// Stores the new state.
				finalOtItemServ[position] = !c.isChecked();
				c.setChecked(finalOtItemServ[position]);
				// Sends the value just stored, through the same array.
				doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ1[position]);
				doVibrator();

			}
		});

	}

	/**
	 * Card 14: header texts, item list and action icons for the order at index 13.
	 */
	private void doBuildItem14(
			final int i,
			final String kdTableName,
			final String kdOrderID,
			final String kdDepartmentID,
			final String kdDepartment,
			final String kdDMY,
			final String kdOrderType,
			final String kdUserName,
			final String kdPersonQTY,
			final String kdPrint) {

		TextView kdv14OrderNo = findViewById(R.id.kdv14OrderNo);
		TextView kdv14TableName = findViewById(R.id.kdv14TableName);
		TextView kdv14DepartmentName = findViewById(R.id.kdv14DepartmentName);
		TextView kdv14DateTime = findViewById(R.id.kdv14DateTime);
		TextView kdv14OrderType = findViewById(R.id.kdv14OrderType);
		TextView kdv14UserName = findViewById(R.id.kdv14UserName);
		final ImageView kdv14Close = findViewById(R.id.kdv14Close);
		ImageView kdv14Play = findViewById(R.id.kdv14Play);
		final ImageView kdv14Print = findViewById(R.id.kdv14Print);

		// Adds the guest count unless it is "0".
		if (!kdPersonQTY.equals("0")) {
			kdv14TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv14TableName.setText(kdTableName);
		}
		kdv14OrderNo.setText(kdOrderID);
		kdv14DepartmentName.setText(kdDepartment);
		kdv14DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
		kdv14UserName.setText(kdUserName);

		// Loads the list and sets otRecordItem14.
		doGetOrderItem14(kdOrderID, kdDepartmentID);

		// Order type followed by the line count.
		kdv14OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem14) + ")");

		// Close marks the order served and redraws.
		kdv14Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
				doShowOrder();
			}
		});

		// Play reads the order aloud.
		kdv14Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSpeakItem(kdOrderID,kdDepartmentID);
			}
		});

		// Print stores the job, opens the print screen, then closes the order.
		kdv14Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
				// Runs the close listener immediately.
				kdv14Close.performClick();
			}
		});

	}

    //======================================================================================================================================

    //Build JSONArray Order Items
    private void doGetOrderItem14(final String strOrderID, final String strDepartmentID) {

        // Multiple choice mode for card 14's served ticks.
        kdv14ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ArrayList<HashMap<String, String>> arrOrderView;

        String strProductName;
        String strOptionName1;
        String strOptionName2;
        String strOptionName3;
        String strOptionName4;
        String strOptionName5;
        String strOptionName6;
        String strOption;
        String strMixLine = "";
        String strItemServ;

        String [] otProductName;
        final String [] otItem;
        String [] otItemNo;
        String [] otQty;
        Boolean [] otItemServ;

        // Loop index shared by the parse loop and the tick loop below.
        int i;

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> Param = new ArrayList<NameValuePair>();
        Param.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        Param.add(new BasicNameValuePair("sDocNo", strOrderID));
        Param.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Count and arrays start empty, for the failure path.
        otRecordItem14 = 0;
        otProductName = new String [0];
        otItemNo = new String [0];
        otQty = new String [0];
        otItemServ = new Boolean [0];

        // JSON parameter
        JSONArray json;
        try {
            // Fetches the lines by order number and department.
            json = new JSONArray(Utils.getJSONUrl(url, Param));
            arrOrderView = new ArrayList<HashMap<String, String>>();

            // Line count for the header.
            otRecordItem14 = json.length();
            otProductName = new String [json.length()];
            otItem = new String [json.length()];
            otItemNo = new String [json.length()];
            otQty = new String [json.length()];
            otItemServ = new Boolean [json.length()];

            for (i = 0; i < json.length(); i++) {
                JSONObject c = json.getJSONObject(i);

                HashMap<String, String> map = new HashMap<String, String>();

                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                // Name, choice text, " x " and quantity.
                strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) +" x " + arrOrderView.get(i).get("otQty");

                strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                // Option names joined by Utils.doOptionMix.
                strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                //Select Remark
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    // A remark adds a line starting " * ".
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                // "1" pre-checks the line.
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }

            } //--for-i--

        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String [] finalOtQty = otQty;
        final String [] finalOtItemNo = otItemNo;
        // Captured for the listener: one flag per row.
        final Boolean [] finalOtItemServ = otItemServ;

        //List View
        kdv14Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Zero quantity shows red and struck through.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        // Replaces card 14's previous list.
        kdv14ListView.setAdapter(kdv14Adapter);

        // Ticks the served lines.
        for (i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv14ListView.setSelection(i);
                kdv14ListView.setItemChecked(i, true);
            }
        }

        // A tap flips and reports the served state.
        kdv14ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                CheckedTextView check = (CheckedTextView) view;

                check.setChecked(!check.isChecked());
                boolean click = !check.isChecked();
                check.setChecked(click);

                // Stores the state the list now shows.
                finalOtItemServ[position] = click;
                // Sends it for this item number.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);

                //Vibrator
                doVibrator();

            } //--onItemClick--
        });

    } //--doGetOrderItem14--

    //======================================================================================================================================

    //Build UI Item
    private void doBuildItem15(int i, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {

        // Card 15 header views, looked up again on every build.
        TextView kdv15OrderNo = findViewById(R.id.kdv15OrderNo);
        TextView kdv15TableName = findViewById(R.id.kdv15TableName);
        TextView kdv15DepartmentName = findViewById(R.id.kdv15DepartmentName);
        TextView kdv15DateTime = findViewById(R.id.kdv15DateTime);
        TextView kdv15OrderType = findViewById(R.id.kdv15OrderType);
        TextView kdv15UserName = findViewById(R.id.kdv15UserName);
        final ImageView kdv15Close = findViewById(R.id.kdv15Close);
        final ImageView kdv15Play = findViewById(R.id.kdv15Play);
        final ImageView kdv15Print = findViewById(R.id.kdv15Print);

        // Adds the guest count unless it is "0".
        if (!kdPersonQTY.equals("0")) {
            kdv15TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv15TableName.setText(kdTableName);
        }
        kdv15OrderNo.setText(kdOrderID);
        kdv15DepartmentName.setText(kdDepartment);
        // Date label, a space, then the DMY text.
        kdv15DateTime.setText(getText(R.string.date) +" "+ kdDMY);
        kdv15UserName.setText(kdUserName);

        //Build JSONObject Items
        doGetOrderItem15(kdOrderID, kdDepartmentID);

        // Order type followed by the line count that the fetch above stored.
        kdv15OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem15) + ")");

        // Close marks the order served and redraws.
        kdv15Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends "Y" for the whole order in this department.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();

            }
        });

        // Play reads the order aloud.
        kdv15Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doSpeakItem(kdOrderID, kdDepartmentID);

            }
        });

        // Print stores the job, opens the print screen, then closes the order.
        kdv15Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener straight away.
                kdv15Close.performClick();

            }
        });

    } //--doBuildItem15--

    //======================================================================================================================================

    //Build JSONArray Order Items
    private void doGetOrderItem15(final String strOrderID, final String strDepartmentID) {

        // Multiple choice mode for card 15's served ticks.
        kdv15ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ArrayList<HashMap<String, String>> arrOrderView;

        String strProductName;
        String strOptionName1;
        String strOptionName2;
        String strOptionName3;
        String strOptionName4;
        String strOptionName5;
        String strOptionName6;
        String strOption;
        String strMixLine = "";
        String strItemServ;

        String [] otProductName;
        final String [] otItem;
        String [] otItemNo;
        String [] otQty;
        Boolean [] otItemServ;

        // Loop index shared by both loops below.
        int i;

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> Param = new ArrayList<NameValuePair>();
        Param.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        Param.add(new BasicNameValuePair("sDocNo", strOrderID));
        Param.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Count and arrays start empty, for the failure path.
        otRecordItem15 = 0;
        otProductName = new String [0];
        otItemNo = new String [0];
        otQty = new String [0];
        otItemServ = new Boolean [0];

        // JSON parameter
        JSONArray json;
        try {
            // Fetches this order's lines for the department.
            json = new JSONArray(Utils.getJSONUrl(url, Param));
            arrOrderView = new ArrayList<HashMap<String, String>>();

            // Line count for the header.
            otRecordItem15 = json.length();
            otProductName = new String [json.length()];
            otItem = new String [json.length()];
            otItemNo = new String [json.length()];
            otQty = new String [json.length()];
            otItemServ = new Boolean [json.length()];

            for (i = 0; i < json.length(); i++) {
                JSONObject c = json.getJSONObject(i);

                HashMap<String, String> map = new HashMap<String, String>();

                map.put("otItem", c.getString("Item"));
                map.put("otItemNo", c.getString("ItemNo"));
                map.put("otProductName", c.getString("ProductName"));
                map.put("otQty", c.getString("OrderQty"));
                map.put("otPrice", c.getString("OrderPrice"));
                map.put("otChoiceValue1", c.getString("ChoiceValue1"));
                map.put("otChoiceValue2", c.getString("ChoiceValue2"));
                map.put("otChoiceValue3", c.getString("ChoiceValue3"));
                map.put("otOptionName1", c.getString("OptionName1"));
                map.put("otOptionName2", c.getString("OptionName2"));
                map.put("otOptionName3", c.getString("OptionName3"));
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                // Name, choice text, " x " and quantity.
                strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) +" x " + arrOrderView.get(i).get("otQty");

                strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                // Option names joined by Utils.doOptionMix.
                strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                //Select Remark
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    // A remark adds a second line.
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                // "1" pre-checks the line.
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }

            } //--for-i--

        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String [] finalOtQty = otQty;
        final String [] finalOtItemNo = otItemNo;
        // Captured for the listener.
        final Boolean [] finalOtItemServ = otItemServ;

        //List View
        kdv15Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Zero quantity shows red and struck through.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        // Replaces card 15's previous list.
        kdv15ListView.setAdapter(kdv15Adapter);

        // Ticks the served lines.
        for (i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv15ListView.setSelection(i);
                kdv15ListView.setItemChecked(i, true);
            }
        }

        // A tap flips and reports the served state.
        kdv15ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                CheckedTextView check = (CheckedTextView) view;

                check.setChecked(!check.isChecked());
                boolean click = !check.isChecked();
                check.setChecked(click);

                // Stores the new state.
                finalOtItemServ[position] = click;
                // Reports it to the server.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);

                //Vibrator
                doVibrator();

            } //--onItemClick--
        });

    } //--doGetOrderItem15--

    //======================================================================================================================================

    //Build UI Item
    private void doBuildItem16(int i, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {

        // Card 16 header views, looked up again on every build.
        TextView kdv16OrderNo = findViewById(R.id.kdv16OrderNo);
        TextView kdv16TableName = findViewById(R.id.kdv16TableName);
        TextView kdv16DepartmentName = findViewById(R.id.kdv16DepartmentName);
        TextView kdv16DateTime = findViewById(R.id.kdv16DateTime);
        TextView kdv16OrderType = findViewById(R.id.kdv16OrderType);
        TextView kdv16UserName = findViewById(R.id.kdv16UserName);
        final ImageView kdv16Close = findViewById(R.id.kdv16Close);
        final ImageView kdv16Play = findViewById(R.id.kdv16Play);
        final ImageView kdv16Print = findViewById(R.id.kdv16Print);

        // Adds the guest count unless it is "0".
        if (!kdPersonQTY.equals("0")) {
            kdv16TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv16TableName.setText(kdTableName);
        }
        kdv16OrderNo.setText(kdOrderID);
        kdv16DepartmentName.setText(kdDepartment);
        // Date label, a space, then the DMY text.
        kdv16DateTime.setText(getText(R.string.date) +" "+ kdDMY);
        kdv16UserName.setText(kdUserName);

        //Build JSONObject Items
        doGetOrderItem16(kdOrderID, kdDepartmentID);

        // Order type followed by the line count.
        kdv16OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem16) + ")");

        // Close marks the order served and redraws.
        kdv16Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends "Y" for the whole order in this department.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();

            }
        });

        // Play reads the order aloud.
        kdv16Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doSpeakItem(kdOrderID, kdDepartmentID);

            }
        });

        // Print stores the job, opens the print screen, then closes the order.
        kdv16Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Runs the close listener straight away.
                kdv16Close.performClick();

            }
        });

    }
    /**
     * Card 16's item list: fetch, format, tick served lines and report taps.
     */
    private void doGetOrderItem16(String strOrderID,String strDepartmentID){
        // Multiple choice mode for the served ticks.
        kdv16ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //Get order
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo",strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID",strDepartmentID));

        //array adapter
        otRecordItem16 = 0;
        // Empty arrays for the failure path.
        String[] otProductName = new String[0];
        String[] otItem = new String[0];
        String[] otItemNo = new String[0];
        String[] otQty = new String[0];
        Boolean[] otItemServ = new Boolean[0];

        try{
            // Fetches the lines by order number and department.
            JSONArray jsonOrderTransaction = new JSONArray(Utils.getJSONUrl(strURL,nameValuePairs));
            ArrayList<HashMap<String,String>> arrOrderView = new ArrayList<>();
            // Line count for the header.
            otRecordItem16 = jsonOrderTransaction.length();
            otProductName = new String[jsonOrderTransaction.length()];
            otItem = new String[jsonOrderTransaction.length()];
            otItemNo = new String[jsonOrderTransaction.length()];
            otQty = new String[jsonOrderTransaction.length()];
            otItemServ = new Boolean[jsonOrderTransaction.length()];
            for(int i = 0;i < jsonOrderTransaction.length();i++){

                JSONObject c = jsonOrderTransaction.getJSONObject(i);

                //Values
                String Item = c.getString("Item");
                // Fields are read into locals first; a missing key throws before the row is added.
                String ItemNo = c.getString("ItemNo");
                String ProductName = c.getString("ProductName");
                String OrderQty = c.getString("OrderQty");
                String OrderPrice = c.getString("OrderPrice");
                String ChoiceValue1 = c.getString("ChoiceValue1");
                String ChoiceValue2 = c.getString("ChoiceValue2");
                String ChoiceValue3 = c.getString("ChoiceValue3");

                String OptionName1 = c.getString("OptionName1");
                String OptionName2 = c.getString("OptionName2");
                String OptionName3 = c.getString("OptionName3");
                String OptionName4 = c.getString("OptionName4");
                String OptionName5 = c.getString("OptionName5");
                String OptionName6 = c.getString("OptionName6");

                String Remark = c.getString("Remark");
                String ItemServ = c.getString("ItemServ");

                // Same keys as the other slots, so the formatting below matches theirs.
                HashMap<String, String> map = new HashMap<>();
                map.put("otItem",Item);
                map.put("otItemNo",ItemNo);
                map.put("otProductName",ProductName);
                map.put("otQty",OrderQty);
                map.put("otPrice",OrderPrice);
                map.put("otChoiceValue1",ChoiceValue1);
                map.put("otChoiceValue2",ChoiceValue2);
                map.put("otChoiceValue3",ChoiceValue3);

                map.put("otOptionName1",OptionName1);
                map.put("otOptionName2",OptionName2);
                map.put("otOptionName3",OptionName3);
                map.put("otOptionName4",OptionName4);
                map.put("otOptionName5",OptionName5);
                map.put("otOptionName6",OptionName6);

                map.put("otRemark",Remark);
                map.put("otItemServ",ItemServ);
                arrOrderView.add(map);

                // The quantity is kept separately for getView.
                otQty[i] = arrOrderView.get(i).get("otQty");

                //Mix
                String strProductName = arrOrderView.get(i).get("otProductName")+ Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),
                        arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3"))+" x "+arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);
                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                }else {
                    otProductName[i] = strProductName;
                }
                // A remark adds a line starting " * ".
                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i]+"\n * "+arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i]+"\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                //Check serv
                String strItemServ =  arrOrderView.get(i).get("otItemServ").toString();
                // "1" pre-checks the line.
                if(strItemServ.equals("1")){
                    otItemServ[i] = true;
                }else {
                    otItemServ[i] = false;
                }
            }
        }catch (JSONException e) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv16Adapter = new ArrayAdapter(this,R.layout.option_item_check_2,otProductName){
            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                TextView textView =(TextView)super.getView(position,convertView,parent);
                // Zero quantity shows red and struck through.
                if(finalOtQty[position].equals("0")){
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        // Replaces card 16's previous list.
        kdv16ListView.setAdapter(kdv16Adapter);
        // Ticks the served lines.
        for(int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv16ListView.setSelection(i);
                kdv16ListView.setItemChecked(i, true);
            }
        }

        //Item on click
        final Boolean[] finalOtItemServ = otItemServ;
        // Item numbers by row, for the server update.
        final String[] finalOtItemNo = otItemNo;
        // A tap flips and reports the served state.
        kdv16ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Boolean isChecked;
                CheckedTextView checkedTextView = (CheckedTextView)view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                isChecked = !checkedTextView.isChecked();
                checkedTextView.setChecked(isChecked);
                // Stores the state the list now shows.
                finalOtItemServ[position] = isChecked;
                // Sends it for this item number.
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ[position]);
                doVibrator();
            }
        });

    }
    /**
     * Card 17: header texts, item list and action icons for the order at index 16.
     */
    private void doBuildItem17(int OrderIndex,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment,
                               String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint){

        final TextView kdv17OrderNo = findViewById(R.id.kdv17OrderNo);
        final TextView kdv17TableName = findViewById(R.id.kdv17TableName);
        final TextView kdv17DepartmentName = findViewById(R.id.kdv17DepartmentName);
        final TextView kdv17DateTime = findViewById(R.id.kdv17DateTime);
        final TextView kdv17OrderType = findViewById(R.id.kdv17OrderType);
        final TextView kdv17UserName = findViewById(R.id.kdv17UserName);
        final ImageView kdv17Close = findViewById(R.id.kdv17Close);
        final ImageView kdv17Play = findViewById(R.id.kdv17Play);
        final ImageView kdv17Print = findViewById(R.id.kdv17Print);

        // Adds the guest count unless it is "0".
        if(!kdPersonQTY.equals("0")){
            kdv17TableName.setText(kdTableName +"("+kdPersonQTY+")");
        }else {
            kdv17TableName.setText(kdTableName);
        }
        kdv17OrderNo.setText(kdOrderID);
        kdv17DepartmentName.setText(kdDepartment);
        kdv17DateTime.setText(getText(R.string.date).toString()+" "+kdDMY);
        kdv17UserName.setText(kdUserName);

        // Loads the list and sets otRecordItem17.
        doGetOrderItem17(kdOrderID,kdDepartmentID);
        // Order type followed by the line count.
        kdv17OrderType.setText(kdOrderType+" ("+ String.valueOf(otRecordItem17) +")");

        //Close
        kdv17Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends "Y" for the whole order in this department.
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");

                //show order
                doShowOrder();
            }
        });

        //Play
        kdv17Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play reads the order aloud.
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        //Print
        kdv17Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the print job and opens the print screen.
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Then closes the order through the close listener.
                kdv17Close.performClick();
            }
        });
    }
    /**
     * Card 17's item list, built like card 16's.
     */
    private void doGetOrderItem17(String strOrderID,String strDepartmentID){
        // Multiple choice mode for the served ticks.
        kdv17ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //Get order
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo",strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID",strDepartmentID));

        //array adapter
        otRecordItem17 = 0;
        // Empty arrays for the failure path.
        String[] otProductName = new String[0];
        String[] otItem = new String[0];
        String[] otItemNo = new String[0];
        String[] otQty = new String[0];
        Boolean[] otItemServ = new Boolean[0];

        try{
            // Fetches this order's lines for the department.
            JSONArray jsonOrderTransaction = new JSONArray(Utils.getJSONUrl(strURL,nameValuePairs));
            ArrayList<HashMap<String,String>> arrOrderView = new ArrayList<>();
            // Line count for the header.
            otRecordItem17 = jsonOrderTransaction.length();
            otProductName = new String[jsonOrderTransaction.length()];
            otItem = new String[jsonOrderTransaction.length()];
            otItemNo = new String[jsonOrderTransaction.length()];
            otQty = new String[jsonOrderTransaction.length()];
            otItemServ = new Boolean[jsonOrderTransaction.length()];

            for(int i = 0;i < jsonOrderTransaction.length();i++){

                JSONObject c = jsonOrderTransaction.getJSONObject(i);

                //Values
                String Item = c.getString("Item");
                // Each field is read before the map is built; a missing key aborts the rest of the
                // list.
                String ItemNo = c.getString("ItemNo");
                String ProductName = c.getString("ProductName");
                String OrderQty = c.getString("OrderQty");
                String OrderPrice = c.getString("OrderPrice");
                String ChoiceValue1 = c.getString("ChoiceValue1");
                String ChoiceValue2 = c.getString("ChoiceValue2");
                String ChoiceValue3 = c.getString("ChoiceValue3");

                String OptionName1 = c.getString("OptionName1");
                String OptionName2 = c.getString("OptionName2");
                String OptionName3 = c.getString("OptionName3");
                String OptionName4 = c.getString("OptionName4");
                String OptionName5 = c.getString("OptionName5");
                String OptionName6 = c.getString("OptionName6");

                String Remark = c.getString("Remark");
                String ItemServ = c.getString("ItemServ");

                // Same keys as the other slots.
                HashMap<String, String> map = new HashMap<>();
                map.put("otItem",Item);
                map.put("otItemNo",ItemNo);
                map.put("otProductName",ProductName);
                map.put("otQty",OrderQty);
                map.put("otPrice",OrderPrice);
                map.put("otChoiceValue1",ChoiceValue1);
                map.put("otChoiceValue2",ChoiceValue2);
                map.put("otChoiceValue3",ChoiceValue3);

                map.put("otOptionName1",OptionName1);
                map.put("otOptionName2",OptionName2);
                map.put("otOptionName3",OptionName3);
                map.put("otOptionName4",OptionName4);
                map.put("otOptionName5",OptionName5);
                map.put("otOptionName6",OptionName6);

                map.put("otRemark",Remark);
                map.put("otItemServ",ItemServ);
                arrOrderView.add(map);

                // The quantity is kept separately for getView.
                otQty[i] = arrOrderView.get(i).get("otQty");

                //Mix
                String strProductName = arrOrderView.get(i).get("otProductName")+ Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),
                        arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3"))+" x "+arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);
                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                }else {
                    otProductName[i] = strProductName;
                }
                // A remark adds a second line.
                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i]+"\n * "+arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i]+"\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                //Check serv
                String strItemServ =  arrOrderView.get(i).get("otItemServ").toString();
                // "1" pre-checks the line.
                if(strItemServ.equals("1")){
                    otItemServ[i] = true;
                }else {
                    otItemServ[i] = false;
                }
            }
        }catch (JSONException e) {
            Utils.doNetworkBroken(this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv17Adapter = new ArrayAdapter(this,R.layout.option_item_check_2,otProductName){

            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                TextView textView =(TextView)super.getView(position,convertView,parent);
                // Zero quantity shows red and struck through.
                if(finalOtQty[position].equals("0")){
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else {
                    textView.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        // Replaces card 17's previous list.
        kdv17ListView.setAdapter(kdv17Adapter);
        // Ticks the served lines.
        for(int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv17ListView.setSelection(i);
                kdv17ListView.setItemChecked(i, true);
            }
        }

        //Item on click
        final Boolean[] finalOtItemServ = otItemServ;
        // Item numbers by row, for the server update.
        final String[] finalOtItemNo = otItemNo;
        // A tap flips and reports the served state.
        kdv17ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Boolean isChecked;
                CheckedTextView checkedTextView = (CheckedTextView)view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                isChecked = !checkedTextView.isChecked();
                checkedTextView.setChecked(isChecked);
                // Stores the new state.
                finalOtItemServ[position] = isChecked;
                // Reports it to the server.
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ[position]);
                doVibrator();
            }
        });

    }
    /**
     * Card 18, the last slot doShowOrder fills: header texts, item list and action icons for the
     * order at index 17.
     */
    private void doBuildItem18(int OrderIndex,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment,
                               String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint){

        final TextView kdv18OrderNo = findViewById(R.id.kdv18OrderNo);
        final TextView kdv18TableName = findViewById(R.id.kdv18TableName);
        final TextView kdv18DepartmentName = findViewById(R.id.kdv18DepartmentName);
        final TextView kdv18DateTime = findViewById(R.id.kdv18DateTime);
        final TextView kdv18OrderType = findViewById(R.id.kdv18OrderType);
        final TextView kdv18UserName = findViewById(R.id.kdv18UserName);
        final ImageView kdv18Close = findViewById(R.id.kdv18Close);
        final ImageView kdv18Play = findViewById(R.id.kdv18Play);
        final ImageView kdv18Print = findViewById(R.id.kdv18Print);

        // Adds the guest count unless it is "0".
        if(!kdPersonQTY.equals("0")){
            kdv18TableName.setText(kdTableName +"("+kdPersonQTY+")");
        }else {
            kdv18TableName.setText(kdTableName);
        }
        kdv18OrderNo.setText(kdOrderID);
        kdv18DepartmentName.setText(kdDepartment);
        kdv18DateTime.setText(getText(R.string.date).toString()+" "+kdDMY);
        kdv18UserName.setText(kdUserName);

        // Loads the list and sets otRecordItem18.
        doGetOrderItem18(kdOrderID,kdDepartmentID);
        // Order type followed by the line count.
        kdv18OrderType.setText(kdOrderType+" ("+ String.valueOf(otRecordItem18) +")");

        //Close
        kdv18Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sends "Y" for the whole order in this department.
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");

                //show order
                doShowOrder();
            }
        });

        //Play
        kdv18Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play reads the order aloud.
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        //Print
        kdv18Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the print job and opens the print screen.
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Then closes the order through the close listener.
                kdv18Close.performClick();
            }
        });
    }

    /**
     * Card 18's item list: fetch, format, tick served lines and report taps.
     */
    private void doGetOrderItem18(String strOrderID, String strDepartmentID){
        // Multiple choice mode for the served ticks.
        kdv18ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        String strMixLine = "";
        String vURI;

        // Same detail endpoint as every other slot.
        vURI = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF" , DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo" , strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID" , strDepartmentID));

        String [] otItem;
        String [] otItemNo;
        String [] otProductName;
        String [] otQty;
        Boolean [] otItemServ ;
        // Count and arrays start empty, for the failure path.
        otRecordItem18 = 0;
        otItem = new String [0];
        otItemNo = new String [0];
        otProductName = new String [0];
        otQty = new String[0];
        otItemServ = new Boolean[0];

        try {

            // Fetches the lines by order number and department.
            JSONArray jsondata = new JSONArray(Utils.getJSONUrl(vURI, nameValuePairs));

            ArrayList<HashMap<String, String>> orderView = new ArrayList<HashMap<String, String>>();

            HashMap<String, String> map;

            // Line count for the header.
            otRecordItem18 = jsondata.length();
            otProductName = new String[jsondata.length()];
            otItem = new String[jsondata.length()];
            otItemNo = new String[jsondata.length()];
            otQty = new String[jsondata.length()];
            otItemServ = new Boolean[jsondata.length()];

            for(int i = 0; i < jsondata.length(); i++){
                JSONObject jsonChildNode = jsondata.getJSONObject(i);
                // Storing Item JSON items in key/value pairs
                map = new HashMap<>();
                map.put("otItem", jsonChildNode.getString("Item"));
                map.put("otItemNo", jsonChildNode.getString("ItemNo"));
                map.put("otProductName", jsonChildNode.getString("ProductName"));
                map.put("otQty", jsonChildNode.getString("OrderQty"));
                map.put("otPrice", jsonChildNode.getString("OrderPrice"));
                map.put("otChoiceValue1", jsonChildNode.getString("ChoiceValue1"));
                map.put("otChoiceValue2", jsonChildNode.getString("ChoiceValue2"));
                map.put("otChoiceValue3", jsonChildNode.getString("ChoiceValue3"));
                map.put("otOptionName1", jsonChildNode.getString("OptionName1"));
                map.put("otOptionName2", jsonChildNode.getString("OptionName2"));
                map.put("otOptionName3", jsonChildNode.getString("OptionName3"));
                map.put("otOptionName4", jsonChildNode.getString("OptionName4"));
                map.put("otOptionName5", jsonChildNode.getString("OptionName5"));
                map.put("otOptionName6", jsonChildNode.getString("OptionName6"));
                map.put("otRemark", jsonChildNode.getString("Remark"));
                map.put("otItemServ", jsonChildNode.getString("ItemServ"));

                // Adding each child node to HashMap key => value
                orderView.add(map);

                otQty[i] = orderView.get(i).get("otQty");

                // Name, choice text, " x " and quantity.
                String strProductName = orderView.get(i).get("otProductName") + Utils.doChoiceMix(orderView.get(i).get("otChoiceValue1") , orderView.get(i).get("otChoiceValue2") , orderView.get(i).get("otChoiceValue3")) + " x " + orderView.get(i).get("otQty");
                String strOptionName1 = orderView.get(i).get("otOptionName1");
                String strOptionName2 = orderView.get(i).get("otOptionName2");
                String strOptionName3 = orderView.get(i).get("otOptionName3");
                String strOptionName4 = orderView.get(i).get("otOptionName4");
                String strOptionName5 = orderView.get(i).get("otOptionName5");
                String strOptionName6 = orderView.get(i).get("otOptionName6");
                // Option names joined by Utils.doOptionMix.
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                // Same result as in the other slots, with the branches in the opposite order.
                if (strOption.isEmpty())
                {
                    otProductName[i] = strProductName;
                }else{
                    otProductName[i] = strProductName + strOption;
                }

                // A remark adds a line starting " * ".
                if(!orderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i]= otProductName[i] + "\n * " + orderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = orderView.get(i).get("otItem");

                otItemNo[i] = orderView.get(i).get("otItemNo");

                // "1" pre-checks the line.
                String strItemServ = orderView.get(i).get("otItemServ").toString();

                if(strItemServ.equals("1"))
                {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }

            }
        }
        catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
            // A row that fails to parse leaves the later entries unset: show no lines.
            otProductName = new String[0];
        }

        final String[] finalOtQty = otQty;
        // Adapter that colours rows by quantity.
        kdv18Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2 , otProductName){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Call the superclass getView() method
                // to get the View object as usual
                View v = super.getView(position, convertView, parent);
                TextView txt = (TextView) v;
                // Zero quantity shows red and struck through.
                if(finalOtQty[position].equals("0")){
                    txt.setTextColor(Color.RED);
                    txt.setPaintFlags(txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    txt.setTextColor(Color.BLACK);
                    // Resets flags left on a recycled view.
                    txt.setPaintFlags(0);
                }
                // Return the customized View object
                return v;
            }
        };

        // Replaces card 18's previous list.
        kdv18ListView.setAdapter(kdv18Adapter);

        // Ticks the served lines.
        for(int i = 0; i<otProductName.length; i++){
            if(otItemServ[i]){
                kdv18ListView.setSelection(i);
                kdv18ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // A tap flips and reports the served state.
        kdv18ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                CheckedTextView pItemSel = (CheckedTextView) view;
                pItemSel.setChecked(!pItemSel.isChecked());
                // Stores the state the list now shows.
                finalOtItemServ[position] = !pItemSel.isChecked();
                pItemSel.setChecked(finalOtItemServ[position]);

                // Sends it for this item number.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);
                doVibrator();
            }
        });

    }

    /**
     * The title is the KDS label, with the department name in parentheses when doShowOrder found
     * an order of DefaultDepartmentID.
     */
    private void doChangeTitle(){
        if(_strDepartmentName.equals(""))
            ab.setTitle(getText(R.string.kds).toString());
        else
            ab.setTitle(getText(R.string.kds).toString() + " (" + _strDepartmentName + ")");
    }

    /**
     * Reads the settings, builds the server addresses and looks up the views; onCreate runs it
     * once before polling starts.
     */
    private void doInitial(){

        // Age thresholds that doCalcDate compares against.
        _intYellow = 300;
        _intOrange = 700;
        _intRed = 1000;
        pm = (PowerManager) getSystemService(POWER_SERVICE);

        // Keeps the soft keyboard hidden on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow();

        // Action bar title and logo; the home icon opens About through onOptionsItemSelected.
        ab = getSupportActionBar();
        ab.setTitle(getText(R.string.kds).toString());
        ab.setHomeAsUpIndicator(R.mipmap.ic_logo_title);
        ab.setDisplayHomeAsUpEnabled(true);

        // Caller and target names left by the screen transitions.
        pstPassthrough = getSharedPreferences("Restaurant_Passthrough", Context.MODE_PRIVATE);
        pstCallFrom = pstPassthrough.getString("pstCallFrom", "");
        pstCallTo = pstPassthrough.getString("pstCallTo", "");

        spfUserInfo = getSharedPreferences("RestaurantUserInfo",
                Context.MODE_PRIVATE);

        DefaultUserName = spfUserInfo.getString("prfUserName", "");
        DefaultAvatar = spfUserInfo.getString("prfAvatar", "");
        DefaultRemember = spfUserInfo.getString("prfRemember", "0");
        // Replaced below by the value from the KDS settings file.
        DefaultSpeak = spfUserInfo.getString("prfSpeak", "N");
        DefaultUserType = spfUserInfo.getString("prfUserType", "U");
        DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
        DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");
        DefaultPrintOrderPath = spfUserInfo.getString("prfPrintOrderPath", "");
        DefaultPrintReceiptPath = spfUserInfo.getString("prfPrintReceiptPath", "");

        // Print-queue values; prfPrintPath defaults to "NETWORK".
        spfPrintOrderQueue = getSharedPreferences("RestaurantPrintOrderQueue",
                Context.MODE_PRIVATE);
        quePrintPath = spfPrintOrderQueue.getString("prfPrintPath", "NETWORK");
        queDocStatus = spfPrintOrderQueue.getString("prfDocStatus", "");
        queDocNo = spfPrintOrderQueue.getString("prfDocNo", "");
        queDepartmentID = spfPrintOrderQueue.getString("prfDepartmentID", "");
        queDepartmentName = spfPrintOrderQueue.getString("prfDepartmentName", "");
        queCallFrom = spfPrintOrderQueue.getString("prfCallFrom", "");

        // Server connection settings; the database name is sent as sDBF with every request.
        SharedPreferences spfServerInfo = getSharedPreferences("RestaurantServerPref" ,
                Context.MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        spfKDsInfo = getSharedPreferences("RestaurantKDsInfo" ,
                Context.MODE_PRIVATE);
        // Defaults to "0", the ID that doGetDepartmentList gives the "all items" entry.
        DefaultDepartmentID = spfKDsInfo.getString("prfDepartment", "0");
        DefaultNotificationSound = spfKDsInfo.getString("prfNotificationSound", "");
        // This value takes precedence over the one read from the user info above.
        DefaultSpeak = spfKDsInfo.getString("prfSpeak", "N");
        DefaultToolTip = spfKDsInfo.getString("prfToolTip", "Y");
        // Decides whether doShowOrder prints the first card automatically.
        DefaultAutoPrint = spfKDsInfo.getString("prfAutoPrint", "N");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        // Base for every script request: the server name, app root and version joined by slashes
        // over plain HTTP.
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        ImageLocation = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";

        // Looked up before doToolTip, which uses it.
        layMsg = findViewById(R.id.kdvLayMsg);

        doToolTip();

        System.out.println("Department ID " + DefaultDepartmentID);

        imgMsgClose = findViewById(R.id.kdvImgMsgClose);
        imgAutoPrint = findViewById(R.id.kdvImgAutoMode);

        // The auto-print icon is visible only in auto-print mode.
        if (DefaultAutoPrint.equals("Y")) {
            imgAutoPrint.setVisibility(View.VISIBLE);
        } else {
            imgAutoPrint.setVisibility(View.INVISIBLE);
        }

        // Card slots 1 to 18 are looked up here, matching doShowOrder's cases.
        kdv1Item = findViewById(R.id.kdv1Item);
        kdv2Item = findViewById(R.id.kdv2Item);
        kdv3Item = findViewById(R.id.kdv3Item);
        kdv4Item = findViewById(R.id.kdv4Item);
        kdv5Item = findViewById(R.id.kdv5Item);
        kdv6Item = findViewById(R.id.kdv6Item);
        kdv7Item = findViewById(R.id.kdv7Item);
        kdv8Item = findViewById(R.id.kdv8Item);
        kdv9Item = findViewById(R.id.kdv9Item);
        kdv10Item = findViewById(R.id.kdv10Item);
        kdv11Item = findViewById(R.id.kdv11Item);
        kdv12Item = findViewById(R.id.kdv12Item);
        kdv13Item = findViewById(R.id.kdv13Item);
        kdv14Item = findViewById(R.id.kdv14Item);
        kdv15Item = findViewById(R.id.kdv15Item);
        kdv16Item = findViewById(R.id.kdv16Item);
        kdv17Item = findViewById(R.id.kdv17Item);
        kdv18Item = findViewById(R.id.kdv18Item);

        kdv1ItemH = findViewById(R.id.kdv1ItemH);
        kdv2ItemH = findViewById(R.id.kdv2ItemH);
        kdv3ItemH = findViewById(R.id.kdv3ItemH);
        kdv4ItemH = findViewById(R.id.kdv4ItemH);
        kdv5ItemH = findViewById(R.id.kdv5ItemH);
        kdv6ItemH = findViewById(R.id.kdv6ItemH);
        kdv7ItemH = findViewById(R.id.kdv7ItemH);
        kdv8ItemH = findViewById(R.id.kdv8ItemH);
        kdv9ItemH = findViewById(R.id.kdv9ItemH);
        kdv10ItemH = findViewById(R.id.kdv10ItemH);
        kdv11ItemH = findViewById(R.id.kdv11ItemH);
        kdv12ItemH = findViewById(R.id.kdv12ItemH);
        kdv13ItemH = findViewById(R.id.kdv13ItemH);
        kdv14ItemH = findViewById(R.id.kdv14ItemH);
        kdv15ItemH = findViewById(R.id.kdv15ItemH);
        kdv16ItemH = findViewById(R.id.kdv16ItemH);
        kdv17ItemH = findViewById(R.id.kdv17ItemH);
        kdv18ItemH = findViewById(R.id.kdv18ItemH);

        kdv1ListView = findViewById(R.id.kdv1ListView);
        kdv2ListView = findViewById(R.id.kdv2ListView);
        kdv3ListView = findViewById(R.id.kdv3ListView);
        kdv4ListView = findViewById(R.id.kdv4ListView);
        kdv5ListView = findViewById(R.id.kdv5ListView);
        kdv6ListView = findViewById(R.id.kdv6ListView);
        kdv7ListView = findViewById(R.id.kdv7ListView);
        kdv8ListView = findViewById(R.id.kdv8ListView);
        kdv9ListView = findViewById(R.id.kdv9ListView);
        kdv10ListView = findViewById(R.id.kdv10ListView);
        kdv11ListView = findViewById(R.id.kdv11ListView);
        kdv12ListView = findViewById(R.id.kdv12ListView);
        kdv13ListView = findViewById(R.id.kdv13ListView);
        kdv14ListView = findViewById(R.id.kdv14ListView);
        kdv15ListView = findViewById(R.id.kdv15ListView);
        kdv16ListView = findViewById(R.id.kdv16ListView);
        kdv17ListView = findViewById(R.id.kdv17ListView);
        kdv18ListView = findViewById(R.id.kdv18ListView);

        kdv1Underline2  = findViewById(R.id.kdv1Underline2);
        kdv2Underline2  = findViewById(R.id.kdv2Underline2);
        kdv3Underline2  = findViewById(R.id.kdv3Underline2);
        kdv4Underline2  = findViewById(R.id.kdv4Underline2);
        kdv5Underline2  = findViewById(R.id.kdv5Underline2);
        kdv6Underline2  = findViewById(R.id.kdv6Underline2);
        kdv7Underline2  = findViewById(R.id.kdv7Underline2);
        kdv8Underline2  = findViewById(R.id.kdv8Underline2);
        kdv9Underline2  = findViewById(R.id.kdv9Underline2);
        kdv10Underline2  = findViewById(R.id.kdv10Underline2);
        kdv11Underline2  = findViewById(R.id.kdv11Underline2);
        kdv12Underline2  = findViewById(R.id.kdv12Underline2);
        kdv13Underline2  = findViewById(R.id.kdv13Underline2);
        kdv14Underline2  = findViewById(R.id.kdv14Underline2);
        kdv15Underline2  = findViewById(R.id.kdv15Underline2);
        kdv16Underline2  = findViewById(R.id.kdv16Underline2);
        kdv17Underline2  = findViewById(R.id.kdv17Underline2);
        kdv18Underline2  = findViewById(R.id.kdv18Underline2);

        // Every card starts hidden until the first poll fills them.
        doHideAllLayout();

    }

    /**
     * GONE takes the card out of the layout entirely; doShowOrder makes the used ones visible
     * again.
     */
    private void doHideAllLayout() {
        kdv1Item.setVisibility(View.GONE);
        kdv2Item.setVisibility(View.GONE);
        kdv3Item.setVisibility(View.GONE);
        kdv4Item.setVisibility(View.GONE);
        kdv5Item.setVisibility(View.GONE);
        kdv6Item.setVisibility(View.GONE);
        kdv7Item.setVisibility(View.GONE);
        kdv8Item.setVisibility(View.GONE);
        kdv9Item.setVisibility(View.GONE);
        kdv10Item.setVisibility(View.GONE);
        kdv11Item.setVisibility(View.GONE);
        kdv11Item.setVisibility(View.GONE);
        kdv12Item.setVisibility(View.GONE);
        kdv13Item.setVisibility(View.GONE);
        kdv14Item.setVisibility(View.GONE);
        kdv15Item.setVisibility(View.GONE);
        kdv16Item.setVisibility(View.GONE);
        kdv17Item.setVisibility(View.GONE);
        kdv18Item.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent key_event) {
        return super.onKeyDown(key_code, key_event);
    }

    @Override
    public void onBackPressed() {
        // Back leaves for MainActivity, after disabling the keyguard through the KeyguardLock API.
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        // Stops polling before leaving.
        stopTask();
        Intent newActivity = new Intent(this, MainActivity.class);
        startActivity(newActivity);
        // No transition animation.
        overridePendingTransition(0, 0);
        finish();
    }

    private void doOrderRecall() {
        // OrderRecall goes back to a new KDS, so this one, its poll stopped, closes.
        Intent newActivity = new Intent(this, OrderRecall.class);
        startActivity(newActivity);
        finish();
    }

    /**
     * Opens a dialog listing the device's audio titles. Tapping a title previews that file, Save
     * stores it as the new-order sound, and Reset returns to the bundled sound.
     */
    private void doSearchMediaFile() {
        final Dialog dialogMediaList = new Dialog(this);
        dialogMediaList.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMediaList.setContentView(R.layout.media_list);
        // Back or an outside touch may dismiss this dialog.
        dialogMediaList.setCancelable(true);
        dialogMediaList.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Window _window = dialogMediaList.getWindow();
        WindowManager.LayoutParams wlp = _window.getAttributes();
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        _window.setAttributes(wlp);
        dialogMediaList.show();

        // Audio files on shared storage as listed by MediaStore.
        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] cursor_cols = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,};
        // managedQuery ties the cursor to this activity's lifecycle; the dialog's buttons also
        // close it.
        cursor = managedQuery(allsongsuri, cursor_cols, null, null, null);
        final ArrayList<String> arrMediaList = new ArrayList<>();
        // Titles are added in cursor order, so a list position equals a cursor row.
        while (cursor.moveToNext()) {
            arrMediaList.add(cursor.getString(1));
        }
        ListView mdlLstMediaList = dialogMediaList.findViewById(R.id.mdlLstMediaList);
        ArrayAdapter<String> MediaListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, arrMediaList);
        mdlLstMediaList.setAdapter(MediaListAdapter);
        // Single choice, so only the last tapped title shows as picked.
        mdlLstMediaList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        ImageView IbtRevert = dialogMediaList.findViewById(R.id.mdlIbtClose);
        IbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close leaves the stored sound unchanged.
                cursor.close();
                dialogMediaList.cancel();
            }
        });
        ImageView IbtReset = dialogMediaList.findViewById(R.id.mdlIbtReset);
        IbtReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any preview first.
                stopPlaying();
                cursor.close();
                Toast.makeText(KDS.this, getText(R.string.set_to_default_notify), Toast.LENGTH_SHORT).show();
                // An empty path makes SoundMoreThan use the bundled happy_bell sound.
                DefaultNotificationSound = "";
                SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
                savKDsInfo.putString("prfNotificationSound", DefaultNotificationSound);
                // commit writes synchronously before the dialog closes.
                savKDsInfo.commit();
                dialogMediaList.cancel();
            }
        });
        ImageView IbtSave = dialogMediaList.findViewById(R.id.mdlIbtSave);
        IbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
                savKDsInfo.putString("prfNotificationSound", DefaultNotificationSound);
                // Stores the last previewed path, or the value already in use if nothing was
                // previewed.
                savKDsInfo.apply();
                cursor.close();
                dialogMediaList.cancel();
            }
        });

        mdlLstMediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println(arrMediaList.get(position));
                // Moves the cursor to the tapped row, which matches the list position.
                cursor.moveToPosition(position);
                // DATA holds the file path of the audio item.
                int idx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                Uri filename = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                System.out.println("Uri=" + filename);
                // Stops the earlier preview before starting a new one.
                stopPlaying();
                try {
                    DefaultNotificationSound = cursor.getString(idx);
                    DefaultNotificationSound = cursor.getString(idx);
                    // MediaPlayer.create returns null when the file cannot be opened, and the
                    // exception from start() then lands in the catch below.
                    mp = MediaPlayer.create(getApplicationContext(), Uri.parse(DefaultNotificationSound));
                    mp.start();
                    System.out.println("_strMediaFileName=" + DefaultNotificationSound);
                } catch (Exception e) {
                    Utils.doNetworkBroken(KDS.this);
                }
            }
        });
    }

    /**
     * Opens a department picker. Save stores the chosen ID in prfDepartment, uses it for every
     * later fetch and redraws the cards.
     */
    private void doSelectDepartment() {
        final Dialog dialogSetDepartment = new Dialog(this);
        dialogSetDepartment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSetDepartment.setContentView(R.layout.select_department);
        dialogSetDepartment.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Not cancelable: only the close and save icons dismiss it.
        dialogSetDepartment.setCancelable(false);
        dialogSetDepartment.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Window _window = dialogSetDepartment.getWindow();
        WindowManager.LayoutParams params = _window.getAttributes();
        // Placed at the top right of the screen.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        _window.setAttributes(params);
        dialogSetDepartment.show();

        // Looked up before doGetDepartmentList, which fills it.
        SpnDepartment = dialogSetDepartment.findViewById(R.id.sdmSpnDepartment);

        ImageView imgClose = dialogSetDepartment.findViewById(R.id.sdmIbtClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any sound preview, then closes without saving.
                stopPlaying();
                dialogSetDepartment.cancel();
            }
        });

        ImageView imgSave = dialogSetDepartment.findViewById(R.id.sdmIbtSave);
        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                // _strDepartmentID comes from the spinner's selection listener, or from the
                // failure path in doGetDepartmentList.
                DefaultDepartmentID = _strDepartmentID;
                SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
                savKDsInfo.putString("prfDepartment", DefaultDepartmentID);
                savKDsInfo.apply();
                // Redraws with the new filter; this also resets the snapshot, so the next tick
                // compares against the new department's list.
                doShowOrder();
                dialogSetDepartment.cancel();
            }
        });
        // Filled after the buttons are wired.
        doGetDepartmentList();
    }

    private void doGetDepartmentList() {
        String strURL = DefaultBaseUrl + "/Scripts/GetDepartmentList.php";
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        JSONArray arJSON;
        int ii;
        try {
            String result = Utils.getJSONUrl(strURL, nameValuePairs);
            arJSON = new JSONArray(result);
            arDepartmentList = new ArrayList<>();
            // Two extra slots for the fixed first and last entries.
            dpRecordID = new String[arJSON.length() + 2];
            dpDescription = new String[arJSON.length() + 2];
            // Number of server rows; the last fixed entry goes at index intMaxItem + 1.
            intMaxItem = arJSON.length();
            ii = 0;
            // The fixed first and last entries are filled before the loop, so an empty response
            // still offers both.
            dpRecordID[0] = "0";
            // Entry 0 is "all items" with ID "0".
            dpDescription[0] = getText(R.string.all_items).toString();
            dpRecordID[intMaxItem + 1] = "-1";
            // The last entry is "customer self order" with ID "-1".
            dpDescription[intMaxItem + 1] = getText(R.string.customer_self_order).toString();
            // Server rows go into slots 1 to intMaxItem, one position after their row index.
            for (int i = 0; i < intMaxItem; i++) {
                JSONObject c = arJSON.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("dpRecordID", c.getString("RecordID"));
                map.put("dpDescription", c.getString("Description"));
                arDepartmentList.add(map);
                ii++;
                // ii runs one ahead of i, so the first department lands at index 1.
                dpRecordID[ii] = arDepartmentList.get(i).get("dpRecordID");
                dpDescription[ii] = arDepartmentList.get(i).get("dpDescription");
            }
        } catch (JSONException e) {
            // Reports the failure before the fallback values are set.
            Utils.doNetworkBroken(KDS.this);
            // Nothing to choose from: saving keeps the current department.
            dpDescription = new String[0];
            intMaxItem = 0;
            _strDepartmentID = DefaultDepartmentID;
        }
        // The adapter shows dpDescription; dpRecordID at the same index gives the ID.
        ArrayAdapter<String> adtDepartment = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dpDescription);
        adtDepartment.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Replaces any earlier list in the spinner.
        SpnDepartment.setAdapter(adtDepartment);
        // Entries: "all items", the departments, then "customer self order"
        if (intMaxItem > 0)
            for (int i = 0; i < intMaxItem + 2; i++)
                if (DefaultDepartmentID.equals(dpRecordID[i]))
                    SpnDepartment.setSelection(i);
        // Attaches the listener after the adapter, so the spinner's selection sets
        // _strDepartmentID.
        onItemSelect();
    }

    private void onItemSelect() {
        SpnDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes both arrays, so entry 0 gives "0" and the last entry gives
                // "-1".
                _strDepartmentID = dpRecordID[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Posts a served flag for a whole order in one department. The reply is only printed, so a
     * failure does not change the screen here.
     */
    private void doUpdateKDsServ(String strOrderID, String strDepartmentID, String strServ) {

        String strURL = DefaultBaseUrl + "/Scripts/UpdateKDsServ.php";

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sOrderID", strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));
        // Every caller in this class passes "Y".
        nameValuePairs.add(new BasicNameValuePair("sServAll", strServ));
        // The request is synchronous; the caller continues once the post returns.
        String resultServer = Utils.getHttpPost(strURL, nameValuePairs);
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Posts one item's served state.
     */
    private void doUpdateCheckServ(String strOrderID, String strItemNo, Boolean ItemServ) {
        String strItemServ;
        // true is sent as "1" and false as "0", matching the ItemServ values that the lists read.
        if (ItemServ) {
            strItemServ = "1";
        } else {
            strItemServ = "0";
        }

        String strURL = DefaultBaseUrl + "/Scripts/UpdateCheckServ.php";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo", strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sItemNo", strItemNo));
        nameValuePairs.add(new BasicNameValuePair("sItemServ", strItemServ));
        // The reply is only printed.
        String resultServer = Utils.getHttpPost(strURL, nameValuePairs);
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Plays the new-order sound: the bundled happy_bell when no custom sound is set, otherwise the
     * stored file path.
     */
    protected void SoundMoreThan() {
        // Releases any earlier player first, so only one exists.
        stopPlaying();
        if (DefaultNotificationSound.isEmpty()) {
            mp = MediaPlayer.create(getApplicationContext(), R.raw.happy_bell);
            mp.start();
        } else {
            // The stored path is parsed as a Uri for MediaPlayer.create.
            mp = MediaPlayer.create(getApplicationContext(), Uri.parse(DefaultNotificationSound));
            mp.start();
        }
    }

    protected void SoundLessThan() {
        // Now we don't have sound for this event.
    }

    /**
     * Stops polling, keeps the orientation of the activity underneath, shows a wait dialog, then
     * opens ServerSetting and closes this screen.
     */
    private void doServerSetting() {
        stopTask();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(this, "", getText(R.string.loading_wait));
        // The new screen is started, and this one finished, from a worker thread.
        new Thread() {
            public void run() {
                Intent newActivity = new Intent(KDS.this, ServerSetting.class);
                startActivity(newActivity);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        }.start();
    }

    /**
     * Opens About on top of this screen without stopping the timer, so polling continues
     * underneath.
     */
    private void doAbout() {
        Intent newActivity = new Intent(this, About.class);
        startActivity(newActivity);
        overridePendingTransition(0, 0);
    }

    /**
     * Stops only a player that is playing or looping, but always releases and clears it.
     */
    private void stopPlaying() {
        if (mp != null) {
            if (mp.isPlaying() || mp.isLooping()){
                mp.stop();        }
            mp.release();
            mp = null;
        }
    }

    private void doVibrator (){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 500 ms through the Vibrator service.
        v.vibrate(500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.kds, menu);
        return true;
    }

    /**
     * Flips prfSpeak between "Y" and "N" in the KDS settings and rebuilds the speech engine.
     */
    private void doSetActionSound() {
        spfUserInfo.edit();
        if (DefaultSpeak.equals("Y")) {
            DefaultSpeak = "N";
        } else {
            DefaultSpeak = "Y";
        }
        SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
        savKDsInfo.putString("prfSpeak", DefaultSpeak);
        savKDsInfo.apply();
        doSetupSpeak();
    }

    private void doPrinterSetting() {
        // Records KDS as the caller and Printers as the target in the passthrough preferences.
        SharedPreferences.Editor savPassthrough = pstPassthrough.edit();
        savPassthrough.putString("pstCallFrom", "KDS");
        savPassthrough.putString("pstCallTo", "Printers");
        savPassthrough.apply();
        // Keeps the orientation of the activity underneath while switching screens.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(this, "", getText(R.string.loading_wait));
        new Thread() {
            public void run() {
                try {
                    Intent newActivity = new Intent(KDS.this, Printers.class);
                    startActivity(newActivity);
                    overridePendingTransition(1, 2);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    // Printers goes back to a new KDS, so this one, its poll stopped, closes.
                    progressDialog.dismiss();
                    // Closes this screen after starting Printers.
                    finish();
                } catch (Exception ex) {
                    System.out.println("Error");
                }
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home icon opens About.
            case android.R.id.home:
                doAbout();
                break;
            // Opening and closing auto print store the new mode and leave the screen through
            // doPrintAuto.
            case R.id.action_open:
                DefaultAutoPrint = "Y";
                doPrintAuto();
                break;
            case R.id.action_close:
                DefaultAutoPrint = "N";
                doPrintAuto();
                break;
            // Stops polling before leaving for order recall.
            case R.id.action_order_recall:
                stopTask();
                doOrderRecall();
                break;
            case R.id.action_setting:
                doServerSetting();
                break;
            // Stops polling before leaving for the printer settings.
            case R.id.action_printer_setting:
                stopTask();
                doPrinterSetting();
                break;
            // Opens the department dialog; polling continues meanwhile.
            case R.id.action_select_department:
                doSelectDepartment();
                break;
            case R.id.action_sound_notification:
                doSearchMediaFile();
                break;
            // Toggles the tool-tip banner.
            case R.id.action_help_tip:
                onToolTip();
                break;
            default:
                break;
        }
        // Every handled item also goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops polling and stores the auto-print flag.
     */
    private void doPrintAuto() {
        stopTask();
        SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
        savKDsInfo.putString("prfAutoPrint", DefaultAutoPrint);
        // commit writes to disk before onBackPressed leaves for MainActivity; the new value is
        // read by doInitial the next time this screen is created.
        savKDsInfo.commit();
        onBackPressed();
    }

    private void onToolTip() {
        // "Y" becomes "N" and "N" becomes "Y"; any other stored value stays as it is.
        if (DefaultToolTip.equals("Y")) {
            DefaultToolTip = "N";
        } else if (DefaultToolTip.equals("N")) {
            DefaultToolTip = "Y";
        }
        SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
        savKDsInfo.putString("prfToolTip", DefaultToolTip);
        // Stored, then applied to the banner by doToolTip.
        savKDsInfo.apply();
        doToolTip();
    }

    private void doToolTip() {
        // Hidden first, then shown only when the setting is "Y".
        layMsg.setVisibility(View.GONE);
        if (DefaultToolTip.equals("Y")) {
            layMsg.setVisibility(View.VISIBLE);
        }
    }
}
