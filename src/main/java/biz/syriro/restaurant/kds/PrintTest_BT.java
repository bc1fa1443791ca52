/*
 * Runs an Android test-print screen for a Bluetooth receipt printer. On creation it loads printer
 * settings from shared preferences, opens a device picker if no printer is ready, and after a
 * fixed delay clicks its own Print button. That click either reopens the picker or, once
 * PrinterIsReady is set, prints a logo, bitmap-rendered text lines, plain text and a QR code
 * through BluetoothService, then clicks Close after the same delay. PrinterIsReady is shared by
 * the handler, onActivityResult and SendDataByte. mService and imageViewPicture exist only after
 * KeyListenerInit runs from onStart or the enable-Bluetooth result, so printing and closing depend
 * on it.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import print.biz.command.sdk.BluetoothService;
import print.biz.command.sdk.Command;
import print.biz.command.sdk.DeviceListActivity;
import print.biz.command.sdk.GetMacAddress;
import print.biz.command.sdk.PrintPicture;
import print.biz.command.sdk.PrinterCommand;

import zj.com.customize.sdk.Other;

/**
 * Stays open on outside touches; both the Close button and Back end in onBackPressed, which stops
 * the service and returns RESULT_OK to the caller.
 */
public class PrintTest_BT extends Activity {

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler acts on STATE_CHANGE, CONNECTION_LOST, UNABLE_CONNECT, DEVICE_NAME and TOAST; READ
	 * and WRITE match no case but still clear PrinterIsReady, because the handler clears it before
	 * the switch.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECTION_LOST = 6;
	public static final int MESSAGE_UNABLE_CONNECT = 7;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Bundle keys that mHandler reads from DEVICE_NAME and TOAST messages.
	 */
	public static final String TOAST = "toast";

	private static final boolean DEBUG = true;
	private static final String TAG = "PrintTest_BT";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CHOSE_BMP = 3;
	private static final int REQUEST_CAMER = 4;

	
	private static final int QR_WIDTH = 350;
	private static final int QR_HEIGHT = 350;
	private final boolean PrinterIsNetwork = true;
	private final int connFlag = 0;
	/**
	 * Set to rMacAddress just before the address picker is launched, both from onPrint and from a
	 * Print click while not ready.
	 */
	public String pMacAddress = "";
	public String DefaultMacAddress = "";
	public String DefaultFromTAG = "PrintTest_BT";
	public boolean PrinterIsBluetooth = true;
	public boolean BluetoothIsReady = false;
	/**
	 * Milliseconds (2500) before the automatic Print click in onPrint and before the automatic
	 * Close click at the end of doPrint.
	 */
	int PrintDelay = 2500;

	// thai
	private static final String THAI = "CP874";
	// big5
	private static final String BIG5 = "BIG5";
	// euc-kr
	private static final String KOREAN = "EUC-KR";
	// gb2312
	private static final String CHINESE = "GBK";
	private static byte ESC0 = 0x1b;
	private static byte ESC1 = 0x00;
	private static byte ESC2 = 0x77;
	private static byte ESC3 = 0x50;
	private static byte ESC4 = 0x50;

	/**
	 * Static and public, so it outlives this activity and can be read elsewhere; the handler sets
	 * it to "Lost" when the connection drops.
	 */
	public static String BT_MESSAGE = "";

	/**
	 * Static, so it is shared by all instances; each bitmap print helper recomputes it from
	 * rPaperSize before use.
	 */
	private static boolean is58mm =  true;
  
	/**
	 * Sends entry 14 of byteCommands, then entry 15 only when rAlarmBuzzer is exactly "Y";
	 * rAlarmBuzzer is loaded in doInitial, so this must run after it.
	 */
	public void CashOut(){
		SendDataByte(byteCommands[14]);
		if(rAlarmBuzzer.equals("Y")) SendDataByte(byteCommands[15]);	
	}
	
