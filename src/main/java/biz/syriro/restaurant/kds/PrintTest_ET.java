/*
 * Prints a test page on a network printer and then closes itself. onCreate reads server, order and
 * printer settings from shared preferences, fetches printer details from the server, opens a
 * connection to the printer on port 9100 and schedules an automatic press of the Print button.
 * mHandler receives the connection events and, once connected, starts revMsgThread, which polls
 * the printer and passes each status byte back to mHandler. Printing only happens while
 * PrinterIsReady is true. The page is the logo, text lines drawn as bitmaps, plain text, a QR code
 * and paper feeds, then a cut and an optional beep, after which the activity finishes through
 * onBackPressed.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.zj.wfsdk.WifiCommunication;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import print.biz.command.sdk.Command;
import print.biz.command.sdk.PrintPicture;
import print.biz.command.sdk.PrinterCommand;

import zj.com.customize.sdk.Other;

public class PrintTest_ET extends Activity {

	/**
	 * Static and overwritten before each use. Print_Logo sets it from the local preference
	 * rPaperSize, while PrintGraphiText sets it from the server's strPaperSize, so the logo and
	 * the text lines can be sized for different widths.
	 */
	private static boolean is58mm = true;
	private static final int QR_WIDTH = 350;
	private static final int QR_HEIGHT = 350;
		
    ArrayList<HashMap<String, String>> arrOrderFormat;
	private ArrayList<HashMap<String, String>> arrReceiptFormat;
	
	/**
	 * CashOut sends only entries 14 and 15 of this table, so reordering it changes what is printed
	 * at the end.
	 */
	final byte[][] byteCommands = {
			{ 0x1b, 0x40, 0x0a },// Command:The printer reset the default
			{ 0x0a }, // Command:Print and line feed
			{ 0x1b, 0x4d, 0x00 },// Command:Select the character font "A"
			{ 0x1b, 0x4d, 0x01 },// Command:Select the character font "B"
			{ 0x1d, 0x21, 0x00 },// Set the word does not enlarge
			{ 0x1d, 0x21, 0x11 },// Double word size
			{ 0x1b, 0x45, 0x00 },// Cancel bold
			{ 0x1b, 0x45, 0x01 },// Bold
			{ 0x1b, 0x7b, 0x00 },// Cancellation reverse
			{ 0x1b, 0x7b, 0x01 },// Reverse
			{ 0x1d, 0x42, 0x00 },// Cancellation inverse
			{ 0x1d, 0x42, 0x01 },// Inverse
			{ 0x1b, 0x56, 0x00 },// Cancellation of 90 degrees left
			{ 0x1b, 0x56, 0x01 },// Rotate 90 degrees
			{ 0x0a, 0x1d, 0x56, 0x42, 0x01, 0x0a },// Line feed, then feed and cut paper
			{ 0x1b, 0x42, 0x03, 0x03 },// Every 3 lines after printing paper 3 printing sound
			{ 0x1b, 0x70, 0x00, 0x50, 0x50 },// printing when driving two cash drawer pulse interval
			{ 0x10, 0x14, 0x00, 0x05, 0x05 },// Real-time status transmission
			{ 0x1c, 0x2e },// Chinese character prohibit
			{ 0x1c, 0x26 },// Into Chinese character mode
			{ 0x1f, 0x11, 0x04 },// select hardware version(Identifier)
			{ 0x1b, 0x63, 0x35, 0x01 },// starter control command
			{ 0x1b, 0x63, 0x35, 0x00 },// starter control command
			{ 0x1b, 0x2D, 0x02, 0x1C, 0x2D, 0x02 },// Character prints below a horizontal line
			{ 0x1b, 0x2D, 0x00, 0x1C, 0x2D, 0x00 },// Cancel underline
			{ 0x1F, 0x11, 0x03 } // Query the version number firmware
	};
	
	private String DefaultServerType;
	public String DefaultServerName;
	public String DefaultDatabaseName;
	private String DefaultUserName;
	public String DefaultGroupName;
	private String DefaultDeviceID;
    private String DefaultCache;
    
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String DefaultBaseUrl;
		
	private String spfTraderID;
	private String spfCallFrom;
	private String spfDocNo;
	private String spfPrinterID;
	
	private String rDriverID;
	private String rPrinterName;
	private String rAlarmBuzzer;
	private String rPaperSize;
	private String rBillNo;
	private String rPackages;
	private String rDescription;
	private String rCallFrom;
	
	private SharedPreferences spfServerInfo;
	private SharedPreferences spfOrderInfo;
    private SharedPreferences spfPrinterParameter;
  
    public String strPrinterType = "";
	public String strPrintAddress = "";
	public String strPaperSize = "";
	public String strMacAddress = "";
	public String pMacAddress = "";
	public String DefaultMacAddress = "";
	public String DefaultFromTAG = "PrintTest_ET";

	/**
	 * What revMsgThread uses for status bytes. It must differ from 0, 1 and 2, which mHandler
	 * reads as connection events.
	 */
	private static final int WFPRINTER_REVMSG = 0x06;
	revMsgThread revThred = null;
	
	private final boolean PrinterIsNetwork = true;

    private ProgressDialog progressDialog;
    private Intent goMain;  
    private String goError;
    
	private String _strLogoHeader;
	private String _strCustomerName;
	private String _strCustomerAddress;
	private String _strCustomerPhone;

    private String rIP;
    /**
     * Milliseconds between opening the connection and the automatic Print click.
     */
    int PrintDelay = 2000;
     
    DecimalFormat dfAmount = new DecimalFormat("###,##0.00");
	private WifiCommunication wfComm = null;
	private Button ibtPrint=null;
	private Button ibtClose=null;
	private TextView txtMessage = null;
	private int connFlag = 0;
	/**
	 * Set and cleared only inside mHandler, on the main thread. ClickPrint reads it to choose
	 * between printing and reconnecting.
	 */
	private boolean PrinterIsReady = false;
	ImageView imageViewPicture;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.print_dialog);
		imageViewPicture = findViewById(R.id.ptdImageView);
		
		doInitial();
		// Must follow doInitial, which loads rIP and binds ibtPrint. Both are used by onPrint and
		// by its delayed click.
		onPrint();
	}

	/**
	 * Connects to rIP, the address stored in the local printer preferences, not to strPrintAddress
	 * from the server. mHandler is the callback, so the connect result arrives as a message 0 or
	 * 2.
	 */
	private void onPrint(){
		wfComm = new WifiCommunication(mHandler);
		wfComm.initSocket(rIP, 9100);
		
		// This new Handler only schedules the delayed click. The WifiCommunication above gets
		// the field mHandler, which receives the connection and status messages.
		// After PrintDelay (2000 ms) the Print button is clicked automatically. If the socket has
		// connected by then, the test page prints; otherwise the click only opens a new
		// connection.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ibtPrint.performClick();    
				return;
			}
		}, PrintDelay); 	
	}
	
	/**
	 * The order of steps matters. Server preferences must be read before DefaultBaseUrl is built,
	 * and that URL must exist before doGetPrinterInfo posts to it. The buttons must be bound
	 * before onPrint schedules its click.
	 */
	private void doInitial() {
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setFinishOnTouchOutside(false);
		
        spfServerInfo = getSharedPreferences("RestaurantServerPref", MODE_PRIVATE); 
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
        
        DefaultUserName = getSharedPreferences("RestaurantUserInfo", MODE_PRIVATE).getString("prfUserName", "");
        	
    	DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        
        spfOrderInfo = getSharedPreferences("Restaurant_OrderInfo", MODE_PRIVATE); 
        spfCallFrom = spfOrderInfo.getString("prfCallFrom", "");
        spfTraderID = spfOrderInfo.getString("prfTraderID", "");
        spfDocNo = spfOrderInfo.getString("prfDocNo", "");
        spfPrinterID = spfOrderInfo.getString("prfPrinterID", "");
                    
		spfPrinterParameter = getSharedPreferences("RestaurantPrinterParameter", MODE_PRIVATE); 
		rPaperSize = spfPrinterParameter.getString("prfPaperSize", "");
		rPrinterName = spfPrinterParameter.getString("prfPrinterName", "");
		rIP = spfPrinterParameter.getString("prfPrintAddress", "");
		rAlarmBuzzer = spfPrinterParameter.getString("prfAlarmBuzzer", "");
		rDriverID = spfPrinterParameter.getString("prfDriverID", "");
		
		Utils.setStrictMode();
		        
        ibtPrint = findViewById(R.id.ptdButPrint);
        ibtPrint.setOnClickListener(new ClickPrint());
        
        ibtClose = findViewById(R.id.ptdButCancel);
        ibtClose.setOnClickListener(new ClickPrint()); 

        txtMessage = findViewById(R.id.ptdTxtMessage);
        txtMessage.setText(getText(R.string.print_test).toString());


		// Runs from onCreate on the main thread, and the response is used as soon as
		// Utils.getHttpPost returns.
		doGetPrinterInfo();
		_strLogoHeader = DefaultGroupName + "_Logo.bmp";
	}

	/**
	 * Posts the database name and the printer ID to the server and expects a JSON object with
	 * PrinterType, PrintAddress, MacAddress and PaperSize. If the reply is not JSON or lacks a
	 * key, Utils.doNetworkBroken is called, and any field read before the failure keeps its new
	 * value.
	 */
	protected void doGetPrinterInfo() {
		
		String url = DefaultBaseUrl + "/Scripts/GetPrinterInfo.php";
		System.out.println(url);
		JSONObject json = null;
        
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDevice", spfPrinterID));
		 
		String resultServer = Utils.getHttpPost(url,params);
		// Type and address are cleared before parsing, so a failed reply leaves them empty rather
		// than holding earlier values. MacAddress and PaperSize are not cleared.
		strPrinterType = "";
		strPrintAddress = "";
		
		try {
			json = new JSONObject(resultServer);
			strPrinterType = json.getString("PrinterType");
			strPrintAddress = json.getString("PrintAddress");
			strMacAddress = json.getString("MacAddress");
			strPaperSize = json.getString("PaperSize");
		} catch (JSONException e) {
			Utils.doNetworkBroken(PrintTest_ET.this);
		}
	}

	/**
	 * Also the exit path after a successful print, so the caller always receives RESULT_CANCELED.
	 * wfComm is set in onPrint during onCreate, so it is present by the time the user can press
	 * back.
	 */
	@Override
	public void onBackPressed() {
		wfComm.close();
		
    	Intent data = new Intent();
		// Return result to dialog
		data.setData(Uri.parse("Print order with Ethernet"));
		setResult(RESULT_CANCELED, data);
		finish();
		overridePendingTransition(0, 0);
	}
	
    /**
     * Shows a confirmation dialog that finishes the activity when the user confirms, or by itself
     * after 20 seconds if it is still showing.
     */
    private void doWaiting() {
 	    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
	    .setTitle("Leaving launcher")
	    .setMessage("Are you sure you want to leave the launcher?");
        // 設定確定按鈕
        dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
        		overridePendingTransition(0, 0);
            }
        });
        final AlertDialog alert = dialog.create();
        alert.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
           @Override
           public void run() {
              if (alert.isShowing()) {
            	 alert.dismiss();
            	 finish();
         		 overridePendingTransition(0, 0);
              }
           }
        };
        // Dismissing the dialog removes the pending timeout, so the runnable cannot finish the
        // activity a second time after a confirm.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
 	       @Override
 	       public void onDismiss(DialogInterface dialog) {
 	          handler.removeCallbacks(runnable);
 	       }
 	    });

 	     handler.postDelayed(runnable, 20 * 1000);      
    }
    
	/**
	 * Loads the fixed asset document_logo.bmp, shows it in the image view and reads the bitmap
	 * back from the view's drawable. A 58 mm setting uses a 384-dot width and any other value uses
	 * 576. The printer is reset before the image bytes are sent.
	 */
	private void Print_Logo() {
		Bitmap mBitmap = null;
		Bitmap bitmap = null;
		String filename = "document_logo.bmp";

		byte[] data = null;
		bitmap = getImageFromAssetsFile(filename);
		imageViewPicture.setImageBitmap(bitmap);
    		
		mBitmap = ((BitmapDrawable) imageViewPicture.getDrawable()).getBitmap();
		int nMode = 0;
		is58mm = rPaperSize.equals("58");
	    int nPaperWidth = 576;
        if (is58mm) 
        	nPaperWidth = 384;
	    if (mBitmap != null) {
		   data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
		   wfComm.sndByte(Command.ESC_Init);
		   wfComm.sndByte(data);
	    }		
	}
    
	/**
	 * Renders one line of text into a bitmap through Other.createAppIconText, using demo.jpg as
	 * the base image, and prints it. The size code chooses the width and height passed in. For
	 * example, "XL" gives 35 and 65. An unknown code keeps 25 and 40, the same as "M".
	 */
	private void PrintGraphiText(String strText, String strSize) {
		is58mm = strPaperSize.equals("58");
	    int nPaperWidth = 576;
        if (is58mm) 
        	nPaperWidth = 384;
        int intWidth = 25;          
        int intHeight = 40; 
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

	    int nMode = 0;	    
		Bitmap mBitmap = null;
		Bitmap bm1 = getImageFromAssetsFile("demo.jpg");
		mBitmap = Other.createAppIconText(bm1, strText, intWidth, is58mm, intHeight); 

		// Reset and zero line spacing go out before the image and another reset after it, so
		// successive text bitmaps print with no gap between them. Nothing is sent if no bitmap was
		// produced.
		byte[] buffer = PrinterCommand.POS_Set_PrtInit();
		byte[] sp = PrinterCommand.POS_Set_LineSpace(0);		
		byte[] data = null;
	    if (mBitmap != null) {
	       wfComm.sndByte(buffer);
	       wfComm.sndByte(sp);		       
	 	   data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
		   wfComm.sndByte(data);
		   wfComm.sndByte(buffer);
	    }				
	}
	
	/**
	 * Returns null if the asset cannot be opened. Callers only print when the bitmap is non-null.
	 */
	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
	protected void PlayAlarm() {
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep_alarm);
		mp.start();	
	}
	
	/**
	 * One listener serves both buttons and tells them apart by identity.
	 */
	class ClickPrint implements View.OnClickListener {
		public void onClick(View v) {
			if (v == ibtPrint) {
				if (PrinterIsReady) {
					PlayAlarm();	
					PrintTest();
					CashOut();
					
					onBackPressed();					
				} else {
					// When not ready, a press creates a new connection instead of printing. The
					// handler's connect message then sets PrinterIsReady, so a later press prints.
					wfComm = new WifiCommunication(mHandler);
					wfComm.initSocket(rIP, 9100);
				}
			}
			else if (v == ibtClose) {
				onBackPressed();
			}
	    }
	}

	private void SendDataByte(byte[] data) {
		wfComm.sndByte(data);
	}
	
	/**
	 * Prints, in order: the logo, a heading in XL, four M-size detail lines, a line feed, two
	 * GBK-encoded text blocks, a QR code, then a reset and three 30-unit feeds. The cut that
	 * follows comes from CashOut.
	 */
	private void PrintTest() {
		Print_Logo();
		
		//- PrintHead -
		String  txt_msg = getString(R.string.print_test);
		PrintGraphiText(txt_msg, "XL");

		txt_msg = getString(R.string.printer_name) + " : " + rPrinterName;
		PrintGraphiText(txt_msg, "M");
		
		txt_msg = getString(R.string.connection_type) + " : Ethernet";
		PrintGraphiText(txt_msg, "M");
		
		txt_msg = getString(R.string.ip_address) + " : " + rIP;
		PrintGraphiText(txt_msg, "M");
		
		txt_msg = getString(R.string.paper_size) + " : " + rPaperSize + " " + getString(R.string.mm);
		PrintGraphiText(txt_msg, "M");

		// Next line
		SendDataByte(Command.LF);  
		
		String msg = "Congratulations!\n\n";
		String data = "You have successfully created communications between your device and our printer.\n "
				    + " the company is a high-tech enterprise which specializes in R&D,manufacturing,marketing of thermal printers and barcode scanners.\n\n";
			
		byte[] buffer = PrinterCommand.POS_Print_Text(msg, "GBK", 0, 1, 1, 0);
		SendDataByte(buffer);
		buffer = PrinterCommand.POS_Print_Text(data, "GBK", 0, 0, 0, 0);
		SendDataByte(buffer);
		
		doPrintQrCode("http://vendor.example");
							
		buffer = Command.ESC_Init;
		SendDataByte(buffer);
		SendDataByte(Command.LF);
		SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
		SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30));
		SendDataByte(PrinterCommand.POS_Set_PrtAndFeedPaper(30)); 
		SendDataByte(PrinterCommand.POS_Set_PrtInit());
	}

	/**
	 * Returns without printing when the link is null or empty. The first matrix is only logged.
	 * The second, encoded with a UTF-8 hint, is the one that is printed.
	 */
	private void doPrintQrCode(String strQrCodeLink) {
		Bitmap bitmap = null;
		try {
			QRCodeWriter writer = new QRCodeWriter();

			if (strQrCodeLink == null || "".equals(strQrCodeLink) || strQrCodeLink.length() < 1) {
				return;
			}
			// Set QR-Code Picture Attributes
			BitMatrix martix = writer
					.encode(strQrCodeLink, BarcodeFormat.QR_CODE,
							QR_WIDTH, QR_HEIGHT);

			System.out.println("w:" + martix.getWidth() + "h:"
					+ martix.getHeight());

			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(strQrCodeLink,
					BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];

			// Each set module becomes an opaque black pixel and each unset one opaque white, in
			// row-major order. For example, x=2, y=1 lands at index 1*350+2 = 352.
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}
				}

			}

			bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);

			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			imageViewPicture.setImageBitmap(bitmap); 
			// The image is passed with a width of 184 instead of the paper width that the other
			// images use. A WriterException is only logged, and in that case no QR code is
			// printed.
			byte[] data = PrintPicture.POS_PrintBMP(bitmap, 184, 0 );
			wfComm.sndByte(data);
			
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends entry 14 (line feed, then feed and cut). Entry 15 (the beep) is sent only when
	 * rAlarmBuzzer is exactly "Y", with case counting.
	 */
	public void CashOut() {
		SendDataByte(byteCommands[14]);	  
		if (rAlarmBuzzer.equals("Y")) {
			SendDataByte(byteCommands[15]);			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Built with the no-argument Handler constructor during activity construction, so it runs on
	 * the main thread. That is why revMsgThread hands results over through messages rather than
	 * touching the UI itself.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message clears the ready flag first. A case 0 (connected) message sets it, and
			// so does a status byte, which comes only over the open connection.
			PrinterIsReady = false;
			switch (msg.what) {
			case 0: // printer connected
				PrinterIsReady = true; 
				Toast.makeText(getApplicationContext(),
						"Connect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
		        // Each connect message starts a new polling thread. Case 1 interrupts the one most
		        // recently started.
		        revThred = new revMsgThread();
		        revThred.start();
				break;
			case 1: // printer disconnected
				PrinterIsReady = false; 
				Toast.makeText(getApplicationContext(),
						"Disconnect the WIFI-printer successful", Toast.LENGTH_SHORT).show();
				revThred.interrupt();
				break;
			case 2: // connection error
				PrinterIsReady = false; 
				connFlag = 0;
				Toast.makeText(getApplicationContext(),
						"Connect the WIFI-printer error", Toast.LENGTH_SHORT).show();
				break;

			case WFPRINTER_REVMSG:
				PrinterIsReady = true;
				// revMsgThread stores an Integer in obj. The cast keeps its low 8 bits. Bit 6 is
				// the paper flag: a byte of 0x40 gives (0x40>>6)&1 = 1 and shows the no-paper
				// toast, while 0x12 gives 0.
				byte revData = (byte) Integer.parseInt(msg.obj.toString());
				if (((revData >> 6) & 1) == 1) { // Whether to have paper (1 without paper, 0 are ready)
					Toast.makeText(getApplicationContext(),
							"The printer has no paper", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
		
	/**
	 * Polls wfComm.revByte every 20 ms and forwards any value other than -1 to mHandler as a
	 * WFPRINTER_REVMSG message. The loop ends only through the InterruptedException that sleep
	 * throws after mHandler's disconnect case calls interrupt.
	 */
	class revMsgThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					Message msg = new Message();
					int revData = wfComm.revByte();
					if (revData != -1) {
						msg = mHandler.obtainMessage(WFPRINTER_REVMSG);
						msg.obj = revData;
						mHandler.sendMessage(msg);
					}
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.d("wifi调试", "退出线程");
			}
		}
	}
}
