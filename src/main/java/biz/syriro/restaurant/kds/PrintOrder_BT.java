/*
 * Connects to a user-chosen Bluetooth printer and prints one queued order as kitchen tickets.
 * doInitial reads the order, department and server settings from preferences. onPrint opens the
 * GetMacAddress chooser; onActivityResult then connects BluetoothService and calls doPrint, which
 * after a delay runs doPrintOrder and then onBackPressed. doPrintOrder fetches printer records and
 * order lines as JSON, keeps the lines the server confirms for the department, and prints a
 * header, the lines and a footer for each printer record. Text is drawn as bitmaps and sent as
 * raster bytes through SendDataByte, with _strPaperSize, the rfm layout fields and the running
 * totals carrying state between steps.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.Command;
import print.biz.command.sdk.Converter;
import print.biz.command.sdk.DeviceListActivity;
import print.biz.command.sdk.GetMacAddress;
import print.biz.command.sdk.PrintPicture;
import print.biz.command.sdk.PrinterCommand;

import zj.com.customize.sdk.Other;

/**
 * Dialog Activity that prints the queued kitchen order on a Bluetooth printer.
 */
public class PrintOrder_BT extends Activity {

    // Debugging
    private static final String TAG = "PrintOrder_BT";

    /**
     * When true, the lifecycle methods and onActivityResult write log lines under TAG; no other
     * behaviour depends on it.
     */
    private static final boolean DEBUG = true;

    /**
     * mHandler sets this to "Lost" when the service reports MESSAGE_CONNECTION_LOST. Being public
     * and static, the value stays readable from other classes after this Activity finishes, and
     * this class never resets it.
     */
    public static String BT_MESSAGE=""; //Bluetooth message

    private  static final String THAI = "CP874";
    private  static final String CHINESE = "GBK";
    private  static final String KOREAN = "EUC-KR";
    private  static final String BIG5 = "BIG5";
    /**
     * Static, so every instance shares it. Each print helper recomputes it from _strPaperSize
     * right before use, so only the value computed inside a helper decides the raster width.
     */
    private  static boolean is58mm = true;

    private  static final int QR_WIDTH = 350;
    private  static final int QR_HEIGHT = 350;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * mHandler switches on these codes in msg.what, so they must equal the codes BluetoothService
     * posts to the handler it is given in KeyListenerInit. MESSAGE_READ and MESSAGE_WRITE have no
     * case there and only clear PrinterIsReady.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECTION_LOST= 6;
    public static final int MESSAGE_UNABLE_CONNECT= 7;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * onActivityResult acts on REQUEST_CONNECT_DEVICE and REQUEST_ENABLE_BT; a result for any
     * other code falls through its switch with no effect.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CHOSE_BMP = 3;
    private static final int REQUEST_CAMER = 4;

    private SharedPreferences spfServerInfo ;
    private String  DefaultServerType ;
    private String  DefaultServerName;
    private String  DefaultDatabaseName;
    private String  DefaultGroupName;
    private String  DefaultCache;
    private String  DefaultDeviceID;
    private String  DefaultDateFormat;

    private SharedPreferences spfUserInfo ;
    private String  DefaultUserName ;
    private String  DefaultAvatar ;
    private String  DefaultRemember ;
    private String  DefaultOwnerName;
    private String  DefaultUserType;
    private String  DefaultUserLevel;
    private String  DefaultUserGroup;

    /**
     * Filled once in doInitial from the RestaurantPrintOrderQueue preferences. queDocNo picks the
     * order, and queDepartmentID and quePrintPath select the printer records and the lines to
     * print. queDepartmentName goes on the header, and a queDocStatus of REPRINT adds a copy
     * marker.
     */
    private SharedPreferences spfPrintOrderQueue;
    private String quePrintPath;
    private String queDepartmentID;
    private String queDepartmentName;
    private String queDocStatus;
    private String queDocNo;
    private String queCallFrom;

    private String DefaultPrintOrderPath;
    private String DefaultPrintReceiptPath;

    // for BLUETOOTH adapter and service classes
    private String mConnectedDeviceName = null;
    /**
     * Looked up again by onPrint and doPrint. Null means the device has no Bluetooth, in which
     * case onStart returns early and no BluetoothService is created.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created by KeyListenerInit once Bluetooth is on and connected in onActivityResult.
     * SendDataByte writes through it, and both onDestroy and the delayed step in onBackPressed
     * stop it.
     */
    private BluetoothService mService = null;

    /**
     * Starts at "58" and is overwritten by each printer record in doPrintOrder. "58" selects the
     * 384-dot raster width and the ORDER58 format; any other value selects 576 dots and ORDER80.
     */
    private String  _strPaperSize = "58";

    /**
     * The rfm fields hold layout settings. The ones the order ticket uses are set by
     * doGetOrderFormat from the first format row, and the size fields hold codes such as S, M, L,
     * XL or XXL that PrintGraphiText turns into pixel sizes.
     */
    public String rfmAddress;
    public String rfmAddress2;
    public String rfmAddress3;
    public String  rfmAddressSize;
    public boolean rfmAddressPrint;

    public boolean rfmTableNoTextPrint;
    public String  rfmTableNoTextSize;
    public String  rfmTableNoText;
    public boolean rfmLogoPrint;
    public boolean rfmOwnerNamePrint;
    public boolean rfmZipCodeTextPrint;
    public boolean rfmDateTextPrint;
    public boolean rfmUserTextPrint;
    public boolean rfmPhoneTextPrint;

    public String  rfmFooterText;
    public String  rfmFooterText2;
    public String  rfmFooterText3;
    public String  rfmFooterTextSize;
    public boolean rfmFooterTextPrint;

    public String  rfmOwnerNameSize;
    public String  rfmZipCodeTextSize;
    public String  rfmDateTextSize;
    public String  rfmUserTextSize;
    public String  rfmPhoneTextSize;

    public String  rfmZipCodeText;
    public String  rfmPhoneText;
    public String  rfmDateText;
    public String  rfmUserText;
    public String  rfmSerialNoText;
    public String  rfmSerialNoTextSize;
    public boolean rfmSerialNoTextPrint;

    public String  rfmAmountText;         //Amount
    public String  rfmTaxText;
    public String  rfmDiscountText;
    public String  rfmChargeText;
    public String  rfmGrandTotalAmountText;
    public String  rfmTotalAmountText;
    public String  rfmReceiptAmountText;
    public String  rfmChangeAmountText;

    public String  rfmPayWithCreditText;
    public String  rfmPayWithOtherText;
    public String  rfmReceiptText;
    public String  rfmReceiptText2;
    public boolean rfmReceiptTextPrint;
    public String  rfmReceiptTextSize;
    public boolean rfmCustomerPrint;
    public String  rfmCustomerSize;
    public boolean rfmReceiptNoTextPrint;
    public String  rfmReceiptNoTextSize;
    public String  rfmReceiptNoText;      //Reference No #
    private boolean rfmDeviceIDPrint;
    private String  rfmDeviceIDText;
    private String  rfmTotalText;
    private String  rfmSeparateItem;

