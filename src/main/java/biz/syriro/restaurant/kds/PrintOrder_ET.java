/*
 * Prints one order ticket on each network printer the server lists for this device, print path and
 * department, sending printer commands and raster images over TCP port 9100. onCreate reads saved
 * preferences, fetches the printer list and, after PrintDelay, clicks the print button; each click
 * opens a socket to the next printer, and mHandler's connect event prints the ticket and schedules
 * the next click. Each ticket is built from server replies: order lines filtered by product type,
 * a layout record, then the order header, with each text line drawn as a bitmap. Shared fields
 * carry the current printer's paper size, IDs and buzzer setting from the click handler into the
 * print helpers, so printers are served one at a time in queue order.
 */
package biz.syriro.restaurant.kds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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

import com.zj.wfsdk.WifiCommunication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.biz.command.sdk.Command;
import print.biz.command.sdk.Converter;
import print.biz.command.sdk.PrintPicture;
import print.biz.command.sdk.PrinterCommand;

import zj.com.customize.sdk.Other;

@SuppressLint("DefaultLocale")
public class PrintOrder_ET extends Activity {
	/**
	 * The server, user and print-queue preference files are opened in doInitial and supply the
	 * connection settings and the order to print.
	 */
	private SharedPreferences spfServerInfo;
	private SharedPreferences spfUserInfo;	
	private SharedPreferences spfPrintOrderQueue;
	private SharedPreferences spfOrderInfo;
	private SharedPreferences spfBillInfo;
	public String DefaultDatabaseName;
	public String DefaultServerName;
	public String DefaultGroupName;
	private String DefaultServerType;
	private String DefaultCache;
	private String DefaultDateFormat;
	private String DefaultDeviceID;
	private String DefaultUserName;
	private String DefaultAvatar;
	private String DefaultRemember;
	private String DefaultOwnerName;
	private String DefaultUserType;
	private String DefaultUserLevel;
	private String DefaultUserGroup;
	private String DefaultPrintOrderPath;
	private String DefaultPrintReceiptPath;
	private String DefaultBaseUrl;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	private String quePrintPath;
	private String queDocStatus;
	private String queDocNo;
	private String queDepartmentID;
	private String queDepartmentName;
	private String queCallFrom;
	private String spfCallFrom;
	private String spfDocNo;
	private String spfTraderID;
	private String spfPrinterID;

	private String rCallFrom;
	private String rfmOrderText;
	private String rfmOrderTextSize;
	private String rfmDateText;
	private String rfmDateTextSize;
	private String rfmDepartmentText;
	private String rfmDepartmentTextTextSize;
	public String rfmTableNoText;
	public String rfmUserText;
	private String rfmDeviceIDText;
	
	private String rfmTotalText;
	public String rfmTableNoTextSize;
	private String rfmOrderTypeTextSize;
	private String rfmTotalTextSize;
	private String rfmSeparateItem;
	private String rfmMainTextSize;
    private String rfmItemTextSize;   
	
	public String rfmUserTextSize;
	private String rfmDeviceIDTextSize;
	public boolean rfmLogoPrint;
	public boolean rfmOwnerNamePrint;
	public String rfmOwnerNameSize;
	public boolean rfmUserTextPrint;
	private boolean rfmDeviceIDPrint;
	public boolean rfmCustomerPrint;
	public String rfmCustomerSize;
	public String rfmAmountText;
	private float _fltGrandTotalAmount;
	private Float _fltTotalAfterDiscount;
	private String _strOrderNo;
	/**
	 * Item count for the footer: zeroed by doPrintHeader and summed by doPrintDetail, truncated to
	 * int after each quantity is added.
	 */
	private int _intTotalItem;
	private String _strZipCode;
	private String _strPhone;
	private String _strPrinterName;
	private String _strPrintAddress;
	private String _strCreditNo;
	private String _strAlarmBuzzer;
	private Float _fltDiscountAmount;
	private float _fltDiscountPercent;
	private String strDocDate;
	
	private String _strDepartmentID;
	private String _strCustomerCode;
	private String _strCustomerName;
	private String _strCustomerAddress;
	private String _strCustomerPhone;

	private Intent goMain;
	private String goError;
	/**
	 * Number of printers in the queue reply; the print button stops opening connections once
	 * _intPrintPointer reaches it.
	 */
	private int _intAllPrinterRecord;
	private String _strDocNo;
	/**
	 * Count of all order lines in the detail reply, matched or not; doPrintDetail uses it to skip
	 * the separator after the last index.
	 */
	private int _intAllOrderRecord;
	
	private String _strPrinterType;
	/**
	 * Running sum of quantity times price over printed lines, reset by doPrintOrder for each
	 * printer.
	 */
	private float fltTotalProductAmount;
	private float fltTotalCashAmount;
	private float _fltProductAmount;
	private String _strPaymentType;
	private String _strNoteText;
	private String _strOtherNo;
	private float _fltChangeAmount;

	private ArrayList<HashMap<String, String>> arrList;
	private ArrayList<HashMap<String, String>> arrPrintOrderList;
	private ArrayList<HashMap<String, String>> arrOrderHeader;
	/**
	 * Order lines of the current document as maps keyed bd…, rebuilt for each printer.
	 */
	private ArrayList<HashMap<String, String>> arrOrderDetail;
	private ArrayList<HashMap<String, String>> arrRecordFillerList;
	private ArrayList<HashMap<String, String>> arrReceiptFormat;
	/**
	 * Layout rows from GetOrderFormat; only row 0 is copied into the rfm fields.
	 */
	ArrayList<HashMap<String, String>> arrOrderFormat;
	private ArrayList<HashMap<String, String>> MyArrList;
	private ImageView imgAvatar;
	ImageView imageViewPicture;
	private ProgressDialog progressDialog;
	
	private String strDMY;
	private String _strTaxType;
	private String _strMacAddress;
	private int connFlag;
	/**
	 * Index of the next printer in arrPrintOrderList, advanced by each print-button click.
	 */
	private int _intPrintPointer;
	private final boolean PrinterIsNetwork=true;
	public String strPrinterType="";
	public String strPrintAddress="";
	public String strPaperSize="";
	public String strMacAddress="";
	public String pMacAddress="",DefaultMacAddress="";
	public String DefaultFromTAG = "PrintOrder_ET";
	private float _fltTaxRate,_fltTaxAmount,_fltAllowDiscountAmount;
	private float _fltReceiveAmount;
	private String _strDeviceID;
	private String _strPrinterID;
	private String _strLogoHeader;

	/**
	 * Reader thread for the current connection; the old one is interrupted and replaced when a
	 * printer connects.
	 */
	revMsgThread revThred = null;
	/**
	 * Milliseconds used for every delay here: the first click, the next click after a handler
	 * message, the socket close after CashOut and the finish after onBackPressed.
	 */
	int PrintDelay=2000;
	/**
	 * Two decimals with grouping, e.g. 1234.5 formats as "1,234.50".
	 */
	DecimalFormat dfAmount = new DecimalFormat("###,##0.00");