	/**
	 * Creates a new player from the raw beep resource on each call; ClickPrint plays it just
	 * before doPrint.
	 */
	protected void PlayAlarm() {
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep_alarm);
		mp.start();
	}
	
	
    // ESC/POS command set
	final byte[][] byteCommands = {
			{ 0x1b, 0x40, 0x0a },					            	// 0 : Init
			{ 0x0a},									    		// 1 : Line feed
			{ 0x1b, 0x4D, 0x00 },									// 2
			{ 0x1b, 0x4D, 0x01 },									// 3
			{ 0x1d, 0x21, 0x00 },									// 4 : Normal Size  
			{ 0x1d, 0x21, 0x11 },									// 5 : Double Height,Double Width
			{ 0x1d, 0x21, 0x22 },					            	// 6 : Triple Height,Triple Width
			{ 0x1d, 0x21, 0x33 },					            	// 7 : Quadruple Height,Quadruple Width
			{ 0x1b, 0x45, 0x00 },					            	// 8 : Bold Off 
			{ 0x1b, 0x45, 0x01 },					            	// 9 : Bold On 
			{ 0x1b, 0x7b, 0x00 },									// 10
			{ 0x1b, 0x7b, 0x01 },									// 11
			{ 0x1d, 0x42, 0x00 },									// 12 : Inverse Off
			{ 0x1d, 0x42, 0x01 },									// 13 : Inverse On
			{ 0x1b, 0x56, 0x00 },									// 14
			{ 0x1b, 0x56, 0x01 },									// 15
			{ 0x0A, 0x1d, 0x56, 0x42, 0x01, 0x0a},					// 16 : Cut Paper 
			{ 0x1b, 0x42, 0x03, 0x03 },								// 17 : Sound Alarm
			{ 0x1b, 0x70, 0x00, 0x50, 0x50 },						// 18
			{0x10, 0x14, 0x00, 0x05, 0x05},							// 19 : Open Cash Out
			{0x1c,0x2e},											// 20 : Close Chinese
			{0x1c,0x26},											// 21 : Open Chinese
			{ 0x1f, 0x11, 0x04 },									// 22
			{0x1b, 0x63, 0x35, 0x01 },								// 23 : Disable Panel
			{0x1b, 0x63, 0x35, 0x00 },								// 24 : Enable Panel
			{0x1b, 0x2D, 0x02, 0x1c, 0x2D, 0x02},					// 25
			{0x1b, 0x2D, 0x00, 0x1c, 0x2D, 0x00},					// 26
			{ 0x1f, 0x11, 0x03 }, //27
	};
    // Command set for the TC2200 model
	final byte[][] byteCommandsTC2200 = {
			{ 0x1b, 0x40, 0x0a },					            	// 0 : Init
			{ 0x0a},									    		// 1 : Line feed
			{ 0x1b, 0x4D, 0x00 },									// 2
			{ 0x1b, 0x4D, 0x01 },									// 3
			{ 0x1d, 0x21, 0x00 },									// 4 : Normal Size  
			{ 0x1d, 0x21, 0x11 },									// 5 : Double Height,Double Width
			{ 0x1b, 0x45, 0x00 },					            	// 6 : Bold Off 
			{ 0x1b, 0x45, 0x01 },					            	// 7 : Bold On 
			{ 0x1b, 0x7b, 0x00 },									// 8
			{ 0x1b, 0x7b, 0x01 },									// 9
			{ 0x1d, 0x42, 0x00 },                                 // 10 : Inverse Off
			{ 0x1d, 0x42, 0x01 },                                 // 11 : Inverse On
			{ 0x1b, 0x56, 0x00 },                                     // 12
			{ 0x1b, 0x56, 0x01 },                                     // 13
			{ 0x0A, 0x1d, 0x56, 0x42, 0x01, 0x0a},                    // 14 : Cut Paper 
			{ 0x1b, 0x42, 0x03, 0x03 },                               // 15 : Sound Alarm
			{ 0x1b, 0x70, 0x00, 0x30, 0x30 },                         // 16
			{0x10, 0x14, 0x00, 0x05, 0x05},                           // 17 : Open Cash Out
			{0x1c,0x2e},                                          // 18 : Close Chinese
			{0x1c,0x26},                                          // 19 : Open Chinese
			{ 0x1f, 0x11, 0x04 },                                     // 20
			{0x1b, 0x63, 0x35, 0x01 },                                // 21 : Disable Panel
			{0x1b, 0x63, 0x35, 0x00 },                                // 22 : Enable Panel
			{0x1b, 0x2D, 0x02, 0x1c, 0x2D, 0x02},                        // 23
			{0x1b, 0x2D, 0x00, 0x1c, 0x2D, 0x00},                        // 24
			{ 0x1f, 0x11, 0x03 }, //25
	};
	
	

	String strMacAddress = "" ;
	String strSerialNo = "" ;
	String strBrand = "" ;
	String strModel = "" ;
	String strUnderLine = "-------------------------------------------------------";
	/**
	 * Groups thousands and keeps two decimals, so 1234.5 formats as "1,234.50" and 0.5 as "0.50".
	 */
	DecimalFormat dfAmount = new DecimalFormat("###,##0.00");

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the services
	private BluetoothService mService = null;

	/**
	 * Set true by mHandler on state 3 and by onActivityResult after a connect request; cleared by
	 * every handler message and by SendDataByte when the service is not connected.
	 */
	private boolean PrinterIsReady = false;

	// The Handler that gets information back from the BluetoothService
  private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first for every message, so only a state change to 3 leaves the printer
			// marked ready; any later message marks it not ready again.
			PrinterIsReady = false;
      
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (DEBUG)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// Only arg1 value 3 matters; every other state leaves PrinterIsReady false.
				switch (msg.arg1) {
				case 3: // connected
					PrinterIsReady = true;
					break;
				}
				break;
			case MESSAGE_CONNECTION_LOST:
				// Recorded in the static field before the toast, so the lost state can be seen
				// after this activity is gone.
				BT_MESSAGE = "Lost";

				Toast.makeText(getApplicationContext(),
						"Device connection was lost", Toast.LENGTH_SHORT)
						.show();
				break;
			case MESSAGE_UNABLE_CONNECT:

				Toast.makeText(getApplicationContext(),
						"Unable to connect device", Toast.LENGTH_SHORT) .show();
					break;
				case MESSAGE_DEVICE_NAME:

				// The name arrives in the message bundle under DEVICE_NAME and is only used for
				// the toast text.
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
  private Button ibtPrint = null;
  private Button ibtClose = null;
  private ProgressDialog progressDialog;
  ImageView imageViewPicture;
  private Intent goMain;
  private String goError;

  private TextView txtMessage = null;

  private String strPrinterType = "";
  private String strPrintAddress = "";
  private String strPaperSize = "";

  
	/**
	 * Server settings from "RestaurantServerPref"; the server type defaults to "C" and the cache
	 * setting to "0" when unset.
	 */
	private SharedPreferences spfServerInfo;
	private String DefaultServerType,DefaultCache,DefaultDeviceID,DefaultUserName;
	public String DefaultServerName,DefaultDatabaseName,DefaultGroupName;

	private String DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;

	private SharedPreferences spfPrinterParameter;
	private String rPaperSize,rPrinterName;
	public String rMacAddress,rSerialNo,rBrand,rModel;
	/**
	 * rAlarmBuzzer is compared with "Y" in CashOut; it defaults to "" when the preference is
	 * missing.
	 */
	private String rDriverID,rBillNo,rCallFrom,rPackages,rAlarmBuzzer;
	public String rfmAddress, rfmAddress2,rfmAddress3,rfmAddressSize;
	
	public boolean rfmAddressPrint,rfmDateTextPrint,rfmTableNoTextPrint,rfmSerialNoTextPrint,
    rfmReceiptTextPrint,rfmReceiptNoTextPrint,rfmCashierTextPrint,rfmOwnerNamePrint,
    rfmPhoneTextPrint,rfmZipCodeTextPrint,rfmFooterTextPrint,rfmCustomerPrint,rfmNoteTextPrint,rfmLogoPrint;
	
	public String rfmDateTextSize,rfmTableNoTextSize,rfmSerialNoTextSize,rfmReceiptTextSize,rfmReceiptNoTextSize,
    rfmCashierTextSize,rfmOwnerNameSize,rfmPhoneTextSize,rfmZipCodeTextSize,rfmCustomerSize,rfmNoteTextSize,rfmFooterTextSize;
	
	public String rfmDateText, rfmTableNoText,
			rfmSerialNoText, rfmReceiptText,rfmReceiptText2, rfmReceiptNoText, rfmCashierText, rfmOwnerName,
			rfmPhoneText, rfmZipCodeText, rfmTotalAmountText, rfmDiscountText, rfmTaxText, rfmGrandTotalAmountText,
			rfmFooterText, rfmFooterText2, rfmFooterText3, rfmNoteText, rfmChargeText, rfmAmountText, rfmReceiptAmountText,
			rfmChangeAmountText, rfmPayWithCreditText,rfmPayWithOtherText;
	
	private String spfDocNo;
	private String spfPrinterID;

	private SharedPreferences spfBillInfo;
	private String spfCallFrom;
	private String spfTraderID;

	private String strLogoHeader;

	private float _fltAllowDiscountAmount, _fltChangeAmount, _fltDiscountPercent, _fltGrandTotalAmount,
			_fltProductAmount, _fltReceiveAmount, _fltTaxAmount, _fltTaxRate;
	private Float _fltDiscountAmount, _fltTotalAfterDiscount;
	private float fltTotalCashAmount, fltTotalProductAmount;
	private String _strCreditNo, _strCustomerAddress, _strCustomerCode, _strCustomerName, _strCustomerPhone,
			_strNoteText, _strOtherNo, _strPaymentType, _strPhone, _strTaxType, _strZipCode;

	private ArrayList<HashMap<String, String>>  MyArrReceiptFormat = null;
	private ArrayList<HashMap<String, String>>  MyArrList = null;
	private ArrayList<HashMap<String, String>>  arrList;


	/**
	 * One listener class serves both buttons and tells them apart by view identity; any other view
	 * only triggers the preference write.
	 */
	class ClickPrint implements View.OnClickListener {

		@Override
		public void onClick(View v) {


			// The stored values are read before the write below, so DefaultMacAddress holds the
			// address saved by an earlier run, not rMacAddress.
			SharedPreferences prfSettings =   	getSharedPreferences("Bluetooth", MODE_PRIVATE);
			DefaultMacAddress = prfSettings.getString("prfMacAddress","");
			DefaultFromTAG = prfSettings.getString("prfFromTAG","");

			SharedPreferences.Editor prfEditor = prfSettings.edit();
			prfEditor.putString("prfMacAddress",rMacAddress);
			prfEditor.putString("prfFromTAG","PrintTest_BT");
      // apply() saves in the background, unlike the commit() in doInitial; the value written is
      // the same rMacAddress.
      prfEditor.apply();

			if (v == ibtPrint) {
			  // While not ready, a Print click opens the address picker instead of printing; the
			  // connection is made in onActivityResult.
			  if ( !PrinterIsReady ) {
          pMacAddress = "";
          pMacAddress = rMacAddress;
				  doGetMacAddress();
				} else {
					// The alarm starts and printing follows at once; doPrint then schedules its
					// own Close click.
					PlayAlarm();
					doPrint();
				}
			} else if (v == ibtClose) {
 		    onBackPressed();
			}
		}
	}


  /**
   * Starts the automatic flow after onCreate: request an address if needed, then press Print after
   * PrintDelay.
   */
  private void onPrint() {


    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // With no adapter the Print button is clicked at once; since PrinterIsReady is false here,
    // that click opens the picker.
    if (mBluetoothAdapter == null) {
      PrinterIsReady = false;
      Toast.makeText(this, getText(R.string.printer_not_ready).toString(), Toast.LENGTH_LONG).show();
      ibtPrint.performClick();
    } else  {

      if (!PrinterIsReady) {
        pMacAddress = "";
        pMacAddress = rMacAddress;
        doGetMacAddress();
      }

  		// Scheduled whether or not the picker was opened; if the printer is still not ready when
  		// it fires, the click opens the picker again.
  		new Handler().postDelayed(new Runnable() {
	  		public void run() {
        	ibtPrint.performClick();
		  	}
			}, PrintDelay);

    }
  }

	private void doGetMacAddress() {
		// GetMacAddress is expected to return the address under
		// DeviceListActivity.EXTRA_DEVICE_ADDRESS with request code REQUEST_CONNECT_DEVICE.
		Intent serverIntent = new Intent(this, GetMacAddress.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get local Bluetooth adapter
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // If the adapter is null, then Bluetooth is not supported
    if (mBluetoothAdapter == null) {
      Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
          .show();
      // finish() only asks the activity to close; the layout, doInitial and onPrint below still
      // run in this call.
      finish();
    }

    // The layout must be set before doInitial, which looks up the buttons and message view in it.
    setContentView(R.layout.print_dialog);
		doInitial();
		onPrint();

  }
    
	private void doInitial() {

	  // Keeps the soft keyboard hidden while this screen is shown.
	  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	  this.setFinishOnTouchOutside(false);

		spfServerInfo = getSharedPreferences("RestaurantServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");

    DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName","");
    DefaultGroupName = spfServerInfo.getString("prfGroupName","");
    DefaultCache = spfServerInfo.getString("prfCache","0");
    DefaultDeviceID = spfServerInfo.getString("prfDeviceID","");

    SharedPreferences spfUserInfo = getSharedPreferences("RestaurantUserInfo",MODE_PRIVATE);
    DefaultUserName  = spfUserInfo.getString("prfUserName","");

    DefaultAppRoot = getText(R.string.root).toString();
    DefaultBaseVer = getText(R.string.base_version).toString();
    DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

	  spfPrinterParameter = getSharedPreferences("RestaurantPrinterParameter", MODE_PRIVATE);
	  rPaperSize = spfPrinterParameter.getString("prfPaperSize","");
	  rPrinterName = spfPrinterParameter.getString("prfPrinterName","");
	  // The printer address stored under "prfPrintAddress" becomes rMacAddress, the address used
	  // for the picker and printed on the test page.
	  rMacAddress = spfPrinterParameter.getString("prfPrintAddress","");
		rAlarmBuzzer = spfPrinterParameter.getString("prfAlarmBuzzer","");

	  Utils.setStrictMode();

	  ibtPrint = findViewById(R.id.ptdButPrint);
	  // Each button gets its own ClickPrint instance; the instances hold no state of their own.
	  ibtPrint.setOnClickListener(new ClickPrint());
  	ibtClose = findViewById(R.id.ptdButCancel);
  	ibtClose.setOnClickListener(new ClickPrint());
	  txtMessage = findViewById(R.id.ptdTxtMessage);
    txtMessage.setText(getText(R.string.print_test).toString());

  	// Derived from the group name, so group "G1" gives "G1_Logo.bmp".
  	strLogoHeader = DefaultGroupName+"_Logo.bmp";

    SharedPreferences prfSettings =   getSharedPreferences("Bluetooth", MODE_PRIVATE);
    DefaultMacAddress = prfSettings.getString("prfMacAddress","");
    DefaultFromTAG = prfSettings.getString("prfFromTAG","");

    SharedPreferences.Editor prfEditor = prfSettings.edit();
    prfEditor.putString("prfMacAddress",rMacAddress);
    prfEditor.putString("prfFromTAG","PrintTest_BT");
    // commit() writes synchronously, so the "Bluetooth" preferences already hold rMacAddress when
    // onPrint runs next.
    prfEditor.commit();
	}

  @Override
  public void onBackPressed() {
	  // mService must already exist, so this relies on KeyListenerInit having run.
	  mService.stop();

	  Intent data = new Intent();
	  // The caller receives this text parsed as a Uri in the result intent.
	  data.setData(Uri.parse("Print order with Bluetooth"));

	  setResult(RESULT_OK, data);
		finish();
	}

  @Override
  public void onStart() {
    super.onStart();
    // mService is created only when Bluetooth is already on, or later when the enable request
    // returns OK. The enable request is sent when PrinterIsBluetooth is set, as it is here.
    if (!mBluetoothAdapter.isEnabled()) {

    	if (PrinterIsBluetooth) {
	      Intent enableIntent = new Intent(
	          BluetoothAdapter.ACTION_REQUEST_ENABLE);
	      startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    	}

    } else {
      // The service is created only once; later onStart calls keep the existing instance.
      if (mService == null) {
        KeyListenerInit();
      }
    }
  }
  
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Prints in a fixed order: logo, title, printer details, a line feed, GBK text, QR code, paper
	 * feed and cut, then a printer reset.
	 */
	private void doPrint() {

  	Print_Logo();

    String txt_msg = getString(R.string.print_test) ;
    // The title uses size "XL" (35 by 65 in PrintGraphiText); the detail lines below use "M" (25
    // by 40).
    PrintGraphiText(txt_msg,"XL") ;

    txt_msg = getString(R.string.printer_name) +" : "+ rPrinterName ;
    PrintGraphiText(txt_msg,"M") ;

    txt_msg = getString(R.string.connection_type) +" : Bluetooth" ;
    PrintGraphiText(txt_msg,"M") ;

    txt_msg = getString(R.string.mac_address)+" : "+ rMacAddress ;
    PrintGraphiText(txt_msg,"M") ;

    txt_msg = getString(R.string.paper_size) +" : "+rPaperSize +" "+  getString(R.string.mm) ;
    PrintGraphiText(txt_msg,"M") ;

    SendDataByte(Command.LF);

    String msg ="Congratulations!\n\n";
    String data="You have successfully created communications between your device and our printer.\n  the company is a high-tech enterprise which specializes in R&D,manufacturing,marketing of thermal printers and barcode scanners.\n\n";
    // Both blocks are encoded with the GBK charset name; the first call's extra arguments differ
    // from the second's to style the heading.
    SendDataByte(PrinterCommand.POS_Print_Text(msg, CHINESE, 0, 1, 1,0));
    SendDataByte(PrinterCommand.POS_Print_Text(data, CHINESE, 0, 0,0, 0));

    doPrintQrCode("http://kitchen-display.example");

    SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
    SendDataByte(Command.LF);

    // Cut position is set before the final reset, so the test page ends with a cut.
    SendDataByte(PrinterCommand.POS_Set_Cut(1)); // Set Cut Position
	  SendDataByte(PrinterCommand.POS_Set_PrtInit());

		// After PrintDelay the Close click runs onBackPressed, which stops the service and
		// finishes the activity.
		new Handler().postDelayed(new Runnable() {
	  		public void run() {
        	ibtClose.performClick();
		  	}
			}, PrintDelay);
  }


	/**
	 * Builds a QR code bitmap from the text, shows it in imageViewPicture and sends it to the
	 * printer as a raster image.
	 */
	private void doPrintQrCode(String strQrCodeLink) {
	  Bitmap bitmap;
	  QRCodeWriter writer;
	  byte[] data;

   	try {

			writer = new QRCodeWriter();
      // Null or empty text prints nothing and leaves the image view unchanged.
      if (strQrCodeLink == null  || "".equals(strQrCodeLink)|| strQrCodeLink.length() < 1) return ;

	    BitMatrix martix = writer.encode(strQrCodeLink, BarcodeFormat.QR_CODE,QR_WIDTH,QR_HEIGHT);
	    System.out.println("w:" + martix.getWidth() + "h:" + martix.getHeight());

	    // The UTF-8 hint makes non-ASCII text encode correctly in the QR code that is printed.
	    Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

      BitMatrix bitMatrix = new QRCodeWriter().encode(strQrCodeLink, BarcodeFormat.QR_CODE,QR_WIDTH, QR_HEIGHT, hints);
	    // One int per pixel in row-major order: 350 × 350 = 122500 entries.
	    int[] pixels = new int[QR_WIDTH * QR_HEIGHT];

	    for (int y = 0; y < QR_HEIGHT; y++) {
	      for (int x = 0; x < QR_WIDTH; x++) {
	        // Dark modules become opaque black and the rest opaque white; a dark module at x=10,
	        // y=2 lands at index 2·350+10 = 710.
	        if (bitMatrix.get(x, y))
	          pixels[y * QR_WIDTH + x] = 0xff000000;
	        else
	          pixels[y * QR_WIDTH + x] = 0xffffffff;
	      }
	    }

	    bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
	                       Bitmap.Config.ARGB_8888);

	    bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

		// imageViewPicture is assigned only in KeyListenerInit, so this relies on that having run.
		imageViewPicture.setImageBitmap(bitmap);

		data = PrintPicture.POS_PrintBMP(bitmap, 184, 0);
		// Resets the printer before the image bytes so earlier text settings do not affect the
		// raster.
		SendDataByte(Command.ESC_Init);
	  SendDataByte(data);


        } catch (WriterException e) {
        	// Encoding failures are passed to Utils.doNetworkBroken; nothing is printed in that
        	// case.
        	Utils.doNetworkBroken(this);
		}
	}

    // Renders the text as a bitmap and prints it
    private void PrintGraphiText(String strText,String strSize)
    {
    	Bitmap mBitmap;
    	byte[] send;

    	// Only the exact value "58" selects the narrow paper; any other value, including an empty
    	// setting, selects the wide width.
    	if (rPaperSize.equals("58"))   {
      	  is58mm = true; }
		else {
		  is58mm = false; }

      	// Raster width is 384 for 58 mm paper and 576 otherwise; the mode stays 0.
      	int nPaperWidth = 576 ; int nMode = 0 ;

		if (is58mm)  {
	    	nPaperWidth = 384 ;  }

  			// Unrecognised size codes keep these defaults, which are the same as "M"; matching
  			// ignores case, so "xl" equals "XL".
  			int intWidth = 25; int intHeight = 40;
			if (strSize.equalsIgnoreCase("S")) {
				intWidth = 20;
				intHeight = 30;
			} else if (strSize.equalsIgnoreCase("M")) {
				intWidth = 25;
				intHeight = 40;
			} else if (strSize.equalsIgnoreCase("L")) {
				intWidth = 30;
				intHeight = 50;
		 	} else if (strSize.equalsIgnoreCase("XL"))  {
				intWidth = 35;
				intHeight = 65;
		 	} else if (strSize.equalsIgnoreCase("XXL")) {
				intWidth = 40;
				intHeight = 70;
		 	}

		// demo.jpg from assets is the base image that Other.createAppIconText draws the text onto.
		Bitmap bm = getImageFromAssetsFile("demo.jpg"); // have  one image file in folder: assets
		mBitmap = Other.createAppIconText(bm,strText,intWidth,is58mm,intHeight);

		PrinterCommand.POS_Set_PrtInit() ;
		PrinterCommand.POS_Set_LineSpace(0);

		// If no bitmap was produced, the line is skipped and nothing is sent.
		if(mBitmap!=null) {	
			send = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode) ; 
			SendDataByte(Command.ESC_Init);
			SendDataByte(send); 	
			SendDataByte(PrinterCommand.POS_Set_PrtInit()) ;
		} 
    }    
	
  /**
   * Prints document_logo.bmp from assets at full paper width; it uses the same width rule as
   * PrintGraphiText.
   */
  private void Print_Logo() {
    Bitmap mBitmap;

    Bitmap bitmap = getImageFromAssetsFile("document_logo.bmp");
    imageViewPicture.setImageBitmap(bitmap);

    // The bitmap is read back from the ImageView, so imageViewPicture must already be set by
    // KeyListenerInit.
    mBitmap = ((BitmapDrawable)imageViewPicture.getDrawable()).getBitmap();

    byte[] send;
    if (rPaperSize.equals("58"))   {
      is58mm = true;
    } else {
      is58mm = false;
    }

    int nPaperWidth = 576;
    int nMode = 0;
    if (is58mm)  {
      nPaperWidth = 384;
    }
    if(mBitmap != null)
    {
      send = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
      SendDataByte(Command.ESC_Init);
      // A line feed follows the reset so the logo starts on a fresh line.
      SendDataByte(Command.LF);
      SendDataByte(send);
      SendDataByte(PrinterCommand.POS_Set_PrtInit());
    }
  }
  
  // As For Strings 
  private void SendDataString(String data) { 	
  	  // State 3 is the connected state, as in mHandler; otherwise the user gets a toast and
  	  // nothing is sent.
  	  if (mService.getState() != 3) {
            Toast.makeText(this, R.string.bluetooth_not_connected, Toast.LENGTH_SHORT).show();
            return;
      }

        // Empty strings are skipped; others are sent as GBK bytes, and an encoding error goes to
        // Utils.doNetworkBroken.
        if (data.length() > 0) {
		    try {
		    	mService.write(data.getBytes("GBK"));
		    } catch (UnsupportedEncodingException e) {
              Utils.doNetworkBroken(this);
		    }
        }
    }

    // As For Command
    private void SendDataByte(byte[] data) 
    {  
  	    // When not connected, the bytes are dropped without notice and PrinterIsReady is cleared,
  	    // so the next Print click opens the picker again.
  	    if (mService.getState() != 3) {
            PrinterIsReady = false;
            return;
        }
		mService.write(data);
    } 

    //Load the picture from assets
    private Bitmap getImageFromAssetsFile(String fileName)
    {
		// Returns null when the asset cannot be opened or decoded; the stack trace is printed and
		// no exception reaches the caller.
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


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Log.d(TAG, "onActivityResult " + resultCode);
		// REQUEST_CHOSE_BMP and REQUEST_CAMER results match no case and are ignored.
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When the device picker returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Invalid addresses are ignored, so PrinterIsReady stays false and the next Print
				// click reopens the picker.
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(address);
					mService.connect(device);
          // Marked ready as soon as connect is requested; the next handler message clears it, and
          // only a state-3 report sets it again.
          PrinterIsReady = true;
				}
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a session
                KeyListenerInit();
			} else {
				Log.d(TAG, "BT not enabled");
				// If the user refuses to enable Bluetooth, the activity closes without creating
				// the service.
				finish();
			}
		}
	}

	/**
	 * Binds the image view, shows demo.bmp if it loads, and creates the BluetoothService that
	 * reports to mHandler; printing and onBackPressed need both fields.
	 */
	private void KeyListenerInit() {
		imageViewPicture = findViewById(R.id.ptdImageView);

		Bitmap bm = getImageFromAssetsFile("demo.bmp");
		if(bm != null)
		{
			imageViewPicture.setImageBitmap(bm);
		}

		// Connection events from the service arrive as messages in mHandler, which updates
		// PrinterIsReady.
		mService = new BluetoothService(this, mHandler);
	}


}
