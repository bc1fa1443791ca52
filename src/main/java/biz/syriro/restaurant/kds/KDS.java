package biz.syriro.restaurant.kds;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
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

/**
 * Kitchen display screen that polls the server for the current department's orders and alerts with
 * sound and screen wake-up when the order count or any order total changes.
 */
public class KDS extends AppCompatActivity {
    private PowerManager pm;
    private String DefaultDatabaseName,DefaultBaseUrl,DefaultBaseVer,DefaultServerType,DefaultDeviceID,DefaultCache,
            DefaultUserName,DefaultGroupName,DefaultSpeak,DefaultDepartmentID,DefaultNotificationSound,
            DefaultPrintOrderPath,DefaultPrintReceiptPath,DefaultPrintPath,DefaultAppRoot,DefaultToolTip;
    private String DefaultServerName, DefaultAvatar, DefaultRemember, DefaultUserType, DefaultUserLevel, DefaultUserGroup;
    private String DefaultAutoPrint = "N";
    private TextToSpeech toSpeech;
    private ProgressDialog progressDialog;
    private SharedPreferences spfUserInfo,spfKDsInfo,spfServerInfo,spfPrintOrderQueue,pstPassthrough;
    private ArrayList<HashMap<String, String>> ar2OrderView;
    private MediaPlayer mp;
    private ListView kdv1ListView,kdv2ListView,kdv3ListView,kdv4ListView,kdv5ListView,kdv6ListView,kdv7ListView,
            kdv8ListView,kdv9ListView,kdv10ListView,kdv11ListView,kdv12ListView,kdv13ListView,kdv14ListView,kdv15ListView,
            kdv16ListView,kdv17ListView,kdv18ListView,kdv19ListView,kdv20ListView;
    private ArrayAdapter kdv1Adapter,kdv2Adapter,kdv3Adapter,kdv4Adapter,kdv5Adapter,kdv6Adapter,kdv7Adapter,kdv8Adapter;
    private ArrayAdapter kdv9Adapter,kdv10Adapter,kdv11Adapter,kdv12Adapter,kdv13Adapter,kdv14Adapter,kdv15Adapter,
            kdv16Adapter,kdv17Adapter,kdv18Adapter,kdv19Adapter,kdv20Adapter;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private String[] kdTotalAmount, k2TotalAmount;
    private String[] dpDescription, dpRecordID;
    Timer myTimer = new Timer();
    /**
     * Polling period in milliseconds: 4000 gives one server request every 4 seconds.
     */
    int _delayTime = 4000;
    String _First="Y";
    private float L1_TotalAmount,L2_TotalAmount;
    private ActionBar ab;
    private String queDocNo, queDocStatus, queCallFrom, queDepartmentID, queDepartmentName;
    private Cursor cursor;
    private ImageView imgAvatar;
    private ImageView imgAutoPrint, imgMsgClose;
    private int intMaxItem;
    private String ImageLocation;
    private String quePrintPath;
    private String rCallFrom;
    private String rPackages;
    private int otRecordItem1 = 0;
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
    private int _intL1Count = 0;
    // Count down,up
    private int _intYellow;
    private int _intOrange;
    private int _intRed;
    // Passthrough
    private String pstCallFrom,pstCallTo;
    // Printing Status
    private String _strDepartmentID, _strDepartmentName, _strPrinterType;
    private String __strOrderID, __strDepartmentID;
    private ArrayList<HashMap<String, String>> arDepartmentList;
    private Spinner SpnDepartment;
    private RelativeLayout kdv1Item,kdv2Item,kdv3Item,kdv4Item,kdv5Item,kdv6Item,kdv7Item,kdv8Item,kdv9Item;
    private RelativeLayout kdv10Item,kdv11Item,kdv12Item,kdv13Item,kdv14Item,kdv15Item,kdv16Item,kdv17Item,kdv18Item,kdv19Item,kdv20Item;
    private RelativeLayout kdv1ItemH,kdv2ItemH,kdv3ItemH,kdv4ItemH,kdv5ItemH,kdv6ItemH,kdv7ItemH,kdv8ItemH,kdv9ItemH;
    private RelativeLayout kdv10ItemH,kdv11ItemH,kdv12ItemH,kdv13ItemH,kdv14ItemH,kdv15ItemH,kdv16ItemH,kdv17ItemH,kdv18ItemH;
    private ImageView kdv1Underline2,kdv2Underline2,kdv3Underline2,kdv4Underline2,kdv5Underline2,kdv6Underline2,kdv7Underline2,kdv8Underline2,kdv9Underline2;
    private ImageView kdv10Underline2,kdv11Underline2,kdv12Underline2,kdv13Underline2,kdv14Underline2,kdv15Underline2,kdv16Underline2,kdv17Underline2,kdv18Underline2;