	/**
	 * Connection to the printer being served now; every SendDataByte goes through it, and each
	 * click creates a new one.
	 */
	private WifiCommunication wfComm = null;
	private Button ibtPrint,ibtClose;

	private TextView txtMessage;
	/**
	 * Set only by a case 0 connect message and cleared by the next handler message; onBackPressed
	 * closes wfComm only while it is true.
	 */
	private boolean PrinterIsReady = false;
	
	/*****************************************/
	private static boolean is58mm = true;

	/**
	 * Paper code of the current printer, copied from PaperSize in the queue; "58" selects a
	 * 384-dot raster width and any other value 576.
	 */
	private String _strPaperSize = "58";
	
	/*****************************************/
	
	final byte[][] byteCommands = {
			{ 0x1b, 0x40, 0x0a }, //ESC_INIT
			{ 0x0a },//print_line
			{ 0x1b, 0x4d, 0x00 }, //ESC_FONT_A
			{ 0x1b, 0x4d, 0x01 }, //ESC_FONT_B
			{ 0x1d, 0x21, 0x00 }, //NOR_SIZE
			{ 0x1d, 0x21, 0x11 }, //DOUBLE_SIZE
			{ 0x1b, 0x45, 0x00 }, //BOLD_CANCEL
			{ 0x1b, 0x45, 0x01 }, //BOLD_SET
			{ 0x1b, 0x7b, 0x00 }, //CODE_CANCEL
			{ 0x1b, 0x7b, 0x01 }, //CODE_SET
			{ 0x1d, 0x42, 0x00 }, //VT_CANCEL
			{ 0x1d, 0x42, 0x01 }, //VT_SET
			{ 0x1b, 0x56, 0x00 }, //HZ_CANCEL
			{ 0x1b, 0x56, 0x01 }, //HZ_SET
			{ 0x0a, 0x1d, 0x56, 0x42, 0x01, 0x0a }, //CUT_PAGE
			{ 0x1b, 0x42, 0x03, 0x03 }, //SET_BUZZER
			{ 0x1b, 0x70, 0x00, 0x50, 0x50 }, //PIN_OPEN
			{ 0x10, 0x14, 0x00, 0x05, 0x05 }, //PIN_CTRL
			{ 0x1c, 0x2e }, //CANCEL_CHT
			{ 0x1c, 0x26 }, //SET_CHT
			{ 0x1f, 0x11, 0x04 },//enter status
			{ 0x1b, 0x63, 0x35, 0x01 }, //set the sensor of out of paper
			{ 0x1b, 0x63, 0x35, 0x00 }, //cancel the sensor of out of paper
			{0x1b,0x2d,0x02,0x1c,0x2d,0x02}, //ESC - 2, FS - 2
			{0x1b,0x2d,0x00,0x1c,0x2d,0x00}, //ESC - 0, FS - 0
			{ 0x1f, 0x11, 0x03},//enter status
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		// Order matters: doInitial builds DefaultBaseUrl and binds ibtPrint, doGetPrintQueue needs
		// both to fetch printers and attach the click handler, and onPrint's delayed click relies
		// on that handler already being attached.
		doInitial();
		doGetPrintQueue();
		onPrint();
	}
	
 	/**
 	 * The first printer is started by a simulated click PrintDelay (2000 ms) after creation; later
 	 * clicks are posted from mHandler.
 	 */
 	private void onPrint() { 	 	   
 	   new  Handler().postDelayed(new Runnable(){
 	        public void run() {
 	        	ibtPrint.performClick();
 	        }
 	   }, PrintDelay); 
 	}	
	
	//----------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Serves both the close button and the end of the printer queue: completion text shows at
		// once, and the activity finishes PrintDelay ms later.
		txtMessage.setText(getText(R.string.order) + " " + _strDocNo + "\n" + " - " + getText(R.string.process_complete));
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (PrinterIsReady) {
					wfComm.close();
				}
				