    private String  rfmOrderText;
    private String  rfmOrderTextSize;
    private String  rfmOrderTypeTextSize;
    private String  rfmTotalTextSize;
    private String  rfmDepartmentText;
    private String  rfmDepartmentTextTextSize;
    private String  rfmDeviceIDTextSize;
    public String  rfmNoteText;
    public boolean rfmNoteTextPrint;
    public String  rfmNoteTextSize;
    private String  rfmMainTextSize;
    private String  rfmItemTextSize;

    /**
     * Rows are picked by position, as doKickDrawer does with row 18, so adding or removing a row
     * shifts every later index. A row is sent as is through SendDataByte.
     */
    final byte[][] byteCommands={
            //Hardware Control
            {0x1b,0x40,0x0a},           // Hardware Control, 0-Initialize;
            {0x0a},                     // Hardware Control, 1-Print and Paper Feed;
            //Font Control(Select the print font)
            {0x1b,0x4d,0x00},           // Font Control, 2-Font A
            {0x1b,0x4d,0x01},           // Font Control, 3-Font B, Character font : 9 x 17 dots
            //Font Control(Select a character size) -- Specifies the character size
            {0x1d,0x21,0x00},           // {0x1d,0x21,0x00}, 4-smallest
            {0x1d,0x21,0x11},           // {0x1d,0x21,0x11}, 5
            {0x1d,0x21,0x22},           // {0x1d,0x21,0x22}, 6
            {0x1d,0x21,0x33},           // {0x1d,0x21,0x33}, 7-biggest
            //Font Control(Turns emphasized mode on / off) -- Turns emphasized mode on or off for characters
            {0x1b,0x45,0x00},           // Font Control, 8-OFF
            {0x1b,0x45,0x01},           // Font Control, 9-ON
            {0x1b,0x7b,0x00},           // Font Control, 10
            {0x1b,0x7b,0x01},           // Font Control, 11
            {0x1d,0x42,0x00},           // Font Control, 12
            {0x1d,0x42,0x01},           // Font Control, 13
            //
            {0x1b,0x56,0x00},           //, 14
            {0x1b,0x56,0x01},           //, 15
            //Partial Paper Cut
            {0x0a,0x1d,0x56,0x42,0x01,0x0a},// Control, 16 - 0x42=Partial cut; 0=Total cut
            //Paper Feed
            {0x1b,0x42,0x03,0x03},      // Control, 17
            //Drawer kick-out connector pin control command
            {0x1b,0x70,0x00,0x50,0x50}, //, 18 n=0 Pin#2, n=1 Pin #5
            {0x10,0x14,0x00,0x05,0x05}, //, 19
            {0x1c,0x2e},                //, 20
            {0x1c,0x26},                //, 21
            //QPOS print picture -- Specifies the picture
            {0x1f,0x11,0x04},           // , 22
            //QPOS print picture
            {0x1b,0x63,0x35,0x01},      // , 23 ESC + c + 0x35 + n , 1 = shows logo, 0 = remove logo
            {0x1b,0x63,0x35,0x00},
            {0x1b, 0x2d, 0x02, 0x1c, 0x2d, 0x02},//, 25
            {0x1b, 0x2d, 0x00, 0x1c, 0x2d, 0x00},//, 26
            {0x1f, 0x11, 0x03}          //, 27

    };

    /**
     * Formats with grouping and two decimals: for example 2501.5 becomes "2,501.50" and 0.5
     * becomes "0.50".
     */
    DecimalFormat dfAmount = new DecimalFormat("###,##0.00");

    private ImageView imageViewPicture;

    private TextView txtMessage;
    private Button ibtPrint;
    private Button ibtClose;

    /**
     * Reset to 0 for each printer record in doPrintOrder, then increased by quantity times price
     * in doPrintDetail for every line that passes the department filter.
     */
    private float        fltTotalProductAmount;
    private String       _strOrderNo;
    /**
     * Set to 0 in doPrintHeader, raised by each printed line's quantity in doPrintDetail and
     * printed after rfmTotalText in doPrintFooter, so it counts units rather than lines.
     */
    private int          _intTotalItem;
    private ArrayList<HashMap<String, String>> arrRecordFillerList;
    private ArrayList<HashMap<String, String>> arrOrderHeader;
    private ArrayList<HashMap<String, String>> arrOrderDetail;
    private ArrayList<HashMap<String, String>> arrOrderFormat;
    private ArrayList<HashMap<String, String>> arrPrintOrderList;
    private Intent       goMain;

    private String       goError;
    private String       rPackages;
    private String       _strDocNo;
    private String       strDocDate;
    private String       strDMY;

    // for Printer Queue
    private String _strAlarmBuzzer;
    private String _strPrinterName;
    private String _strPrintAddress;
    private String _strDeviceID ;
    private String _strPrinterID;
    private String _strPrinterType;
    private String _strDepartmentID;
    private String _strLogoHeader;
    /**
     * Number of detail rows the server returned for the order, whether they match the department
     * or not. doPrintDetail compares the row index against it to leave out the separator after the
     * last row.
     */
    private int    _intAllOrderRecord ;
    private int    _intAllPrinterRecord ;
    private String _strMacAddress ;

    /**
     * Counts the lines of the current printer record that pass the department filter. The first
     * match triggers the alarm, the format fetch and the header, and a count above zero triggers
     * the footer.
     */
    private int    intCountRecord ;
    private int _intQ ;

    private String DefaultBaseUrl;
    private String DefaultFromTAG ;
    private String DefaultBaseVer;
    private String DefaultAppRoot;

    /**
     * Set true after a device is picked in onActivityResult or when mHandler sees state 3.
     * mHandler clears it on every other message, and SendDataByte clears it when a write finds no
     * connection. While it is false, onPrint and doPrint open the device chooser.
     */
    private boolean PrinterIsReady = false;
    /**
     * In this class only onStart reads it: when it is true and Bluetooth is off, the user is asked
     * to enable Bluetooth.
     */
    public boolean  PrinterIsBluetooth = true;
    public String  strPrinterType = "";
    public String  strPrintAddress = "";
    public String  strPaperSize = "";
    public String  strMacAddress = "";
    public String  pMacAddress = "";
    public String  DefaultMacAddress = "";

    /**
     * Milliseconds waited by the delayed steps in onPrint, doPrint and onBackPressed. With 2000,
     * the print job starts two seconds after a device is chosen, and the Activity closes two
     * seconds after the job returns.
     */
    int PrintDelay = 2000;