    private View layMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kds_landscape);
        // Refresh Layout
        mySwipeRefreshLayout = findViewById(R.id.kdvRetBody);
        // Do setup
        doInitial();
        doTimingRefresh();
        // Only registers the pull-to-refresh listener. The first data load comes from the timer
        // and onResume.
        onRefresh();
        doSetupSpeak();
        onCloseToolTip();
    }

    private void onCloseToolTip(){
        imgMsgClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToolTip();
            }
        });
    }

    private void onRefresh(){
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // doRefresh runs synchronously here, so the indicator is shown and cleared
                        // within the same callback.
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
    protected void onResume() {
        super.onResume();
        // Refreshes at once on return to the screen instead of waiting up to one timer period.
        doRefresh();
    }
    // Text to Speech
    private void doSetupSpeak(){
        toSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Uses the device's preferred language. If the engine reports failure, UK
                    // English is set and a toast asks for text-to-speech to be installed.
                    toSpeech.setLanguage(Locale.forLanguageTag(getCurrentLanguage()));
                } else {
                    toSpeech.setLanguage(Locale.UK);
                    Toast.makeText(getApplicationContext(), getText(R.string.not_install_text_to_speech_out), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void doSpeak(String strTextSpeech){
        // QUEUE_ADD queues behind earlier utterances instead of cutting them off.
        toSpeech.speak(strTextSpeech, TextToSpeech.QUEUE_ADD, null);
        try {
            // Pauses the calling thread for 3 seconds after queuing the text.
            Thread.sleep(3000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
    private String getCurrentLanguage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // LocaleList exists from API 24. Entry 0 is the user's top-ranked locale.
            return LocaleList.getDefault().get(0).getLanguage();
        } else {
            return Locale.getDefault().getLanguage();
        }
    }
    // Do Timing Refresh
    private void doTimingRefresh() {
        // TimerTask runs on a background thread, so timerTick hands doRefresh to the UI thread.
        // The first run is after 1 ms, then every _delayTime ms.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerTick();
            }
        }, 1,_delayTime);
    }
    private void timerTick() {
        runOnUiThread(doTask);
    }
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
        // Becomes "on" if any order's total differs from the stored one while the count is
        // unchanged.
        String L2 = "off";
        JSONArray kds = null;
        // URL
        String url = DefaultBaseUrl+"/Scripts/GetKitchenDisplay.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", DefaultDepartmentID));
        try {
            kds = new JSONArray(Utils.getJSONUrl(url, params));
            ar2OrderView = new ArrayList<>();
            k2TotalAmount = new String[kds.length()];
            // Set before the loop because the per-item check below runs only when the new count
            // equals the previous count _intL1Count.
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
                L2_TotalAmount = L2_TotalAmount + fltTotalAmount2;
                // Check Qty
                if(_intL1Count == _intL2Count){
                    // Reached only when the counts match, so kdTotalAmount must hold at least
                    // _intL2Count entries from the earlier refresh.
                    float fltTotalAmount1 = Float.valueOf(kdTotalAmount[i]);
                    // Both sides are parsed from the server's strings, so unchanged text gives
                    // equal floats, and any edit to the text counts as a change.
                    if(fltTotalAmount1 != fltTotalAmount2) {
                        // Storing the new total means the same change is reported only once, not
                        // again on every later tick.
                        kdTotalAmount[i] = k2TotalAmount[i];
                        L2 = "on";
                    }
                }
            }
        } catch (JSONException e) {
            // If parsing fails at the start, _intL2Count keeps its previous value, so the count
            // comparison below sees no change from this poll.
            Utils.doNetworkBroken(this);
        }
        // Compare order counts
        if(_intL1Count != _intL2Count){
            // More orders plays the "more than" sound, while fewer orders or a changed total plays
            // the "less than" sound.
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
                SoundLessThan();
            }
        } else {
            // An item's total amount changed
            if(L2.equals("on")){
                // Wake up
                doWakeUp();
                // Show order
                doShowOrder();
                SoundLessThan();
            }
        }
    }

    private void doWakeUp(){
        // Acquires a lock only when the screen is off. ACQUIRE_CAUSES_WAKEUP makes acquiring it
        // turn the screen on.
        if (pm.isInteractive()) {
            System.out.println("not sleep");
        } else {
            System.out.println("sleep");
            PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
            wakeLock.acquire();
        }
    }



}