				Intent data = new Intent();
				// Asks for no transition animation when the activity closes.
				overridePendingTransition(0, 0);
		        // The caller gets RESULT_CANCELED with a fixed descriptive URI as data, whether or
		        // not any ticket printed.
		        data.setData(Uri.parse("Print order with Ethernet"));
		        setResult(RESULT_CANCELED, data);		        
				finish();
			}
		}, PrintDelay);		
	}

	/**********************************************************************************/
	private void doInitial() {
		// Keeps the soft keyboard hidden; with finish-on-outside-touch off, a touch beside the
		// dialog does not end printing midway.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		this.setFinishOnTouchOutside(false);
		
		// Missing keys fall back to the given defaults, such as "C" for server type and "NETWORK"
		// for both print paths.
		spfServerInfo = getSharedPreferences("RestaurantServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");		
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		DefaultDateFormat = spfServerInfo.getString("prfDateFormat", "DMY");

		spfUserInfo = getSharedPreferences("RestaurantUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		DefaultAvatar = spfUserInfo.getString("prfAvatar", "");
		DefaultRemember = spfUserInfo.getString("prfRemember", "0");

		DefaultOwnerName = spfUserInfo.getString("prfOwnerName", "");
		DefaultUserType = spfUserInfo.getString("prfUserType", "U");
		DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
		DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");
		DefaultPrintOrderPath = spfUserInfo.getString("prfPrintOrderPath", "NETWORK");
		DefaultPrintReceiptPath = spfUserInfo.getString("prfPrintReceiptPath", "NETWORK");

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		
		// The print-queue file describes the job: document number, its status (REPRINT adds a copy
		// label to the header), department, and the print path sent with the queue request.
		spfPrintOrderQueue = getSharedPreferences("RestaurantPrintOrderQueue", MODE_PRIVATE);
		quePrintPath = spfPrintOrderQueue.getString("prfPrintPath", "NETWORK");
		queDocStatus = spfPrintOrderQueue.getString("prfDocStatus", "");
		queDocNo = spfPrintOrderQueue.getString("prfDocNo", "");
		queDepartmentID = spfPrintOrderQueue.getString("prfDepartmentID", "");
		queDepartmentName = spfPrintOrderQueue.getString("prfDepartmentName", "");
		queCallFrom = spfPrintOrderQueue.getString("prfCallFrom", "");
		
		// _strDocNo is the number every order and header request sends.
		_strDocNo = queDocNo;
		Utils.setStrictMode();
		
		ibtPrint = findViewById(R.id.ptdButPrint);
		imageViewPicture = findViewById(R.id.ptdImageView);
		ibtClose = findViewById(R.id.ptdButCancel);
		ibtClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
		txtMessage = findViewById(R.id.ptdTxtMessage);
		// Shows department and order number until the queue reply replaces the text.
		txtMessage.setText(getText(R.string.department).toString() + " : " + queDepartmentName + "\n" +
						   getText(R.string.order_no).toString() + " : " + queDocNo);

		ibtClose = findViewById(R.id.ptdButCancel);
		ibtClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
	} 
	/**********************************************************************************/
    private void doGetOwnerInfo() {
		// Asks GetOwnerInfo for owner record "1" and stores its Name in DefaultOwnerName; with
		// several rows the last wins, and an empty reply keeps the value read from preferences. A
		// parse failure is reported through Utils.doNetworkBroken.
		String strURL = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sOwnerID", "1"));

		try { 
			JSONArray data = new JSONArray(Utils.getJSONUrl(strURL,params));
			
			final ArrayList<HashMap<String, String>> arrOwnerList = new ArrayList<>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();

				map.put("owName", c.getString("Name"));
				arrOwnerList.add(map);
				
				DefaultOwnerName = arrOwnerList.get(i).get("owName").toString();
			}
		} catch (JSONException e1){
			e1.printStackTrace();
			Utils.doNetworkBroken(PrintOrder_ET.this);
        }
    }

    private void doPrintOrder() {
		// Prints the ticket for the printer described by the _str fields: each order line whose
		// product type the server confirms for that printer is printed, and the header is fetched
		// and printed just before the first such line. Totals and the match counter are reset here
		// because they would otherwise carry over between printers.
		String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailProduct.php";
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDocNo", _strDocNo));
		
		fltTotalProductAmount = 0;
		intCountRecord=0;
		
		if (_strPaperSize.equals("58")){
			
		}
		try { 
			JSONArray data = new JSONArray(Utils.getJSONUrl(strURL,params));			
			arrOrderDetail = new ArrayList<>();
		    _intAllOrderRecord =data.length();
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				map.put("bdItemNo", c.getString("ItemNo"));
				map.put("bdProductTypeID", c.getString("ProductTypeID"));
				map.put("bdProductName", c.getString("ProductName"));
				map.put("bdQty", c.getString("OrderQty"));
				map.put("bdPrice", c.getString("OrderPrice")); 
				map.put("bdChoiceValue1", c.getString("ChoiceValue1"));	
				map.put("bdChoiceValue2", c.getString("ChoiceValue2"));	
				map.put("bdChoiceValue3", c.getString("ChoiceValue3"));
				map.put("bdOptionName1", c.getString("OptionName1"));
				map.put("bdOptionName2", c.getString("OptionName2"));
				map.put("bdOptionName3", c.getString("OptionName3"));
				map.put("bdOptionName4", c.getString("OptionName4"));
				map.put("bdOptionName5", c.getString("OptionName5"));
				map.put("bdOptionName6", c.getString("OptionName6"));
	            map.put("bdRemark", c.getString("Remark")); 				
				arrOrderDetail.add(map);
				
				// doGetFilter makes one request per line; the line prints only when the reply's
				// last ProductTypeID equals its own. Example: type "7" with reply
				// [{"ProductTypeID":"7"}] prints, while reply [] returns "" and skips it.
				String strProductTypeID = arrOrderDetail.get(i).get("bdProductTypeID");	
				if (strProductTypeID.equals(doGetFilter(strProductTypeID))){				
					intCountRecord=intCountRecord+1;
					// On the first matched line only: sound the alarm, load the layout that sets
					// every rfm field used below, then print the header, so the layout is in place
					// before header and detail lines.
					if (intCountRecord==1){						
						PlayAlarm();
						doGetOrderFormat();
						doPrintHeader();		
					}	
					
					doPrintDetail(i);
				}				
			}
		} catch (JSONException e1){
			  Utils.doNetworkBroken(PrintOrder_ET.this);
			  return;
        }		
		// With no matched line nothing is printed for this printer, not even the cut in CashOut.
		if (intCountRecord>0){
			doPrintFooter();
		}
    }  
    
    /**
     * Prints line i of arrOrderDetail: "qty x name choices" at MainTextSize, then each non-empty
     * option name and the remark indented three spaces at ItemTextSize. Quantity and price go
     * through Float.valueOf, so a non-numeric value throws NumberFormatException.
     */
    private void doPrintDetail(int i) {  
    	String strQty= arrOrderDetail.get(i).get("bdQty");
    	String strAmount= arrOrderDetail.get(i).get("bdPrice");    	  	
	    float fltQty = Float.valueOf(strQty);
	    float fltUnitPrice = Float.valueOf(strAmount);
	    // Example: qty "2" and price "45.50" add 91.0 to fltTotalProductAmount.
	    float fltTotalAmount = fltQty * fltUnitPrice;
	    
	    // The sum is truncated after adding: a total of 3 plus qty 0.5 gives (int)3.5 = 3.
	    _intTotalItem = (int)(_intTotalItem + fltQty);
	    
        fltTotalProductAmount = fltTotalProductAmount + fltTotalAmount;
        
        String strDisplayCashAmount = dfAmount.format(fltTotalAmount);
        
        String txt_msg = arrOrderDetail.get(i).get("bdProductName") + 
        		         doChoiceMix(arrOrderDetail.get(i).get("bdChoiceValue1"),
        		         arrOrderDetail.get(i).get("bdChoiceValue2"),
        		         arrOrderDetail.get(i).get("bdChoiceValue3"));

		// The quantity string is printed as received, so "2.0" appears as "2.0 x ..." rather than
		// "2 x ...".
		txt_msg = arrOrderDetail.get(i).get("bdQty") + " " + "x " + txt_msg;
	    PrintGraphiText(txt_msg,rfmMainTextSize); 
	    
	    //Option1	 
	    txt_msg = arrOrderDetail.get(i).get("bdOptionName1");
	    // Empty option names are skipped, so only options that are present take a line.
	    if (!txt_msg.isEmpty()){
	        txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 		
	    }
	     
	    //Option2	 
	    txt_msg = arrOrderDetail.get(i).get("bdOptionName2");
	    if (!txt_msg.isEmpty()){
	        txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 		
	    }
	    
	    //Option3	 
	    txt_msg = arrOrderDetail.get(i).get("bdOptionName3");
	    if (!txt_msg.isEmpty()){
	        txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 		
	    }
	    
	    //Option4	 
	    txt_msg = arrOrderDetail.get(i).get("bdOptionName4");
	    if (!txt_msg.isEmpty()){
	        txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 		
	    }
	    
	    //Option5	 
	    txt_msg = arrOrderDetail.get(i).get("bdOptionName5");
	    if (!txt_msg.isEmpty()){
	        txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 		
	    }
	    
	    //Option6	 
	    txt_msg = arrOrderDetail.get(i).get("bdOptionName6");
	    if (!txt_msg.isEmpty()){
	        txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 		
	    }

	    //Remark
		txt_msg = arrOrderDetail.get(i).get("bdRemark");
	    if(!txt_msg.isEmpty()){
			txt_msg = "   " + txt_msg; 
	        PrintGraphiText(txt_msg,rfmItemTextSize); 
	    }
	    
	    if (rfmSeparateItem.equals("1")){						
			if (i<_intAllOrderRecord-1){
			    txt_msg = "-----------------------------"; 
				PrintFixedFont(txt_msg,25);
			}
		}
    }
    
    /**
     * True only for exactly "1"; "true" or " 1" give false.
     */
    private boolean doGetDataCheck(String strData) {
		return strData.equals("1");
    }
    
    /**
     * Closes the ticket: dashed rule, TotalText joined directly to the item count with no
     * separator, a second rule ending in a newline, then CashOut for cut, buzzer and the delayed
     * close. Returns true in every case.
     */
    private boolean doPrintFooter() {	
    	
    	String txt_msg = "-----------------------------";
		PrintFixedFont(txt_msg,25);
		
	    //Total
	    txt_msg = rfmTotalText + _intTotalItem; 
	    PrintGraphiText(txt_msg,rfmTotalTextSize); 
	    
		//Footer
	    txt_msg = "-----------------------------\n"; 
		PrintFixedFont(txt_msg,25);
		
		CashOut();		
		
		return true;
    }
    
    /**
     * Matched lines for the current printer, reset in doPrintOrder; reaching 1 triggers alarm,
     * layout and header.
     */
    private int intCountRecord;
    
	/**
	 * Result of Utils.doChoiceMix with leading and trailing spaces trimmed.
	 */
	private String doChoiceMix(String s1,String s2,String s3){
		return Utils.doChoiceMix(s1, s2, s3).trim();
	}
 
	/**
	 * Draws left and right text into one bitmap with the default typeface and sends it the same
	 * way as the other text helpers; width is 384 dots for paper "58", else 576.
	 */
	private void PrintFixedCol(String strLeftText, String strRightText, int TEXT_SIZE) {
		
	 	is58mm=_strPaperSize.equals("58");
		int nPaperWidth = 576;
		if (is58mm){
			nPaperWidth = 384;
		}
		
		Converter convert = new Converter();
		Bitmap mBitmap = convert.textColAsBitmap(strLeftText, strRightText, TEXT_SIZE, 0, Color.BLACK,Typeface.DEFAULT);
		String filename = "FontText";
		

		SaveImage saveimg = new SaveImage();
		saveimg.storeImage(mBitmap,filename);
		
		//Call to - Bitmap to Printer
		if (mBitmap != null) {
			// Print mode; zero is by default
			int nMode = 0;
			byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
			SendDataByte(Command.ESC_Init);
			SendDataByte(data);
			SendDataByte(PrinterCommand.POS_Set_PrtInit()); //Set: Init Printer	
		}
	}

	/**
	 * Shared raster path of the text helpers: draw text to a bitmap, hand it to SaveImage under
	 * the name FontText, convert it with POS_PrintBMP to the paper width, and send it framed by
	 * ESC_Init before and a printer init after. This one uses the phaisarn.ttf asset font; its
	 * callers here pass size 25 for the dashed rules.
	 */
	private void PrintFixedFont(String strMessage, int TEXT_SIZE) {

		 	// is58mm is static and set again by every helper from _strPaperSize, because the paper
		 	// size changes from one printer to the next.
		 	is58mm=_strPaperSize.equals("58");
			int nPaperWidth = 576;
			if (is58mm){
				nPaperWidth = 384;
			}
	 	/*--------------------------------*/				
			String txt_msg = strMessage;
			Converter convert = new Converter();
			//Thai font
	 		Bitmap mBitmap = convert.textAsBitmap(txt_msg, TEXT_SIZE, 0, Color.BLACK,Typeface.createFromAsset(getAssets(), "font/phaisarn.ttf"));
	 		
			String filename = "FontText";
			

			SaveImage saveimg = new SaveImage();
			saveimg.storeImage(mBitmap,filename);
			
			//Call to - Bitmap to Printer
			if (mBitmap != null) {
				// Print mode; zero is by default
				int nMode = 0;
				byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
				SendDataByte(Command.ESC_Init);
				SendDataByte(data);
				SendDataByte(PrinterCommand.POS_Set_PrtInit()); //Set: Init Printer		
			}
        /*--------------------------------*/			
	}
    
	/**
	 * Fetches the order header and prints, in order: optional logo, copy label on reprint,
	 * optional owner name, order number, date, user, optional device ID, rule, department, table,
	 * order type, optional customer, rule. Zeroing _intTotalItem here makes the footer count only
	 * this printer's lines.
	 */
	private void doPrintHeader() {			
		String txt_msg;
        _intTotalItem = 0;
        is58mm=true;
		if (_strPaperSize.equals("58")){							
			
		}
		
		String strURL = DefaultBaseUrl + "/Scripts/GetOrderHeader.php";
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sOrderNo", _strDocNo));

		String strUserID = "";
		String strOrderTypeName = "";
		String strDeviceID = "";
		String strTableName = "";
		String strPersonQTY = "";
		String strCustomerCode = "";
		String strCustomerName = "";
		try { 
			// Each row overwrites the header values, so the last row wins; with no rows the locals
			// stay empty while _strOrderNo and strDMY keep earlier values.
			JSONArray data = new JSONArray(Utils.getJSONUrl(strURL,params));		
			arrOrderHeader = new ArrayList<>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				map.put("ohStatus", c.getString("OrderStatus"));
				map.put("ohDeviceID", c.getString("DeviceID"));
				map.put("ohOrderID", c.getString("OrderID"));
				map.put("ohOrderTypeName", c.getString("OrderTypeName"));
				map.put("ohTableName", c.getString("TableName"));
				map.put("ohPersonQTY", c.getString("PersonQTY"));
				map.put("ohCustomerCode", c.getString("CustomerCode"));
				map.put("ohCustomerName", c.getString("CustomerName"));
				map.put("ohDMY", c.getString("DMY"));
				map.put("ohDocDate", c.getString("DocDate"));
				map.put("ohDate", c.getString("OrderDate")); 
				map.put("ohTime", c.getString("OrderTime"));
	            map.put("ohUserName", c.getString("UserName")); 
				arrOrderHeader.add(map);
				
				_strOrderNo = arrOrderHeader.get(i).get("ohOrderID");
				strTableName = arrOrderHeader.get(i).get("ohTableName");
				strOrderTypeName = arrOrderHeader.get(i).get("ohOrderTypeName");
				strPersonQTY = arrOrderHeader.get(i).get("ohPersonQTY");
				strCustomerCode = arrOrderHeader.get(i).get("ohCustomerCode");
				strCustomerName = arrOrderHeader.get(i).get("ohCustomerName");
				strDMY = arrOrderHeader.get(i).get("ohDMY");
				strDocDate = arrOrderHeader.get(i).get("ohDocDate");
				String strDate = arrOrderHeader.get(i).get("ohDate");
				String strTime = arrOrderHeader.get(i).get("ohTime");
				strUserID = arrOrderHeader.get(i).get("ohUserName");
				strDeviceID = arrOrderHeader.get(i).get("ohDeviceID"); 
			}
		} catch (JSONException e1){
			  // On an unreadable reply the header is skipped, but doPrintOrder still prints the
			  // detail lines and footer.
			  Utils.doNetworkBroken(PrintOrder_ET.this);
			  return;
        }		

		//Logo
		if (rfmLogoPrint){
		    doPrintLogo();	
		}
		
        //Doc Title		    
	    if (queDocStatus.equals("REPRINT")){
	    	
	        txt_msg = "(" + getText(R.string.print_copy).toString() + ")";
	        doPrintCenter(txt_msg,20);
	    }
		
		//Owner		    
	    if (rfmOwnerNamePrint){
	    	// DefaultOwnerName comes from preferences, or from doGetOwnerInfo if that has run.
	    	txt_msg = DefaultOwnerName;
	        PrintGraphiText(txt_msg,rfmOwnerNameSize);	
	    }
		
	    //Order No			    
	    txt_msg =  rfmOrderText + " " + _strOrderNo;
	    PrintGraphiText(txt_msg,rfmOrderTextSize);
	    			    			    			   			    			    		   
	    //Date		    
	    txt_msg = rfmDateText + strDMY;
	    PrintGraphiText(txt_msg,rfmDateTextSize);
		    
		//User
	    txt_msg = rfmUserText + strUserID;	
	    PrintGraphiText(txt_msg,rfmUserTextSize);
		
		//DeviceID
	    if (rfmDeviceIDPrint){
	        txt_msg = rfmDeviceIDText + strDeviceID;				
	        PrintGraphiText(txt_msg,rfmDeviceIDTextSize); 
	    }   
		 
	    //Separator	 
	    txt_msg = "-----------------------------"; 
		PrintFixedFont(txt_msg,25);
	    
		//Department,TableNo	 
	    txt_msg = rfmDepartmentText + " " + queDepartmentName;				
	    PrintGraphiText(txt_msg,rfmDepartmentTextTextSize);
		
	    // PersonQTY "0" prints the table only; otherwise table and persons, e.g. TableNoText
	    // "Table " with "A1" and "4" gives "Table A1/4".
	    if (strPersonQTY.equals("0")){
	        txt_msg = rfmTableNoText + strTableName;
	        PrintGraphiText(txt_msg,rfmTableNoTextSize);
	    }
	    else{
		    txt_msg = rfmTableNoText + strTableName + "/" + strPersonQTY;
		    PrintGraphiText(txt_msg,rfmTableNoTextSize);
	    }		
		
		//Order Type Name		
		txt_msg = strOrderTypeName;					
		PrintGraphiText(txt_msg,rfmOrderTypeTextSize);
			  		    
	    //Customer		    
	    if (rfmCustomerPrint){
	        txt_msg = strCustomerCode + " : " + strCustomerName;					
	        PrintGraphiText(txt_msg,rfmCustomerSize);
	    }
		
	    //Separator	 
	    txt_msg = "-----------------------------"; 
		PrintFixedFont(txt_msg,25);
	}

    /**
     * Turns a yyyy-MM-dd string into dd-MM-yyyy in the default locale; a parse failure is reported
     * through doNetworkBroken and leaves date1 null.
     */
    private String doDateFormat(String strDate){	
    	Date date1 = null;
		try { date1 = new SimpleDateFormat("yyyy-MM-dd").parse(strDate); }
		catch (ParseException e) {Utils.doNetworkBroken(PrintOrder_ET.this); }
	     
		String pattern = "dd-MM-yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    return sdf.format( date1 );
	}
    
    /**
     * Same input format, written as weekday, day, month name and year, with names from the default
     * locale.
     */
    private String doFullDate(String strDate){	
    	Date date1 = null;
		try { date1 = new SimpleDateFormat("yyyy-MM-dd").parse(strDate); }
		catch (ParseException e) {Utils.doNetworkBroken(PrintOrder_ET.this); }
	     
		String pattern = "EEEE dd MMMM yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
	    return sdf.format( date1 );
	}
    
   /**
    * Draws text centred across the paper width with the TAHOMA.TTF asset font; the header uses it
    * at size 20 for the reprint label. Paper code and width are also written to standard output.
    */
   private void doPrintCenter(String strString, int TEXT_SIZE) {		

	 	is58mm=_strPaperSize.equals("58");
		int nPaperWidth = 576;
		if (is58mm){
			nPaperWidth = 384;
		}
		System.out.println("*************** strPaperSize= " + _strPaperSize);
		System.out.println("*************** nPaperWidth= " + nPaperWidth);
		Converter convert = new Converter();
		Bitmap mBitmap = convert.textCenterAsBitmap(strString, nPaperWidth, TEXT_SIZE, 0, Color.BLACK,Typeface.createFromAsset(getAssets(), "font/TAHOMA.TTF"));
		String filename = "FontText";

		SaveImage saveimg = new SaveImage();
		saveimg.storeImage(mBitmap,filename);
		
		//Call to - Bitmap to Printer
		if (mBitmap != null) {
			// Print mode; zero is by default
			int nMode = 0;
			byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
			SendDataByte(Command.ESC_Init);
			SendDataByte(data);
			SendDataByte(PrinterCommand.POS_Set_PrtInit()); //Set: Init Printer		
		}
	}
  /********************************/
	   private void getCustomerInfo(String strCustomerCode) {   
			// Posts the customer code to GetCustomerInfo and expects a single JSON object. The
			// three fields are blanked first, so a parse failure keeps those read before it and
			// leaves the rest empty.
			String strURL,resultServer;
			
			strURL = DefaultBaseUrl + "/Scripts/GetCustomerInfo.php";
			
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			params.add(new BasicNameValuePair("sCustomerCode", strCustomerCode));

			resultServer = Utils.getHttpPost(strURL,params);

			_strCustomerName  = "";
			_strCustomerAddress = "";
			_strCustomerPhone = "";

			try {
				JSONObject c = new JSONObject(resultServer);
				_strCustomerName = c.getString("CustomerName");
				_strCustomerAddress = c.getString("CustomerAddress");
				_strCustomerPhone = c.getString("CustomerPhone");

			} catch (JSONException e) {
				Utils.doNetworkBroken(PrintOrder_ET.this);
			}
		}
	/**********************************************************************************/
	   
	  private void doPrintLogo(){
			// The logo comes from Pictures/<database name>L/logo_header.bmp under external storage
			// when that file exists, else from the document_logo.bmp asset. It passes through
			// imageViewPicture, whose drawable supplies the bitmap that is sent; a file that
			// exists but does not decode leaves the view's previous image in place.
			String strPath;		
			
			_strLogoHeader = "logo_header.bmp";
			strPath =Environment.getExternalStorageDirectory() + "/Pictures/" + DefaultDatabaseName + "L/" + _strLogoHeader;
			
			File imgFile = new  File(strPath);
			if (imgFile.exists()) {
			    Bitmap bitmap = BitmapFactory.decodeFile(strPath);
			    if (bitmap !=null ){
			    	imageViewPicture.setImageBitmap(bitmap);	
			   }			
			}
			else{
				Bitmap bitmap = getImageFromAssetsFile("document_logo.bmp");			
				imageViewPicture.setImageBitmap(bitmap);
			}
			
 			Bitmap mBitmap = ((BitmapDrawable) imageViewPicture.getDrawable()).getBitmap();
 			
    	 	is58mm=_strPaperSize.equals("58");
			int nPaperWidth = 576;
			if (is58mm){
				nPaperWidth = 384;
			}
 			
			//Call to - Bitmap to Printer
			if (mBitmap != null) {
				// Print mode; zero is by default
				int nMode = 0;
				byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
				SendDataByte(Command.ESC_Init);
				SendDataByte(data);
			}					
	  }
	  
	  /**
	   * Maps the layout size code to width and height, case-insensitive: S 20/30, M 25/40, L
	   * 30/50, XL 35/65, XXL 40/70; any other code uses the M values. Other.createAppIconText
	   * builds the bitmap from the demo.bmp asset, the text, these sizes and is58mm, and it is
	   * sent after init and zero line spacing, followed by init again.
	   */
	  private void PrintGraphiText(String strText,String strSize) {

	 	is58mm=_strPaperSize.equals("58");
		int nPaperWidth = 576;
		if (is58mm){
			nPaperWidth = 384;
		}	 	
		
		int intWidth = 25,intHeight = 40;
		 	  	
		if (strSize.equalsIgnoreCase("S")){
		    intWidth=20;
		    intHeight=30;
		}
		else if (strSize.equalsIgnoreCase("M")){
		    intWidth=25;
		    intHeight=40;
		}
		else if (strSize.equalsIgnoreCase("L")){
		    intWidth=30;
		    intHeight=50;
		}
		else if (strSize.equalsIgnoreCase("XL")){
		    intWidth=35;
		    intHeight=65;
		}
		else if (strSize.equalsIgnoreCase("XXL")){
		    intWidth=40;
		    intHeight=70;
		}
		int nMode = 0;			
		Bitmap bm1 = getImageFromAssetsFile("demo.bmp");
 		Bitmap mBitmap = Other.createAppIconText(bm1, strText, intWidth, is58mm, intHeight);
		byte[] buffer = PrinterCommand.POS_Set_PrtInit();
		byte[] sp = PrinterCommand.POS_Set_LineSpace(0x00);//SetLineSpace 0

		if (mBitmap != null) {				
			SendDataByte(buffer);
			SendDataByte(sp);
			byte[] data = PrintPicture.POS_PrintBMP(mBitmap, nPaperWidth, nMode);
			SendDataByte(data);					
			SendDataByte(buffer);
		}
 	
	  }
	
	  /**
	   * Returns null when the asset can't be opened or decoded; an open failure also triggers
	   * doNetworkBroken.
	   */
	  private Bitmap getImageFromAssetsFile(String fileName) { 
		  Bitmap image = null; 
		  AssetManager am = getResources().getAssets(); 
		  try { 
		      InputStream is = am.open(fileName); 
		      image = BitmapFactory.decodeStream(is); 
		      is.close(); 
		  } catch (IOException e) { 
			  Utils.doNetworkBroken(PrintOrder_ET.this);
		  } 
		  return image;
	  }
	
	/**
	 * Creates a new MediaPlayer for beep_alarm on each call; doPrintOrder calls it once per
	 * printer that has matched lines.
	 */
	protected void PlayAlarm() {	
		//Alarm sound
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep_alarm);
		mp.start();
	}
	
	/**
	 * Writes to whichever connection wfComm holds, so it belongs only after a click has created
	 * one.
	 */
	private void SendDataByte(byte[] data) {		
		wfComm.sndByte(data);
	}  

	/*****************************************/
    private void doGetOrderFormat() throws JSONException {
		// Requests layout ORDER58 for paper "58" and ORDER80 otherwise, for the group in
		// DefaultGroupName. Only row 0 is read, so the reply needs at least one row.
		String strKey;		
		String strURL = DefaultBaseUrl + "/Scripts/GetOrderFormat.php";
		
		strKey = "ORDER80";
		if (_strPaperSize.equals("58")){
			strKey = "ORDER58";
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDocType", strKey));
		params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
					
		try { 
			JSONArray data = new JSONArray(Utils.getJSONUrl(strURL,params));			
			arrOrderFormat = new ArrayList<>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();
				map.put("mLogoPrint", c.getString("LogoPrint"));
				map.put("mOwnerNamePrint", c.getString("OwnerNamePrint"));
				map.put("mOwnerNameSize", c.getString("OwnerNameSize"));
				map.put("mOrderText", c.getString("OrderText"));
				map.put("mOrderTextSize", c.getString("OrderTextSize"));                
				map.put("mDateText", c.getString("DateText"));
				map.put("mDateTextSize", c.getString("DateTextSize"));
	            map.put("mDepartmentText", c.getString("DepartmentText")); 
				map.put("mDepartmentTextSize", c.getString("DepartmentTextSize"));
				map.put("mUserText", c.getString("UserText")); 
				map.put("mUserTextSize", c.getString("UserTextSize"));
	            map.put("mDeviceIDPrint", c.getString("DeviceIDPrint")); 
				map.put("mDeviceIDText", c.getString("DeviceIDText"));
				map.put("mDeviceIDTextSize", c.getString("DeviceIDTextSize"));  
				map.put("mCustomerTextPrint", c.getString("CustomerTextPrint")); 
				map.put("mCustomerTextSize", c.getString("CustomerTextSize")); 
				map.put("mTableNoText", c.getString("TableNoText"));
				map.put("mTableNoTextSize", c.getString("TableNoTextSize"));
				map.put("mOrderTypeTextSize", c.getString("OrderTypeTextSize"));				 
				map.put("mTotalText", c.getString("TotalText"));
				map.put("mTotalTextSize", c.getString("TotalTextSize"));
				map.put("mPrint2Lang", c.getString("Print2Lang"));
				map.put("mSeparateItem", c.getString("SeparateItem"));					 
				map.put("mItemTextSize", c.getString("ItemTextSize")); 				
				map.put("mMainTextSize", c.getString("MainTextSize"));
				arrOrderFormat.add(map);				
			}
			
			String strBoolean;
			//Logo
			strBoolean = arrOrderFormat.get(0).get("mLogoPrint");
			if (strBoolean.equals("1")){
				strBoolean = "true";			
			}			
			else{
				strBoolean = "false";				
			}
           	rfmLogoPrint = Boolean.valueOf(strBoolean);
				
			//Owner
			strBoolean = arrOrderFormat.get(0).get("mOwnerNamePrint");
			if (strBoolean.equals("1")){
				strBoolean = "true";			
			}			
			else{
				strBoolean = "false";				
			}
           	rfmOwnerNamePrint = Boolean.valueOf(strBoolean);
			rfmOwnerNameSize = arrOrderFormat.get(0).get("mOwnerNameSize");	
			
			rfmOrderText = arrOrderFormat.get(0).get("mOrderText");				
			rfmOrderTextSize = arrOrderFormat.get(0).get("mOrderTextSize");
			
			/**************************/
			rfmDateText = arrOrderFormat.get(0).get("mDateText");
			rfmDateTextSize = arrOrderFormat.get(0).get("mDateTextSize");
			
			rfmDepartmentText = arrOrderFormat.get(0).get("mDepartmentText");
			rfmDepartmentTextTextSize = arrOrderFormat.get(0).get("mDepartmentTextSize");							
			
			rfmUserText = arrOrderFormat.get(0).get("mUserText");
			rfmUserTextSize = arrOrderFormat.get(0).get("mUserTextSize");
						
			strBoolean = arrOrderFormat.get(0).get("mDeviceIDPrint");
			if (strBoolean.equals("1")){
				strBoolean = "true";				
			}
			else{
				strBoolean = "false";				
			}
           	rfmDeviceIDPrint = Boolean.valueOf(strBoolean);
			rfmDeviceIDText = arrOrderFormat.get(0).get("mDeviceIDText");
			rfmDeviceIDTextSize = arrOrderFormat.get(0).get("mDeviceIDTextSize");
			
			//Customer
			strBoolean = arrOrderFormat.get(0).get("mCustomerTextPrint");
			if (strBoolean.equals("1")){
				strBoolean = "true";			
			}			
			else{
				strBoolean = "false";				
			}
           	rfmCustomerPrint = Boolean.valueOf(strBoolean);
			rfmCustomerSize = arrOrderFormat.get(0).get("mCustomerTextSize");	
			
			/**************************/
			rfmTableNoText = arrOrderFormat.get(0).get("mTableNoText");
			rfmTableNoTextSize = arrOrderFormat.get(0).get("mTableNoTextSize");		
			rfmOrderTypeTextSize = arrOrderFormat.get(0).get("mOrderTypeTextSize");										
			
			/*************************/
			rfmTotalText = arrOrderFormat.get(0).get("mTotalText");
			rfmTotalTextSize = arrOrderFormat.get(0).get("mTotalTextSize");
			// SeparateItem keeps its string form; doPrintDetail compares it with "1".
			rfmSeparateItem = arrOrderFormat.get(0).get("mSeparateItem");						
			rfmMainTextSize = arrOrderFormat.get(0).get("mMainTextSize");		
			// The size codes stored here are turned into pixel sizes by PrintGraphiText.
			rfmItemTextSize = arrOrderFormat.get(0).get("mItemTextSize");
		} catch (JSONException e1){
            // A reply that can't be read stops this printer's ticket: doPrintOrder's handler
            // shows the network message, rather than print with the rfm fields unset.
            throw e1;
		}		
    }

    /**
     * Sends the current device, printer and department IDs with one product type; returns the last
     * ProductTypeID in the reply, or an empty string for an empty reply or a parse failure.
     */
    public String doGetFilter(String strProductTypeID) {
		String strReturn = "";
		String strURL = DefaultBaseUrl + "/Scripts/GetOrderWithProductType.php";
	    
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDeviceID", _strDeviceID));
		params.add(new BasicNameValuePair("sPrinterID", _strPrinterID));
		params.add(new BasicNameValuePair("sDepartmentID", _strDepartmentID));
		params.add(new BasicNameValuePair("sProductTypeID", strProductTypeID));
		
		try { 
			JSONArray data = new JSONArray(Utils.getJSONUrl(strURL,params));
			arrRecordFillerList = new ArrayList<>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				HashMap<String, String> map = new HashMap<>();

				map.put("ftProductTypeID", c.getString("ProductTypeID"));
				arrRecordFillerList.add(map);
				
				strReturn = arrRecordFillerList.get(i).get("ftProductTypeID");
			}
		} catch (JSONException e1){
            Utils.doNetworkBroken(PrintOrder_ET.this);
		}		
	    
    	return strReturn;
    }
    
    /*--------------------------------------*/
    public void CashOut() {		
		// byteCommands entry 14 follows every ticket; entry 15 is added only when the printer's
		// AlarmBuzzer value is exactly "Y", and a printer init comes last.
		SendDataByte(byteCommands[14]);
		if (_strAlarmBuzzer.equals("Y")){
		    SendDataByte(byteCommands[15]);
		}
		
		SendDataByte(PrinterCommand.POS_Set_PrtInit());
		// The close is delayed by PrintDelay so bytes already queued to the socket can still be
		// sent. It closes this printer's connection, whatever PrinterIsReady says by then: wfComm
		// and the flag may already belong to the next printer's connection.
		final WifiCommunication printed = wfComm;
		new  Handler().postDelayed(new Runnable(){
            public void run() {
	   	        printed.close();
	   	        PrinterIsReady = false;
	         }
        }, PrintDelay);
	}	
    
    /*-----------------------------------------------------------------------*/
    private void doGetPrintQueue() {   
		// Asks for the printers serving this device, print path and department, stores each row in
		// arrPrintOrderList, and attaches the click handler that serves them in order.
		String strURL = DefaultBaseUrl + "/Scripts/GetOrderQueueWithDepartment.php";		
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		params.add(new BasicNameValuePair("sPrintPath", quePrintPath));
		params.add(new BasicNameValuePair("sDepartmentID", queDepartmentID));
		
		try { 
			JSONArray data = new JSONArray(Utils.getJSONUrl(strURL,params));
			arrPrintOrderList = new ArrayList<>();
			_intAllPrinterRecord =data.length();
			JSONObject c;
			for (int i = 0; i < _intAllPrinterRecord; i++) {						
					System.out.println("i,pointer=" + i + "," + _intAllPrinterRecord);	
				    c = data.getJSONObject(i);					    
				    HashMap<String, String> map = new HashMap<>();
					map.put("jsStatus", c.getString("Status"));
					map.put("jsRecordID", c.getString("RecordID"));
					map.put("jsDepartmentID", c.getString("DepartmentID"));
					map.put("jsPrinterType", c.getString("PrinterType"));
					map.put("jsDeviceID", c.getString("DeviceID"));
		            map.put("jsDeviceType", c.getString("Type"));
					map.put("jsPaperSize", c.getString("PaperSize"));					
					map.put("jsPrintName", c.getString("PrintName"));
					map.put("jsShareName", c.getString("ShareName"));	
					map.put("jsPrintAddress", c.getString("PrintAddress"));
					map.put("jsSerialNo", c.getString("SerialNo")); 
					map.put("jsMacAddress", c.getString("MacAddress"));
					map.put("jsDescription", c.getString("Description"));
		            map.put("jsBrand", c.getString("Brand"));
		            map.put("jsModel", c.getString("Model"));
					map.put("jsAlarmBuzzer", c.getString("AlarmBuzzer"));
					map.put("jsReferDesc", c.getString("ReferDesc"));	
					arrPrintOrderList.add(map);
					
					// Shows the first printer's name, written again with the same text for each
					// row.
					txtMessage.setText("Print " + _strDocNo + "\n" + " - " + arrPrintOrderList.get(0).get("jsPrintName"));	    	
		        }	    
	    
		} catch (JSONException e1){
           // On a parse failure the activity starts closing, but the listener below is still
           // attached.
           Utils.doNetworkBroken(PrintOrder_ET.this);	
	       onBackPressed();
	    }
	    
	    // The pointer starts at 0 so the first click takes row 0.
	    _intPrintPointer = 0;
	    ibtPrint.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
	            // Example with 2 printers: the first click connects row 0 and sets the pointer to
	            // 1; the click mHandler posts connects row 1, sets it to 2 and calls
	            // onBackPressed; any later click finds 2 not below 2 and does nothing. With 0
	            // printers a click only calls onBackPressed.
	            if(_intAllPrinterRecord!=0)
                {	            	
	              if(_intPrintPointer<_intAllPrinterRecord)
                  {
	    		    // These fields are read later by doGetFilter, the print helpers and CashOut,
	    		    // so they are set before the socket can report a connection.
	    		    _strPrinterID  = arrPrintOrderList.get(_intPrintPointer).get("jsRecordID");
    	            _strDeviceID  = arrPrintOrderList.get(_intPrintPointer).get("jsDeviceID");	    		    
	    		    _strPrinterName = arrPrintOrderList.get(_intPrintPointer).get("jsPrintName");
	    		    _strPrintAddress = arrPrintOrderList.get(_intPrintPointer).get("jsPrintAddress");
	    		    	    		   
	    		    _strMacAddress = arrPrintOrderList.get(_intPrintPointer).get("jsMacAddress");
    	            _strPrinterType  = arrPrintOrderList.get(_intPrintPointer).get("jsPrinterType");	    		    
	    		    _strPaperSize  = arrPrintOrderList.get(_intPrintPointer).get("jsPaperSize");
    	            _strAlarmBuzzer  = arrPrintOrderList.get(_intPrintPointer).get("jsAlarmBuzzer");
    	            _strDepartmentID  = arrPrintOrderList.get(_intPrintPointer).get("jsDepartmentID");
	    		    	    		      	            
	    		    txtMessage.setText("Print " + _strDocNo + "\n" + " - " + queDepartmentName);
	    		    String  pInfo= arrPrintOrderList.get(_intPrintPointer).get("jsPrintAddress");	    		  
	    		    // mHandler receives this socket's events; printing starts only when its case 0
	    		    // arrives, not here.
	    		    wfComm = new WifiCommunication(mHandler);    	           		
			        wfComm.initSocket(pInfo,9100);

		        	_intPrintPointer++;
		        	if(_intPrintPointer==_intAllPrinterRecord)
		            {
		        		// Reached right after the last connection is started, so finishing is
		        		// scheduled PrintDelay ms from this click.
		        		onBackPressed();
		            }
	            }
	         }
	         else
	         {
		       	onBackPressed();
	         }
	       }
       });  
    }


   /*-----------------------------------------------------------------------*/
	@SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(){
		// Receives WifiCommunication events: 0 connected, 1 receiving stopped, 2 connect error, 6
		// one status byte forwarded by revMsgThread.
		public void handleMessage(Message msg) {
			// Every message, errors included, posts the next click, so a printer that fails to
			// connect does not stall the queue; clicks past the last printer do nothing.
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
		             ibtPrint.performClick();
	            }
             }, PrintDelay);
			// The flag is cleared for every message and only case 0 sets it again. After any
			// status byte (case 6) it stays false, so the delayed wfComm.close() in onBackPressed
			// is skipped.
			PrinterIsReady = false;
			switch (msg.what) {			
				case 0:
					//connected
					PrinterIsReady = true;
					// The earlier printer's reader polls wfComm too, which is this connection now.
					if (revThred != null) revThred.interrupt();
					revThred = new revMsgThread();
					revThred.start(); 
				    // doPrintOrder runs inside handleMessage, so its server requests and socket
				    // writes block this handler's thread until the ticket is done.
				    doPrintOrder();  
				break;
				case 1:
				   //stop receiving
					PrinterIsReady = false;
					revThred.interrupt();
			        
				break;
				case 2:
				   //connect error
					PrinterIsReady = false;
					// connFlag is set to 0 and a toast reports the failure; the click posted above
					// still moves on to the next printer.
					connFlag = 0;
					Toast.makeText(getApplicationContext(), "Connect the WIFI-printer error",Toast.LENGTH_SHORT).show();
				break;

				//Return data
				case 6:
					PrinterIsReady = false;
					// The reader passes an int, converted through its string form and cast to
					// byte. Bit 6 set means no paper: 64 gives (64>>6)&1 = 1 and a toast, while 18
					// gives 0.
					byte revMsg = (byte)Integer.parseInt(msg.obj.toString()); 
					if( ( (revMsg >> 6) & 0x01) ==1){
						Toast.makeText(getApplicationContext(), "The printer has no paper",Toast.LENGTH_SHORT).show();
					}
				
				break;
				default:
				break;
			}
		}
	};
	//Return data
	class revMsgThread extends Thread{
		/**
		 * Polls one byte every 20 ms; -1 means nothing was read. Each byte is forwarded to
		 * mHandler as what=6. The loop ends only through interruption, which case 1 triggers,
		 * or case 0 when the next printer connects.
		 */
		@Override
		public void run() {
			int revData;		
			try {
				Message msg = new Message();
				while (true) {
					// revByte is called on the current wfComm field, not on the connection that
					// existed when the thread started.
					if ((revData = wfComm.revByte()) != -1) {
					      msg = mHandler.obtainMessage(6);
					      msg.obj = revData;
					      mHandler.sendMessage(msg);					
					}
					// An interrupt during the sleep, or one set while reading, makes sleep throw
					// InterruptedException, which ends the loop through the catch.
					Thread.sleep(20); //wait some time	
				}
			} catch (InterruptedException e) {	
			   e.printStackTrace();
			   Log.d("wifi调试","退出线程");
		    }

	     }
    }	
}