    /**
     * doInitial must run before onPrint, because onPrint clicks ibtPrint, which doInitial looks
     * up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        setContentView(R.layout.print_dialog);

        // Inital
        doInitial();

        // Print Delay
        onPrint();
    }

    /**
     * Starts the print path when the screen opens. With no adapter it shows the not-ready toast
     * and clicks ibtPrint at once. Otherwise it opens the device chooser unless a printer is
     * already marked ready, then clicks ibtPrint after PrintDelay ms.
     */
    private void onPrint() {
        //check if bluetooth available
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            PrinterIsReady = false;
            Toast.makeText(this, this.getText(R.string.printer_not_ready).toString(), Toast.LENGTH_LONG).show();
            ibtPrint.performClick();
        }
        else {
            // When called from onCreate the flag is still false, because mService does not exist
            // yet to report a connection. The chooser therefore opens, and the actual printing
            // begins from onActivityResult.
            if (!PrinterIsReady) {
                //launch device list activity for connection
                doGetMacAddress();
            }
            //run print job
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ibtPrint.performClick();
                }
            }, PrintDelay);
        }
    }

    /**
     * Runs after onCreate, so onPrint has already set mBluetoothAdapter. With Bluetooth on, the
     * service is created right away; otherwise creation waits for the enable request to return OK.
     */
    @Override
    public void onStart() {
        super.onStart();

        // No Bluetooth on this device
        if (mBluetoothAdapter == null) return;

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            // This screen's printer is Bluetooth, so enabling is requested. mService is created
            // when the request returns OK.
            if (PrinterIsBluetooth) {
                // The answer comes back to onActivityResult as REQUEST_ENABLE_BT, where a refusal
                // finishes the Activity.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            // Otherwise, setup the session
        } else {
            // The null check stops a later onStart, such as the one after the chooser Activity
            // closes, from replacing a service that may already be connected.
            if (mService == null) KeyListenerInit();

        }

    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if(DEBUG) Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if(DEBUG) Log.e(TAG, "-- ON STOP --");
    }

    /**
     * Stopping the service here ends the Bluetooth session whichever way the Activity goes away,
     * including the finish call in onActivityResult that does not pass through onBackPressed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth session
        if (mService != null) mService.stop();
        if(DEBUG) Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        if(DEBUG) Log.d(TAG, "onActivityResult " + resultCode);

        // Both the chooser result and the enable result arrive here; only the chooser path starts
        // printing.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // The address comes from the DeviceListActivity.EXTRA_DEVICE_ADDRESS extra of
                    // the chooser's reply. If checkBluetoothAddress rejects it, nothing is
                    // connected or printed and the dialog stays open.
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BLuetoothDevice object
                    if(BluetoothAdapter.checkBluetoothAddress(address)) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                        // Attempt to connect to the device
                        mService.connect(device);
                        // The flag is set before the connection is confirmed, so doPrint does not
                        // reopen the chooser. mHandler later overwrites it from the messages the
                        // service sends.
                        PrinterIsReady = true;
                        // doPrint waits PrintDelay ms before sending anything, which gives the
                        // connect call time to reach state 3, the state SendDataByte requires.
                        doPrint();
                    }
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    KeyListenerInit();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    // With Bluetooth refused nothing can print, so the dialog closes without
                    // setting a result here.
                    finish();
                }
        }
    }

    /**
     * Puts the demo.bmp asset into the preview ImageView, which doPrintLogo may later read back,
     * and creates the BluetoothService that reports to mHandler.
     */
    private void KeyListenerInit() {

        imageViewPicture = findViewById(R.id.ptdImageView);
        // If the asset is missing or cannot be decoded, the ImageView keeps the image from the
        // layout.
        Bitmap bm=getImageFromAssetsFile("demo.bmp");
        if(null!=bm)
            imageViewPicture.setImageBitmap(bm);

        // Initialize the BluetoothService to perform bluetooth connections
        mService = new BluetoothService(this, mHandler);
    }

    /**
     * Reads a bitmap from the app's assets. A missing asset is caught as IOException and, like one
     * that cannot be decoded, yields null.
     */
    private Bitmap getImageFromAssetsFile(String fileName)
    {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * GetMacAddress replies through onActivityResult under REQUEST_CONNECT_DEVICE, where the
     * device address extra is read.
     */
    private void doGetMacAddress() {
        //start device list activity for connection
        Intent serverIntent = new Intent(this, GetMacAddress.class);
        startActivityForResult(serverIntent,  REQUEST_CONNECT_DEVICE);
    }

    @Override
    public void onBackPressed() {
        // Shared exit path for the close button, the back key, the end of a print job and a failed
        // queue request. It shows the completion text, sets RESULT_CANCELED with a fixed data URI
        // even after a full print, and closes after PrintDelay ms.
        String strMessage =this.getText(R.string.order).toString() + " " + _strDocNo + "\n"
                + " - " + this.getText(R.string.process_complete).toString();
        txtMessage.setText(strMessage);
        Intent data = new Intent();
        data.setData(Uri.parse("Print order with Bluetooth"));
        setResult(RESULT_CANCELED, data);
        // The delay keeps the completion text on screen for PrintDelay ms before the service is
        // stopped and the Activity finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // mService is still null if Bluetooth was never enabled, hence the check.
                if (mService != null) mService.stop();
                finish();
            }
        }, PrintDelay);
    }

    /**
     * Loads the ticket layout for the current paper size into the rfm fields. doPrintOrder calls
     * it only after _strPaperSize holds the current printer record's value, so the layout matches
     * that printer.
     */
    private void doGetOrderFormat() throws JSONException {
        String goURLs = DefaultBaseUrl + "/Scripts/GetOrderFormat.php"  ;

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String doc_type = "ORDER80";

        // A printer record with PaperSize "80", or any value other than "58", requests ORDER80.
        if (_strPaperSize.equals("58")) doc_type = "ORDER58";

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocType",doc_type));
        params.add(new BasicNameValuePair("sTraderID",DefaultGroupName));

        try {
            // The reply text from Utils.getJSONUrl must parse as a JSON array. A reply that does
            // not parse throws JSONException, as does a row missing any of the keys read below.
            JSONArray data = new JSONArray(Utils.getJSONUrl(goURLs,params));
            arrOrderFormat = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mLogoPrint",c.getString("LogoPrint"));
                map.put("mOwnerNamePrint",c.getString("OwnerNamePrint"));
                map.put("mOwnerNameSize",c.getString("OwnerNameSize"));
                map.put("mOrderText",c.getString("OrderText"));
                map.put("mOrderTextSize",c.getString("OrderTextSize"));
                map.put("mDateText",c.getString("DateText"));
                map.put("mDateTextSize",c.getString("DateTextSize"));
                map.put("mDepartmentText",c.getString("DepartmentText"));
                map.put("mDepartmentTextSize",c.getString("DepartmentTextSize"));
                map.put("mUserText",c.getString("UserText"));
                map.put("mUserTextSize",c.getString("UserTextSize"));
                map.put("mDeviceIDPrint",c.getString("DeviceIDPrint"));
                map.put("mDeviceIDText",c.getString("DeviceIDText"));
                map.put("mDeviceIDTextSize",c.getString("DeviceIDTextSize"));
                map.put("mCustomerTextPrint",c.getString("CustomerTextPrint"));
                map.put("mCustomerTextSize",c.getString("CustomerTextSize"));
                map.put("mTableNoText",c.getString("TableNoText"));
                map.put("mTableNoTextSize",c.getString("TableNoTextSize"));
                map.put("mOrderTypeTextSize",c.getString("OrderTypeTextSize"));
                map.put("mTotalText",c.getString("TotalText"));
                map.put("mTotalTextSize",c.getString("TotalTextSize"));
                map.put("mPrint2Lang",c.getString("Print2Lang"));
                map.put("mSeparateItem",c.getString("SeparateItem"));
                map.put("mItemTextSize",c.getString("ItemTextSize"));
                map.put("mMainTextSize",c.getString("MainTextSize"));

                // adding HashList to ArrayList
                arrOrderFormat.add(map);
            }

            // Only row 0 is applied, so the reply needs at least one row for get(0) to succeed.
            String mLogoPrint = arrOrderFormat.get(0).get("mLogoPrint").toString();
            // Flags arrive as strings. "1" becomes true and anything else, including "0" or
            // "true", becomes false; the device ID and customer flags below use the same mapping.
            if (mLogoPrint.equals("1")) mLogoPrint="true"; else mLogoPrint="false";
            rfmLogoPrint = Boolean.valueOf(mLogoPrint);

            String mOwnerNamePrint = arrOrderFormat.get(0).get("mOwnerNamePrint").toString();
            if (mOwnerNamePrint.equals("1")) mOwnerNamePrint="true"; else mOwnerNamePrint="false";
            rfmOwnerNamePrint = Boolean.valueOf(mOwnerNamePrint);

            rfmOwnerNameSize = arrOrderFormat.get(0).get("mOwnerNameSize");
            rfmOrderText     = arrOrderFormat.get(0).get("mOrderText");
            rfmOrderTextSize = arrOrderFormat.get(0).get("mOrderTextSize");
            rfmDateText      = arrOrderFormat.get(0).get("mDateText");
            rfmDateTextSize  = arrOrderFormat.get(0).get("mDateTextSize");

            rfmDepartmentText = arrOrderFormat.get(0).get("mDepartmentText");
            rfmDepartmentTextTextSize = arrOrderFormat.get(0).get("mDepartmentTextSize");

            rfmUserText     = arrOrderFormat.get(0).get("mUserText");
            rfmUserTextSize = arrOrderFormat.get(0).get("mUserTextSize");

            String mDeviceIDPrint = arrOrderFormat.get(0).get("mDeviceIDPrint");
            if (mDeviceIDPrint.equals("1")) mDeviceIDPrint="true"; else mDeviceIDPrint="false";
            rfmDeviceIDPrint = Boolean.valueOf(mDeviceIDPrint);

            rfmDeviceIDText     = arrOrderFormat.get(0).get("mDeviceIDText");
            rfmDeviceIDTextSize = arrOrderFormat.get(0).get("mDeviceIDTextSize");

            String mCustomerTextPrint = arrOrderFormat.get(0).get("mCustomerTextPrint");
            if (mCustomerTextPrint.equals("1")) mCustomerTextPrint="true"; else mCustomerTextPrint="false";
            rfmCustomerPrint = Boolean.valueOf(mCustomerTextPrint);

            rfmCustomerSize = arrOrderFormat.get(0).get("mCustomerTextSize");
            rfmTableNoText  = arrOrderFormat.get(0).get("mTableNoText");
            rfmTableNoTextSize = arrOrderFormat.get(0).get("mTableNoTextSize");
            rfmOrderTypeTextSize = arrOrderFormat.get(0).get("mOrderTypeTextSize");
            rfmTotalText = arrOrderFormat.get(0).get("mTotalText");
            rfmTotalTextSize = arrOrderFormat.get(0).get("mTotalTextSize");
            rfmSeparateItem = arrOrderFormat.get(0).get("mSeparateItem");
            rfmMainTextSize = arrOrderFormat.get(0).get("mMainTextSize");
            rfmItemTextSize = arrOrderFormat.get(0).get("mItemTextSize");

        } catch (JSONException goErr) {
            // A reply that can't be read stops the ticket: doPrintOrder's handler shows the
            // network message and skips the rest, rather than print with the rfm fields unset.
            throw goErr;
        }

    }

    /**
     * Reads every preference value the screen uses, builds the server base URL and wires the
     * views. It must run before any network or print step, because those steps read these fields.
     */
    private void doInitial() {
        // Force Soft Keyboard to hide for all onCreate() methods:
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Touches outside the dialog do not close it, so a print in progress cannot be ended that
        // way.
        this.setFinishOnTouchOutside(false);

        // Retrieve the current Server information from Local Storage
        spfServerInfo = getSharedPreferences("RestaurantServerPref",MODE_PRIVATE);
        // Each getString supplies the default used when the key has never been written, for
        // example an empty server name or the DMY date format.
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
        DefaultDateFormat = spfServerInfo.getString("prfDateFormat", "DMY");

        // Retrieve the current User information from Local Storage
        spfUserInfo = getSharedPreferences("RestaurantUserInfo",MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");
        DefaultAvatar = spfUserInfo.getString("prfAvatar", "");
        DefaultRemember = spfUserInfo.getString("prfRemember", "0");
        DefaultOwnerName = spfUserInfo.getString("prfOwnerName", "");
        DefaultUserType = spfUserInfo.getString("prfUserType", "U");
        DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
        DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");

        DefaultPrintOrderPath = spfUserInfo.getString("prfPrintOrderPath", "NETWORK");
        DefaultPrintReceiptPath = spfUserInfo.getString("prfPrintReceiptPath", "NETWORK");

        // Set up root and version path to the server
        DefaultAppRoot = this.getText(R.string.root).toString();
        DefaultBaseVer = this.getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        //Get Print Order Queue
        spfPrintOrderQueue = getSharedPreferences("RestaurantPrintOrderQueue",MODE_PRIVATE);
        // The print path defaults to NETWORK and the other queue values to empty strings, so an
        // empty queue gives an empty document number and department.
        quePrintPath = spfPrintOrderQueue.getString("prfPrintPath", "NETWORK");
        queDocStatus = spfPrintOrderQueue.getString("prfDocStatus", "");
        queDocNo = spfPrintOrderQueue.getString("prfDocNo", "");
        queDepartmentID = spfPrintOrderQueue.getString("prfDepartmentID", "");
        queDepartmentName = spfPrintOrderQueue.getString("prfDepartmentName", "");
        queCallFrom = spfPrintOrderQueue.getString("prfCallFrom", "");

        // Default Mac Address which selected Bluetooth Printer
        SharedPreferences prfMacAddressSettings = getSharedPreferences("Bluetooth",MODE_PRIVATE);
        DefaultMacAddress = prfMacAddressSettings.getString("prfMacAddress", "");
        DefaultFromTAG = prfMacAddressSettings.getString("prfFromTAG", "");

        // The queued order number becomes the document that every later request and message uses.
        _strDocNo = queDocNo;

        //set a new android.os.StrictMode.Policy for the current thread.
        Utils.setStrictMode();

        ibtPrint = findViewById(R.id.ptdButPrint);
        ibtClose = findViewById(R.id.ptdButCancel);
        // The close button goes through onBackPressed, so closing by button or by back key follows
        // the same delayed shutdown.
        ibtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtMessage = findViewById(R.id.ptdTxtMessage);
        // The first text shows the queued order number; doPrintOrder and onBackPressed replace it
        // later.
        txtMessage.setText((this.getText(R.string.bill_no).toString() + " " + queDocNo));

    }

    /**
     * Called once a device has been chosen. After PrintDelay ms it prints the whole order with
     * doPrintOrder and then closes through onBackPressed. With no adapter it only shows the
     * not-ready toast and clicks ibtPrint.
     */
    private void doPrint() {
        //check if bluetooth available
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            PrinterIsReady = false;
            Toast.makeText(this, this.getText(R.string.printer_not_ready).toString(), Toast.LENGTH_LONG).show();
            ibtPrint.performClick();
        }
        else {
            // onActivityResult has just set PrinterIsReady, so the chooser is normally not
            // reopened here.
            if (!PrinterIsReady) {
                //launch device list activity for connection
                doGetMacAddress();
            }
            //run print job
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // doPrintOrder runs on the main thread inside this Runnable. It returns only
                    // after every request has come back and every write has been handed to the
                    // service, so onBackPressed follows the last byte queued.
                    doPrintOrder();
                    onBackPressed();
                }
            }, PrintDelay);
        }
    }

    /**
     * Prints the order once for each printer record the queue script returns for this device,
     * print path and department. For each record it loads the order lines, filters them by
     * department, and prints a header, lines and footer only if at least one line matches. The
     * per-record counters are reset at the start of each pass, so totals do not carry over between
     * records.
     */
    private void doPrintOrder() {

        String goURLq  = DefaultBaseUrl + "/Scripts/GetOrderQueueWithDepartment.php" ;
        List<NameValuePair> paramsQ = new ArrayList<NameValuePair>();
        paramsQ.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        paramsQ.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
        paramsQ.add(new BasicNameValuePair("sPrintPath", quePrintPath));
        paramsQ.add(new BasicNameValuePair("sDepartmentID", queDepartmentID));

        try {
            JSONArray dataQ = new JSONArray(Utils.getJSONUrl(goURLq,paramsQ));
            arrPrintOrderList = new ArrayList<HashMap<String, String>>();
            // Two printer records mean two passes, so the same order prints twice if both records
            // have matching lines.
            _intAllPrinterRecord = dataQ.length();

            for (int q = 0; q < _intAllPrinterRecord; q++) {
                System.out.println("q,pointer="+ q +","+_intAllPrinterRecord );
                JSONObject c = dataQ.getJSONObject(q);
                HashMap<String, String> mapQ = new HashMap<String, String>();
                mapQ.put("jsStatus", c.getString("Status"));
                mapQ.put("jsRecordID", c.getString("RecordID"));
                mapQ.put("jsDepartmentID", c.getString("DepartmentID"));
                mapQ.put("jsPrinterType", c.getString("PrinterType"));
                mapQ.put("jsDeviceID", c.getString("DeviceID"));
                mapQ.put("jsDeviceType", c.getString("Type"));
                mapQ.put("jsPaperSize", c.getString("PaperSize"));
                mapQ.put("jsPrintName", c.getString("PrintName"));
                mapQ.put("jsShareName", c.getString("ShareName"));
                mapQ.put("jsPrintAddress", c.getString("PrintAddress"));
                mapQ.put("jsSerialNo", c.getString("SerialNo"));
                mapQ.put("jsMacAddress", c.getString("MacAddress"));
                mapQ.put("jsDescription", c.getString("Description"));
                mapQ.put("jsBrand", c.getString("Brand"));
                mapQ.put("jsModel", c.getString("Model"));
                mapQ.put("jsAlarmBuzzer", c.getString("AlarmBuzzer"));
                mapQ.put("jsReferDesc", c.getString("ReferDesc"));

                arrPrintOrderList.add(mapQ);

                // These fields take the values of the record being processed. Of them,
                // _strPaperSize drives the printing below, choosing the layout and the raster
                // width for this record.
                _strPrinterID = arrPrintOrderList.get(q).get("jsRecordID");
                _strDeviceID = arrPrintOrderList.get(q).get("jsDeviceID");
                _strPrinterName = arrPrintOrderList.get(q).get("jsPrintName");
                _strPrintAddress = arrPrintOrderList.get(q).get("jsPrintAddress");
                _strMacAddress = arrPrintOrderList.get(q).get("jsMacAddress");
                _strPrinterType = arrPrintOrderList.get(q).get("jsPrinterType");
                _strPaperSize = arrPrintOrderList.get(q).get("jsPaperSize");
                _strAlarmBuzzer = arrPrintOrderList.get(q).get("jsAlarmBuzzer");
                _strDepartmentID = arrPrintOrderList.get(q).get("jsDepartmentID");

                String strMessage = "Print " + _strDocNo + "\n"
                        + " - " + queDepartmentName ;
                txtMessage.setText(strMessage);

                // The order lines are fetched again for each printer record.
                String goURLs = DefaultBaseUrl + "/Scripts/GetOrderDetailProduct.php"  ;

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
                params.add(new BasicNameValuePair("sDocNo", _strDocNo));

                // Resetting here keeps the count and amount per printer record. With
                // intCountRecord back at 0, the next matching line prints the header first.
                fltTotalProductAmount = 0;
                intCountRecord = 0;

                try {
                    JSONArray data = new JSONArray(Utils.getJSONUrl(goURLs,params));
                    arrOrderDetail = new ArrayList<HashMap<String, String>>();
                    // Kept for doPrintDetail, which leaves out the separator after the row at
                    // index _intAllOrderRecord - 1.
                    _intAllOrderRecord = data.length();

                    for (int i = 0; i < data.length(); i++) {
                        c = data.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("bdItemNo",c.getString("ItemNo"));
                        map.put("bdProductTypeID",c.getString("ProductTypeID"));
                        map.put("bdProductName",c.getString("ProductName"));
                        map.put("bdQty", c.getString("OrderQty"));
                        map.put("bdPrice", c.getString("OrderPrice"));
                        map.put("bdChoiceValue1",c.getString("ChoiceValue1"));
                        map.put("bdChoiceValue2",c.getString("ChoiceValue2"));
                        map.put("bdChoiceValue3",c.getString("ChoiceValue3"));
                        map.put("bdOptionName1", c.getString("OptionName1"));
                        map.put("bdOptionName2", c.getString("OptionName2"));
                        map.put("bdOptionName3", c.getString("OptionName3"));
                        map.put("bdOptionName4", c.getString("OptionName4"));
                        map.put("bdOptionName5", c.getString("OptionName5"));
                        map.put("bdOptionName6", c.getString("OptionName6"));
                        map.put("bdRemark", c.getString("Remark"));

                        arrOrderDetail.add(map);

                        // doGetFilter asks the server once per line and returns the product type
                        // it confirms for the department, or an empty string when it confirms
                        // none; only an exact match prints the line. For example, type "12" prints
                        // when the reply's last row holds "12".
                        String strProductTypeID = arrOrderDetail.get(i).get("bdProductTypeID");

                        // print only items whose product type belongs to this department
                        if ( strProductTypeID.equals(doGetFilter(queDepartmentID,strProductTypeID)) ) {
                            intCountRecord ++;

                            // The header waits for the first matching line, so a printer record
                            // with no matching lines gets no ticket at all.
                            if ( intCountRecord == 1) {
                                // The alarm, the format fetch and the header run in this order
                                // because doPrintHeader reads the rfm fields that doGetOrderFormat
                                // sets.
                                PlayAlarm();
                                // A JSONException rethrown here is caught below, which ends
                                // doPrintOrder. Neither this record's lines nor any later record
                                // then print.
                                doGetOrderFormat();
                                doPrintHeader();
                            }

                            // i is the index into arrOrderDetail, not the count of matches; the
                            // separator check in doPrintDetail relies on this.
                            doPrintDetail(i);
                        }
                    }

                } catch (JSONException e) {
                    // Returning here skips the footer and any later printer records; doPrint's
                    // Runnable still calls onBackPressed afterward.
                    Utils.doNetworkBroken(PrintOrder_BT.this);
                    return;
                }

                if ( intCountRecord > 0 ) {
                    doPrintFooter();
                }

            }

        } catch (JSONException eQ) {
            // If the queue reply cannot be read, the network message is shown and the dialog
            // starts closing here.
            Utils.doNetworkBroken(PrintOrder_BT.this);
            onBackPressed();
        }

    }

    /**
     * Asks the server whether a product type prints for a department. It returns the ProductTypeID
     * of the last row in the reply, or an empty string when the reply has no rows. If a row cannot
     * be read, it calls Utils.doNetworkBroken and returns whatever was collected before that row.
     */
    public String doGetFilter(String strDepartmentID, String strProductTypeID)  {
        String  ProductTypeID;

        ProductTypeID = "";
        String goURL = DefaultBaseUrl + "/Scripts/GetProductTypeCheckPrint.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));
        params.add(new BasicNameValuePair("sProductTypeID", strProductTypeID));

        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(goURL, params));
            arrRecordFillerList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("ftProductTypeID",c.getString("ProductTypeID"));

                // adding HashList to ArrayList
                arrRecordFillerList.add(map);
                // Each row overwrites ProductTypeID, so a reply with rows "7" and "12" makes the
                // method return "12".
                ProductTypeID = arrRecordFillerList.get(i).get("ftProductTypeID");
            }

            return ProductTypeID;
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }

        return ProductTypeID;

    }

    /**
     * Prints the order line at index i of arrOrderDetail. First comes a main line of quantity,
     * name and choices, then each non-empty option and the remark on its own indented line, then
     * an optional separator. It also adds to the per-record unit count and amount.
     */
    private void doPrintDetail(int i) {
        float fltUnitPrice, fltQty, fltTotalAmount;
        String strProductName, strString;
        String strQty;
        String strAmount;

        strQty = arrOrderDetail.get(i).get("bdQty");
        strAmount = arrOrderDetail.get(i).get("bdPrice");

        // Float.valueOf throws NumberFormatException for a quantity or price that is not a number,
        // and nothing in this path catches it.
        fltQty = Float.valueOf(strQty).floatValue();
        fltUnitPrice = Float.valueOf(strAmount).floatValue();
        fltTotalAmount = (fltQty * fltUnitPrice);
        // Compound assignment to an int narrows the sum: with a running total of 1 and a quantity
        // of 2.5, the result is 3, not 3.5.
        _intTotalItem += fltQty;

        // For example, 2 units at 1250.50 add 2501.0.
        fltTotalProductAmount += fltTotalAmount;

        strAmount = dfAmount.format(fltTotalAmount);

        strProductName = arrOrderDetail.get(i).get("bdProductName")
                + Utils.doChoiceMix(
                arrOrderDetail.get(i).get("bdChoiceValue1"),
                arrOrderDetail.get(i).get("bdChoiceValue2"),
                arrOrderDetail.get(i).get("bdChoiceValue3"));

        // The quantity prints exactly as the server sent it, for example "2 x", followed by the
        // product name and whatever Utils.doChoiceMix returns for the three choice values.
        strString = arrOrderDetail.get(i).get("bdQty") + " x " + strProductName;
        PrintGraphiText(strString,rfmMainTextSize);

        // Each option line and the remark print only when non-empty, indented three spaces and
        // sized by rfmItemTextSize.
        String txt_msg = "";
        txt_msg = arrOrderDetail.get(i).get("bdOptionName1");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString, rfmItemTextSize);
        }

        txt_msg = arrOrderDetail.get(i).get("bdOptionName2");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString,rfmItemTextSize);
        }

        txt_msg = arrOrderDetail.get(i).get("bdOptionName3");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString,rfmItemTextSize);
        }

        txt_msg = arrOrderDetail.get(i).get("bdOptionName4");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString,rfmItemTextSize);
        }

        txt_msg = arrOrderDetail.get(i).get("bdOptionName5");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString,rfmItemTextSize);
        }

        txt_msg = arrOrderDetail.get(i).get("bdOptionName6");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString,rfmItemTextSize);
        }

        txt_msg = arrOrderDetail.get(i).get("bdRemark");
        if(!txt_msg.isEmpty()) {
            strString = "   " + txt_msg;
            PrintGraphiText(strString,rfmItemTextSize);
        }

        // The separator needs rfmSeparateItem equal to "1" and is left out after the order's last
        // row, counting all rows and not only matching ones. With 5 rows, index 4 gets no
        // separator, while index 3 gets one even when index 4 is filtered out.
        if(rfmSeparateItem.equals("1")) {
            if (i < _intAllOrderRecord - 1) {
                txt_msg = "-----------------------------";
                PrintFixedFont(txt_msg,25);
            }
        }

    }

    /**
     * Closes a ticket with a rule, the total unit count after rfmTotalText, another rule, then a
     * printer reset, a paper feed and a cut. The return value is always true.
     */
    private boolean doPrintFooter() {
        String strString = "";

        String txt_msg = "-----------------------------";
        PrintFixedFont(txt_msg,25);

        // For example, rfmTotalText "Total " with three units prints "Total 3".
        strString = rfmTotalText + _intTotalItem;
        PrintGraphiText(strString,rfmTotalTextSize);

        strString = "-----------------------------\n";
        PrintFixedFont(strString,25);

        SendDataByte(PrinterCommand.POS_Set_PrtInit());
        doFeedAndCut();
        return true;
    }

    /**
     * Feeds ten lines and sends one more line feed before the cut command, then ends with
     * POS_Set_PrtInit so the next ticket starts after a reset.
     */
    private void doFeedAndCut() {

        SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(10)); // Print and feed 10 lines

        SendDataByte(Command.LF);
        SendDataByte(PrinterCommand.POS_Set_Cut(1));      // SDK's command class for cutting paper

        SendDataByte(PrinterCommand.POS_Set_PrtInit());
    }

    /**
     * Plays the beep_alarm sound once for each printer record that has at least one matching line,
     * just before that record's header prints.
     */
    protected void PlayAlarm() {
        MediaPlayer mp = null;
        mp = MediaPlayer.create(getApplicationContext(), R.raw.beep_alarm);
        mp.start();
    }

    /**
     * Prints the top of a ticket for each row GetOrderHeader returns. In order: optional logo, a
     * copy marker on reprints, optional owner name, order number, date, user, optional device ID,
     * a rule, the department, the table with persons, the order type and another rule. It relies
     * on doGetOrderFormat having filled the rfm fields. A failed reply shows the network message,
     * but the lines and footer still print.
     */
    private  void doPrintHeader() {
        // Resetting here starts each ticket's unit count at zero, because the header prints before
        // the first line adds to it.
        _intTotalItem = 0;

        is58mm = true ;

        String strString;
        String goURLs = DefaultBaseUrl + "/Scripts/GetOrderHeader.php"  ;

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sOrderNo", _strDocNo));

        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(goURLs,params));
            arrOrderHeader = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ohStatus",c.getString("OrderStatus"));
                map.put("ohDeviceID",c.getString("DeviceID"));
                map.put("ohOrderID",c.getString("OrderID"));
                map.put("ohOrderTypeName",c.getString("OrderTypeName"));
                map.put("ohTableName",c.getString("TableName"));
                map.put("ohPersonQTY",c.getString("PersonQTY"));
                map.put("ohDMY",c.getString("DMY"));
                map.put("ohDocDate",c.getString("DocDate"));
                map.put("ohDate",c.getString("OrderDate"));
                map.put("ohTime",c.getString("OrderTime"));
                map.put("ohUserName",c.getString("UserName"));

                // adding HashList to ArrayList
                arrOrderHeader.add(map);
                _strOrderNo =  arrOrderHeader.get(i).get("ohOrderID").toString();
                String strTableNo =  arrOrderHeader.get(i).get("ohTableName").toString();
                String strOrderType =  arrOrderHeader.get(i).get("ohOrderTypeName").toString();
                String strPersonQTY =  arrOrderHeader.get(i).get("ohPersonQTY").toString();
                strDMY =  arrOrderHeader.get(i).get("ohDMY").toString();
                strDocDate =  arrOrderHeader.get(i).get("ohDocDate").toString();

                String strUserID =  arrOrderHeader.get(i).get("ohUserName").toString();
                String strDeviceID =  arrOrderHeader.get(i).get("ohDeviceID").toString();

                // Each header row begins with a printer reset before anything is drawn.
                SendDataByte(PrinterCommand.POS_Set_PrtInit());

                if (rfmLogoPrint) {
                    doPrintLogo();
                }

                // Only a queue entry with status REPRINT gets the centred copy marker, drawn at
                // size 20.
                if(queDocStatus.equals("REPRINT")) {
                    strString = "(" + this.getText(R.string.print_copy).toString() + ")";
                    doPrintCenter(strString, 20);
                }

                if (rfmOwnerNamePrint) {
                    strString = DefaultOwnerName ;
                    PrintGraphiText(strString,rfmOwnerNameSize);
                }

                strString = rfmOrderText + " " + _strOrderNo;
                PrintGraphiText(strString,rfmOrderTextSize);

                strString = rfmDateText + strDMY;
                PrintGraphiText(strString,rfmDateTextSize);

                strString = rfmUserText + strUserID;
                PrintGraphiText(strString,rfmUserTextSize);

                if (rfmDeviceIDPrint) {
                    strString = rfmDeviceIDText + strDeviceID;
                    PrintGraphiText(strString,rfmDeviceIDTextSize);
                }

                strString = "-----------------------------";
                PrintFixedFont(strString,25);

                strString = rfmDepartmentText + " " + queDepartmentName;
                PrintGraphiText(strString,rfmDepartmentTextTextSize);

                // A person count of "0" is left off. For table "5", 4 persons print rfmTableNoText
                // followed by "5/4", while 0 persons print only "5".
                if (strPersonQTY.equals("0")) {
                    strString = rfmTableNoText + strTableNo ;
                    PrintGraphiText(strString,rfmTableNoTextSize);
                }
                else {
                    strString =  rfmTableNoText + strTableNo + "/" + strPersonQTY;
                    PrintGraphiText(strString,rfmTableNoTextSize);
                }

                strString = strOrderType;
                PrintGraphiText(strString,rfmOrderTypeTextSize);

                strString = "-----------------------------";
                PrintFixedFont(strString,25);

            }

        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }

    }

    /**
     * Draws the text with the phaisarn.ttf asset font at TEXT_SIZE, converts it to raster data for
     * the paper width, and sends a reset followed by the image. Every rule line on the ticket goes
     * through here at size 25.
     */
    private void PrintFixedFont(String strMessage,int TEXT_SIZE) {

        is58mm = true ;

        // Any paper size other than "58", such as "80", selects the 576-dot width.
        if (_strPaperSize.equals("58")) is58mm = true;
        else is58mm = false;

        int nMode;
        int nPaperWidth = 576;

        if (is58mm) {
            nPaperWidth = 384;
        } else {
            nPaperWidth = 576;
        }

        nMode = 0;

        String  txt_msg = strMessage;

        Converter convert=new Converter();
        Bitmap   mBitmap = convert.textAsBitmap(txt_msg,TEXT_SIZE,0,Color.BLACK,
                Typeface.createFromAsset(this.getAssets(), "font/phaisarn.ttf"));
        String filename = "FontText";
        // A copy of the bitmap is also handed to SaveImage under the name FontText before
        // printing.
        SaveImage saveimg=new SaveImage();
        saveimg.storeImage(mBitmap, filename);

        if (null != mBitmap) {
            // POS_PrintBMP takes the target width in dots and nMode 0 and returns the bytes to
            // send; a null bitmap sends nothing.
            byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
            SendDataByte(Command.ESC_Init);
            SendDataByte(data);
        }

    }

    /**
     * Follows the same path as PrintFixedFont, except that textCenterAsBitmap receives the paper
     * width so the text is centred across the full line, and the Tahoma asset font is used. Only
     * the reprint marker in doPrintHeader calls it.
     */
    private void doPrintCenter(String strString,int TEXT_SIZE) {


        is58mm = true ;

        if (_strPaperSize.equals("58")) is58mm = true;
        else is58mm = false;

        int nMode;
        int nPaperWidth = 576;

        if (is58mm) {
            nPaperWidth = 384;
        } else {
            nPaperWidth = 576;
        }

        System.out.println("*************** strPaperSize= "+_strPaperSize);
        System.out.println("*************** nPaperWidth= "+nPaperWidth);

        Converter convert=new Converter();
        Bitmap   mBitmap = convert.textCenterAsBitmap(strString,nPaperWidth,TEXT_SIZE,0,Color.BLACK,
                Typeface.createFromAsset(this.getAssets(), "font/TAHOMA.TTF"));
        String filename = "FontText";
        SaveImage saveimg=new SaveImage();
        saveimg.storeImage(mBitmap, filename);

        nMode = 0;
        if (null != mBitmap) {
            byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
            SendDataByte(Command.ESC_Init);
            SendDataByte(data);
        }
    }

    /**
     * Looks for the logo on external storage under Pictures, in a folder named after the database
     * plus L, and falls back to the document_logo.bmp asset. The bitmap passes through the preview
     * ImageView and is read back from it for printing.
     */
    private void doPrintLogo() {
        int nMode;
        int nPaperWidth = 384;

        // Open image from path
        _strLogoHeader = "logo_header.bmp";
        // For a database named D, the file is Pictures/DL/logo_header.bmp under the external
        // storage directory.
        String strPath = Environment.getExternalStorageDirectory() + "/Pictures/" + DefaultDatabaseName + "L/" + _strLogoHeader;
        File imgFile = new  File(strPath);

        if(imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(strPath);
            // If the file exists but cannot be decoded, the view is left unchanged, so the printed
            // image is whatever it already showed, such as demo.bmp from KeyListenerInit.
            if (null != bitmap) {
                imageViewPicture.setImageBitmap(bitmap);
            }
        }
        else {
            Bitmap bitmap = getImageFromAssetsFile("document_logo.bmp");
            imageViewPicture.setImageBitmap(bitmap);
        }

        // The cast expects a BitmapDrawable in the view, which setImageBitmap provides.
        Bitmap mBitmap = ((BitmapDrawable)imageViewPicture.getDrawable()).getBitmap();

        nMode = 0;

        is58mm = true ;

        if (_strPaperSize.equals("58")) is58mm = true;
        else is58mm = false;

        if (is58mm) {
            nPaperWidth = 384;
        } else {
            nPaperWidth = 576;
        }

        if (null!=mBitmap) {
            byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
            SendDataByte(Command.ESC_Init);
            // Unlike the text helpers, this one sends a line feed between the reset and the image.
            SendDataByte(Command.LF);
            SendDataByte(data);
        }
    }

    /**
     * Sends byteCommands row 18 followed by a printer reset, but skips both when the queue status
     * is REPRINT.
     */
    private void doKickDrawer() {
        //drawer kick-out when receipt print, Status Check;
        // Status Check indicates that the drawer kick-out connector pin and also the status of the pin
        if (!queDocStatus.equals("REPRINT")) {
            SendDataByte(byteCommands[18]);
            SendDataByte(PrinterCommand.POS_Set_PrtInit());
        }

    }

    /**
     * Draws one line of text at a named size through Other.createAppIconText and prints it. Sizes
     * compare without regard to case, and any code outside S, M, L, XL and XXL, such as "XS" or an
     * empty string, keeps the M values 25 and 40.
     */
    private void PrintGraphiText(String strText,String strSize){
        int nMode;
        int nPaperWidth = 576;


        is58mm = true ;

        if (_strPaperSize.equals("58")) is58mm = true;
        else is58mm = false;

        if (is58mm) {
            nPaperWidth = 384;
        } else {
            nPaperWidth = 576;
        }

        String strString = strText;
        int intWidth = 25;
        int intHeight = 40;

        // For example, L gives width 30 and height 50, passed as the third and fifth arguments of
        // createAppIconText.
        if (strSize.equalsIgnoreCase("S")) {
            intWidth = 20;
            intHeight = 30;
        }
        else if (strSize.equalsIgnoreCase("M")) {
            intWidth = 25;
            intHeight = 40;
        }
        else if (strSize.equalsIgnoreCase("L")) {
            intWidth = 30;
            intHeight = 50;
        }
        else if (strSize.equalsIgnoreCase("XL")) {
            intWidth = 35;
            intHeight = 65;
        }
        else if (strSize.equalsIgnoreCase("XXL")) {
            intWidth = 40;
            intHeight = 70;
        }

        nMode = 0;

        //Create AppText -- Converting text to bitmap
        Bitmap bm1=getImageFromAssetsFile("demo.jpg");
        // The demo.jpg asset is passed in with the text, the size pair and the paper flag; a null
        // result prints nothing.
        Bitmap mBitmap= Other.createAppIconText(bm1, strString, intWidth, is58mm, intHeight);

        //Print Initial , Set Line Spacing default value
        PrinterCommand.POS_Set_PrtInit();
        PrinterCommand.POS_Set_LineSpace(0);

        if (null!=mBitmap) {
            byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
            SendDataByte(Command.ESC_Init);
            SendDataByte(data);
            // Each line starts with ESC_Init and ends with a POS_Set_PrtInit reset.
            SendDataByte(PrinterCommand.POS_Set_PrtInit());
        }


    }

    /**
     * Send Print Data via Byte commands
     * @param data - byte with command type
     */
    private void SendDataByte(byte[] data) {
        // state 3 = connected
        if(mService.getState() != 3) {
            // With no connection the write is dropped after marking the printer not ready and
            // showing a toast. Every helper above writes through here, so a ticket prints only in
            // part if the link drops partway through.
            PrinterIsReady = false;
            Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        mService.write(data);
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {

        // The no-argument Handler binds to the looper of the thread that builds this Activity, so
        // these messages are handled on the main thread alongside the print steps.
        @Override
        public void handleMessage(Message msg) {
            // Clearing first means that any message other than a change to state 3, including a
            // device name or toast message, leaves PrinterIsReady false.
            PrinterIsReady = false;
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            PrinterIsReady = true;
                            break;
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_CONNECTION_LOST:    //If bluetooth disconnected
                    // Only the static flag and a toast record the loss; no print step is stopped
                    // here.
                    BT_MESSAGE = "Lost";
                    Toast.makeText(getApplicationContext(),"Device connection was lost", Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_UNABLE_CONNECT:     //if bluetooth lost initial connect
                    Toast.makeText(getApplicationContext(),"Unable to connect device", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

}
