/*
 * Lets the user add or edit one kitchen printer record on a remote server, link it to departments,
 * and send a test print. doInitial reads the connection settings and the values passed in the
 * launching intent, fills the form, and loads brand, type, paper size, permissions and departments
 * from server scripts using DefaultBaseUrl. Spinner listeners and switch listeners keep the _str
 * fields current, and doGetScreenData copies the rest of the form into them before save or print.
 * Save sends the record, then clears and rewrites its department links. Every exit path goes
 * through onBackPressed, which reopens the Printers screen.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.biz.command.sdk.DeviceListActivity;

public class PrintersEdit extends Activity  {

 private static final String TAG = "Main_Activity";
 private static final boolean DEBUG = true;
 public String               DefaultServerName;
 public String                DefaultDatabaseName;
 public String                DefaultGroupName;
 private String               DefaultAppRoot;
 private String               DefaultServerType;
 private String               DefaultCache;
 private String               DefaultDeviceID;
 private String               DefaultUserName;
 private String               DefaultUserLevel;
 private String               DefaultBaseUrl;
 private String               DefaultBaseVer;
  
 private String                ImageLocation;
 private String                rPrinterType;
 private String                rPrinterBrand="1";
 private int                   potPrinterType;
 private int                   potPrinterBrand=0;
 private int                   potPaperSize;
  
 private ImageView IbtSave;
 private ImageView IbtRevert;
 private ImageView IbtDelete;
 private ImageView IbtPrint;
 private ImageButton IbtFirmWare;
 
 private String                _strPrinterName;
 private String                _strIP;
 private String                _strBrand;
 private String                _strBrandID;
 private String                _strDriverID     = "001";
 private String                _strModel;
 private String                _strMacAddress;
 private String                _strPrinterBrand = "";
 private String                _strRemark;
 private String                _strStatus;
 private String                _strPrintOrder;
 private String                _strPrintReceipt;
 private String                _strAlarmBuzzer;
 private String                _strPrinterType;
 private String                _strPaperSize;
 
 private EditText EdtPrinterName;
 private EditText EdtIP;
 private EditText EdtRemark;
 private TextView TxtMacAddress;
 private TextView TxtSerialNo;
 private TextView TxtBrand;
 private TextView TxtModel;
 private Spinner  SpnDeviceType;
 private TextView TxtPrinterInfo;
 
 private Spinner  spnPrinterBrand;
 private Spinner  spnPrinterType;
 private Spinner  spnPaperSize;
 private Switch   ptseSwtStatus;
 private Switch   ptseSwtPrintOrder;
 private Switch   ptseSwtPrintReceipt;
 private Switch   ptseSwtAlarmBuzzer;
  
 private SharedPreferences spfServerInfo;
 private SharedPreferences spfPrinterParameter;
 
 private String rCallFrom;
 private String rMode;
 private String rRecordID;
 private String rDescription;
 private String rPrinterID;
 private String rPrinterCon;
 private String rPrinterName;
 private String rIP;
 private String rBrand;
 private String rModel;
 private String rMacAddress;
 private String rSerialNo;
 private String rStatus;
 private String rPrintOrder;
 private String rPrintReceipt;
 private String rAlarmBuzzer;
 private String rPaperSize;
 private String rDriverID;
 private String rBrandID;
  
 private String ptrPaperSize;
 private String ptrPrinterName;
 private String ptrMacAddress;
 private String ptrAlarmBuzzer;
 private String ptrDriverID;
  
 private LinearLayout pttLinearLayout;
 private LinearLayout macLinearLayout;
 private LinearLayout macDescLinearLayout;
 
 private ArrayList<HashMap<String, String>> arrAppLevel;
 private ArrayList<HashMap<String, String>> arrPrinterBrand;
 private ArrayList<HashMap<String, String>> arrPrinterType;
 private ArrayList<HashMap<String, String>> arrPaperSize;
  
 private Integer _intUserLevel;
 private int _intRead;
 private int _intWrite;
 private int _intDelete;
 private int _intPrint;
 private int _intControl;
 
 private ArrayList<HashMap<String, String>> arrPrinterList;
  
	/**
	 * Request codes for startActivityForResult; onActivityResult in this class acts only on
	 * REQUEST_CONNECT_DEVICE, returned by the Bluetooth device picker.
	 */
	private static final int REQUEST_CAMER = 4;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CHOSE_BMP = 3;
 
 private LinearLayout layoutPrintGroup;
 private ListView lsvDepartment;
 private ArrayList<HashMap<String, String>> arrDepartment;
 private ArrayList<HashMap<String, String>> arrDepartmentCheck;
 
 public String DefaultImageBuffering;
 private ArrayAdapter PrinterGroupAdapter;
 /**
  * dpDataItem counts the departments loaded by doGetDepartment. dpRecordID, dpDepartment and
  * dpDepartmentSelect are parallel arrays indexed by list position, so index i always refers to
  * the same department in all three. dpDepartment starts as an empty array so the list adapter has
  * a non-null array even if loading fails before the arrays are allocated.
  */
 private int dpDataItem;
 private String[] dpRecordID;
 private String[] dpDepartment = new String[0];
 private boolean[] dpDepartmentSelect;
 
 private int dcDataItem;
 private String[] dcRecordID;
 private String[] dcDepartment;
 private boolean[] dcDepartmentSelect;

 
	/**
	 * doInitial must run first: it finds every view and reads every parameter that the click
	 * handlers wired up below depend on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printers_edit);

		doInitial();
		onRevert();
		onSave();
		onDelete();
		onScanBluetooth();
		onPrintTest();
		
	}

 /**
  * The test print goes to the Ethernet path for type code "3", which uses the IP address, or to
  * the Bluetooth path for code "4", which uses the MAC address. Any other type code does nothing.
  * _strPrinterType comes from the printer type spinner's listener, not from the form fields read
  * here.
  */
 private void onPrintTest() {
  		IbtPrint.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  			  // Reads the switches into the Y/N and A/I codes. Doing this first means
  			  // _strAlarmBuzzer reflects the switch state passed to the test activity.
  			  doGetScreenData();
  		    _strPrinterName  = EdtPrinterName.getText().toString();
  		    _strIP           = EdtIP.getText().toString();
  		    _strMacAddress   = TxtMacAddress.getText().toString().trim();
  		    _strBrand        = TxtBrand.getText().toString();
  		    _strModel        = TxtModel.getText().toString();
  		    _strRemark       = EdtRemark.getText().toString();
		  		switch (_strPrinterType) {
		      case "3":  
		      	doPrintToEther();
		      	break;
		      case "4":  
		      	doPrintToBluetooth();
          break;
		  		}
  			}
  		});
 }

 /**
  * Passes the test print settings through the RestaurantPrinterParameter preferences, not intent
  * extras, using the same keys doInitial reads into the ptr fields. For Bluetooth, prfPrintAddress
  * holds the MAC address taken from TxtMacAddress.
  */
 private void doPrintToBluetooth() {
 	   SharedPreferences.Editor savPrinterParameter = spfPrinterParameter.edit();
    savPrinterParameter.putString("prfPaperSize",_strPaperSize);
    savPrinterParameter.putString("prfPrinterName",_strPrinterName);
    savPrinterParameter.putString("prfPrintAddress",_strMacAddress);
    savPrinterParameter.putString("prfAlarmBuzzer",_strAlarmBuzzer);
    savPrinterParameter.putString("prfDriverID",_strDriverID);
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // values are already in place when the next activity starts.
    savPrinterParameter.apply();
    
    Intent newActivity = new Intent(PrintersEdit.this, PrintTest_BT.class);      
    startActivity(newActivity);
    overridePendingTransition(0, 0);		 
	}
 
 /**
  * Same hand-over as doPrintToBluetooth, except prfPrintAddress gets the IP address and
  * PrintTest_ET is launched.
  */
 private void doPrintToEther() {
	   SharedPreferences.Editor savPrinterParameter = spfPrinterParameter.edit();
    savPrinterParameter.putString("prfPaperSize",_strPaperSize);
    savPrinterParameter.putString("prfPrinterName",_strPrinterName);
    savPrinterParameter.putString("prfPrintAddress",_strIP);
    savPrinterParameter.putString("prfAlarmBuzzer",_strAlarmBuzzer);
    savPrinterParameter.putString("prfDriverID",_strDriverID);
    savPrinterParameter.apply();
    
    Intent newActivity = new Intent(PrintersEdit.this, PrintTest_ET.class);      
    startActivity(newActivity);
    overridePendingTransition(0, 0);		 
	}

 /**
  * Deletion only runs after the user confirms. A server reply of exactly "1" counts as success and
  * returns to the printer list. Any other reply shows a "cannot delete" toast and keeps the screen
  * open.
  */
 private void onDelete() {
 		IbtDelete.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View view) {
				final AlertDialog.Builder adb = new AlertDialog.Builder(PrintersEdit.this);
				adb.setTitle(getText(R.string.confirm_delete));
				adb.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
        		  //Call Delete Server
 		           String SaveStatus = doDelete(rRecordID);
 		           if (SaveStatus.matches("1")) {
 		             Toast.makeText(PrintersEdit.this, getText(R.string.delete).toString(), Toast.LENGTH_SHORT).show();
 		  	        // onBackPressed is overridden to open Printers and finish, so the list screen
 		  	        // is rebuilt rather than simply popped.
 		  	        onBackPressed();
 		           } else {
 		         	  Toast.makeText(PrintersEdit.this, getText(R.string.can_not_delete).toString(), Toast.LENGTH_SHORT).show();
 		           }
          }
				});
				// "No" has an empty handler; the dialog closes and nothing is sent.
				adb.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
	
					}
				});
				adb.show();
 			}
 		});
  } 	

 /**
  * Posts the database name, rPrinterID as sDeviceID, and the record ID, then returns the raw reply
  * text unchanged. The only interpretation is the caller's comparison with "1".
  */
 private String doDelete(String rRecordID) {
	  String resultServer  = "";  	
  	String url = DefaultBaseUrl + "/Scripts/DeletePrinter.php";   
  	List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      params.add(new BasicNameValuePair("sDeviceID",rPrinterID));
      params.add(new BasicNameValuePair("sRecordID",rRecordID));
     resultServer = Utils.getHttpPost(url, params);
      System.out.println("resultServer=" + resultServer);
		return resultServer;
  }
 
 /**
  * Opens the device picker activity for a result. The chosen device arrives in onActivityResult
  * under REQUEST_CONNECT_DEVICE. A failure to start the picker is caught and shown as a toast
  * instead of crashing the screen.
  */
 private void onScanBluetooth() {
  		IbtFirmWare.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  		     try {
   		      // Launch Device List Activity
	  		    	Intent serverIntent = new Intent(PrintersEdit.this, DeviceListActivity.class);
	  		    	startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	  		   } catch (Exception e) {
	  		 	    Toast.makeText(PrintersEdit.this, getText(R.string.device_not_support_bluetooth).toString(), Toast.LENGTH_SHORT).show();
	  		   }
  			}
  		});
 }  

 /**
  * Asks the server for a new ID of the given record type. The reply must be a JSON object with
  * both FOUND and RecordID keys: getString throws JSONException when either key is missing. That
  * sends control to the catch block, and an empty string is returned.
  */
 private String doGetRecordID(String strRecordType) {
	 String recordID   = "";
	 String resultServer  = "";  	
 	 String url = DefaultBaseUrl + "/Scripts/GetRecordID.php";   
	 List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
	  params.add(new BasicNameValuePair("sRecordType",strRecordType));
		try {
		      resultServer = Utils.getHttpPost(url, params);
		      JSONObject c = new JSONObject(resultServer);
			  c.getString("FOUND");
		      recordID = c.getString("RecordID");
		} catch  (JSONException e) {
		    	Utils.doNetworkBroken(this);
		}
		return recordID;
  }

	/**
	 * Only a successful device-picker result is used. The MAC address goes into TxtMacAddress and
	 * the device name into TxtBrand, and doGetScreenData later copies both into _strMacAddress and
	 * _strBrand for saving. Cancelled results and other request codes change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) Log.d(TAG, "onActivityResult=" + resultCode);
         String address=""; 
   	     String name  =""; 
 		
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);	
				name = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);	
				TxtMacAddress.setText(address);
				TxtBrand.setText(name);
				System.out.println("Device mame=" + name);
			}
			break;
 	    }
	 }
 
 /**
  * In Add mode a fresh record ID is fetched first and stored in the rRecordID field.
  * doSavePrinterDepartment and doClearPrinterDepartment later send that same field, so department
  * links are written against the new ID. The reply text is returned raw for onSave to interpret.
  */
 private String doSave()  {
	  String resultServer  = "";  	
	  if (rMode.equals("Add")) {
	    rRecordID = doGetRecordID("PrinterID");	    
	  }

  	String url = DefaultBaseUrl + "/Scripts/SavePrinters.php";   
  	List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("sMode",rMode));
      params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      params.add(new BasicNameValuePair("sRecordID",rRecordID));
      // rPrinterID and rPrinterCon come unchanged from the launching intent. The remaining values
      // come from the _str fields filled by doGetScreenData and the spinner listeners.
      params.add(new BasicNameValuePair("sPrinterID",rPrinterID));
      params.add(new BasicNameValuePair("sPrinterCon",rPrinterCon));
      params.add(new BasicNameValuePair("sStatus",_strStatus));
      params.add(new BasicNameValuePair("sPrintOrder",_strPrintOrder));
      params.add(new BasicNameValuePair("sPrintReceipt",_strPrintReceipt));
      params.add(new BasicNameValuePair("sAlarmBuzzer",_strAlarmBuzzer));
      params.add(new BasicNameValuePair("sPrinterType",_strPrinterType));
      params.add(new BasicNameValuePair("sPaperSize",_strPaperSize));
      params.add(new BasicNameValuePair("sPrinterName",_strPrinterName));
      params.add(new BasicNameValuePair("sIP",_strIP));
      params.add(new BasicNameValuePair("sMacAddress",_strMacAddress));
      params.add(new BasicNameValuePair("sBrand",_strBrand));
      params.add(new BasicNameValuePair("sModel",_strModel));
      params.add(new BasicNameValuePair("sRemark",_strRemark));
      params.add(new BasicNameValuePair("sBrandID",_strBrandID));
      params.add(new BasicNameValuePair("sDriverID",_strDriverID));
     resultServer = Utils.getHttpPost(url, params);
      System.out.println("resultServer=" + resultServer);
		return resultServer;
  }

 /**
  * Turns the form into the string codes the server expects: status "A" when the switch is on and
  * "I" otherwise, and "Y"/"N" for print order, print receipt and alarm buzzer. Each code is reset
  * before its check, so the result depends only on the current switch state, not on any earlier
  * value.
  */
 private void doGetScreenData() {
  // Get Status
  _strStatus ="I";
  if (ptseSwtStatus.isChecked()) {
    _strStatus ="A";
  }
  // Get Print Order
  _strPrintOrder     = "N";
  if (ptseSwtPrintOrder.isChecked()) {
    _strPrintOrder  ="Y";
  }
  // Get Print Receipt
  _strPrintReceipt     = "N";
  if (ptseSwtPrintReceipt.isChecked()) {
    _strPrintReceipt  ="Y";
  }
  // Get Alarm Buzzer
  _strAlarmBuzzer     = "N";
  if (ptseSwtAlarmBuzzer.isChecked()) {
    _strAlarmBuzzer  ="Y";
  }
  
  _strPrinterName  = EdtPrinterName.getText().toString();
  _strIP           = EdtIP.getText().toString();
  _strMacAddress   = TxtMacAddress.getText().toString().trim();
  _strBrand        = TxtBrand.getText().toString();
  _strModel        = TxtModel.getText().toString();
  _strRemark       = EdtRemark.getText().toString();
	
 } 	

 /**
  * Save flow: read the form, validate it, post the printer, then act on the reply. "-1" means
  * failure and the screen stays open. "0" or "1" rewrites the department links, shows a toast and
  * leaves. Any other reply leaves without touching departments. String.matches compares the whole
  * string as a regex, so "10" matches neither "0" nor "1".
  */
 private void onSave() {
  		IbtSave.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  			   doGetScreenData();
  			   if (!doError()) {
 		           String SaveStatus = doSave();
		           if (SaveStatus.matches("-1")) {
		         	   Toast.makeText(PrintersEdit.this, getText(R.string.can_not_save).toString(), Toast.LENGTH_SHORT).show();
		           } else {
                 if (SaveStatus.matches("0") || SaveStatus.matches("1")) {
	  			         doSavePrinterDepartment();
		           	   Toast.makeText(PrintersEdit.this, getText(R.string.save).toString(), Toast.LENGTH_SHORT).show();
						    onBackPressed();
                 } else {
                   onBackPressed();
                 }
		           } 
 	           }
  			}

   		// Validation only requires a printer name. An empty name shows a long toast and blocks the
   		// save. The IP check has no action in either branch.
   		private boolean doError() {
           boolean ERROR= false;  
  				if (_strPrinterName.isEmpty()){
  					Toast.makeText(PrintersEdit.this, getText(R.string.field_not_empty).toString(), Toast.LENGTH_LONG).show();
            ERROR = true;
  				} else {
  				  if (_strIP.isEmpty()) {
  				  } else {
  				  }
  				}

		  	return ERROR;
		  }
 	});
 }

 /**
  * Clears the printer's department links first, then posts one row for every loaded department,
  * checked or not, with sSelectCheck "1" or "0" taken from dpDepartmentSelect. With three
  * departments where only the second is ticked, it sends "0", "1", "0". Server replies are only
  * logged.
  */
 private void doSavePrinterDepartment() {
    String resultServer        = "";
    String strSelectCheck      = "";
    
    doClearPrinterDepartment();
    String urlAddPrinterDepartment  = DefaultBaseUrl + "/Scripts/AddPrinterDepartment.php";
    
    // Loop All Department
    for (int j = 0; j < dpDataItem; j++) {
	    if (dpDepartmentSelect[j]) {
	       strSelectCheck = "1";
	    } else {
	       strSelectCheck = "0";
	    }
      List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID",rPrinterID));
        params.add(new BasicNameValuePair("sPrinterID",rRecordID));
        params.add(new BasicNameValuePair("sDepartmentID",dpRecordID[j]));
        params.add(new BasicNameValuePair("sSelectCheck",strSelectCheck));
        resultServer = Utils.getHttpPost(urlAddPrinterDepartment, params);
        System.out.println("resultServer=" + resultServer);
    }
   }

 /**
  * rRecordID is sent as both sPrinterID and sRecordID. In Add mode it is the ID just obtained in
  * doSave, because doSave runs before this.
  */
 private void doClearPrinterDepartment() {
	  String resultServer = "";
	  String url = DefaultBaseUrl + "/Scripts/ClearPrinterDepartment.php";   
	  List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("sMode",rMode));
      params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      params.add(new BasicNameValuePair("sDeviceID",rPrinterID));
      params.add(new BasicNameValuePair("sPrinterID",rRecordID));
      params.add(new BasicNameValuePair("sRecordID",rRecordID));
      resultServer = Utils.getHttpPost(url, params);
      System.out.println("resultServer=" + resultServer);
   }

 /**
  * Looks up printers already using the IP. The request sends the _strIP field; the strIP argument
  * is not read. Zero rows give false. One row gives true unless its RecordID equals rRecordID; for
  * example RecordID "7" with rRecordID "7" gives false, and with "8" gives true. Two or more rows
  * give true. A parse failure leaves the result false.
  */
 private boolean doDuplicateIP(String strIP) {
     String url = DefaultBaseUrl + "/Scripts/GetIP.php";   
  	 List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      params.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
      params.add(new BasicNameValuePair("sIP",_strIP));
      boolean ERROR = false;
     try {
	    JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
	    arrPrinterList = new ArrayList<HashMap<String, String>>();
	    int intIpCount = 0;
	    for(int i = 0; i < data.length(); i++){
	    	intIpCount++;
	        JSONObject c = data.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
      	    map.put("sRecordID",c.getString("RecordID")); 
		    map.put("sPrintAddress",c.getString("PrintAddress")); 
     	    arrPrinterList.add(map); 
     	    if (intIpCount==0) {
    	    	ERROR = false;
    	    } 
     	    if (intIpCount==1) {
      	    	if (arrPrinterList.get(0).get("sRecordID").equals(rRecordID)) {
        	    	ERROR=false;
      	    	} else {
        	    	ERROR=true;
      	    	}
   	        }
   	        if (intIpCount>1) {
 	    	  ERROR = true;
 	        }
	    }  
    } catch  (JSONException e) {
    	Utils.doNetworkBroken(this);
    }				
	 return ERROR;
}

 /**
  * Close discards the form by going back to the printer list; nothing is saved.
  */
 private void onRevert() {
 		IbtRevert.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 		        onBackPressed();
 			}
 		});
 }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Starts Printers with no transition animation and finishes this activity, so the list is
     * shown again on save, delete, close and the back key alike.
     */
    @Override
    public void onBackPressed() {
 	Intent newActivity = new Intent(PrintersEdit.this, Printers.class);
     startActivity(newActivity);
     overridePendingTransition(0, 0);
     finish();
    }

    /**
     * Returns true without inflating anything, so this screen adds no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

 /**
  * Sets up the screen in a fixed order. It reads the server and user preferences, builds the base
  * URL, reads the intent values, binds the views, loads the lists from the server, applies the
  * permission check, loads and ticks the departments, and attaches the switch listeners last.
  * Network calls run on the UI thread, which is why Utils.setStrictMode is called first.
  */
 private void doInitial() {
	    Utils.setStrictMode();
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setFinishOnTouchOutside(false);
		
		DefaultAppRoot         = getText(R.string.root).toString();
		spfServerInfo           = this.getSharedPreferences("RestaurantServerPref", Context.MODE_PRIVATE);
	    DefaultServerType       = spfServerInfo.getString("prfServerType", "C");
	    DefaultServerName       = spfServerInfo.getString("prfServerName", "");
	    DefaultDatabaseName     = spfServerInfo.getString("prfDatabaseName", "");
	    DefaultGroupName        = spfServerInfo.getString("prfGroupName", "");
	    DefaultCache            = spfServerInfo.getString("prfCache", "0");
	    DefaultDeviceID         = spfServerInfo.getString("prfDeviceID", "");
	    
	    SharedPreferences spfUserInfo  = this.getSharedPreferences("RestaurantUserInfo", Context.MODE_PRIVATE);
	    DefaultUserName         = spfUserInfo.getString("prfUserName", "");
	    DefaultUserLevel        = spfUserInfo.getString("prfUserLevel", "0");
	    // Integer.valueOf throws NumberFormatException if the stored level is not numeric; the
	    // default "0" parses to 0.
	    _intUserLevel            = Integer.valueOf(DefaultUserLevel);
		
	    DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		
	    DefaultBaseUrl = "http://" + DefaultServerName+"/"+DefaultAppRoot +"/"+DefaultBaseVer  ;
		ImageLocation = "http://" + DefaultServerName+"/"+DefaultAppRoot +"/Data/"+ DefaultDatabaseName+"/Images/Product/";   
		
	    //Get Printer Parameter
	    spfPrinterParameter  = this.getSharedPreferences("RestaurantPrinterParameter", Context.MODE_PRIVATE);
	    ptrPaperSize      = spfPrinterParameter.getString("prfPaperSize", "");
	    ptrPrinterName    = spfPrinterParameter.getString("prfPrinterName", "");
	    ptrMacAddress     = spfPrinterParameter.getString("prfPrintAddress", "");
	    ptrAlarmBuzzer    = spfPrinterParameter.getString("prfAlarmBuzzer", "");
	    ptrDriverID       = spfPrinterParameter.getString("prfDriverID", "");
	    
		//Get Passing Parameter
		Intent intent = getIntent();
		// rMode decides between Add and Edit. Only "Edit" shows the delete button and uses the
		// printer name as the title. Any other value is treated as Add, and doSave then fetches a
		// new record ID.
		rMode           = intent.getStringExtra("sMode");
		rStatus         = intent.getStringExtra("sStatus");
	    rPrinterCon     = intent.getStringExtra("sPrinterCon");

	  	rPrinterID      = intent.getStringExtra("sPrinterID");	
        rRecordID       = intent.getStringExtra("sRecordID");
	  	EdtPrinterName  = findViewById(R.id.ptseEdtPrinterName);
		rPrinterType    = intent.getStringExtra("sPrinterType");
	  	rBrandID        = intent.getStringExtra("sBrandID");
	  	rDriverID       = intent.getStringExtra("sDriverID");
	  	rPaperSize      = intent.getStringExtra("sPaperSize");
	  	rPrinterName    = intent.getStringExtra("sPrinterName");
	  	EdtPrinterName.setText(rPrinterName);
	    rIP             = intent.getStringExtra("sIP");
  	    EdtIP           = findViewById(R.id.ptseEdtIP);
  	    EdtIP.setText(rIP);
	    rMacAddress     = intent.getStringExtra("sMacAddress");
  	    EdtRemark       = findViewById(R.id.ptseEdtRemark);
	    rDescription    = intent.getStringExtra("sDescription");
  	    EdtRemark.setText(rDescription);
	  	rBrand          = intent.getStringExtra("sBrand");
 	    TxtBrand        = findViewById(R.id.ptseTxtBrand);
 	    TxtBrand.setText(rBrand);
	  	rModel  = intent.getStringExtra("sModel");
  	    TxtModel  = findViewById(R.id.ptseTxtModel);
 	    TxtModel.setText(rModel);     
  	    TxtMacAddress  = findViewById(R.id.ptseTxtMacAddress);
 	    TxtMacAddress.setText(rMacAddress);
		rPrintOrder      = intent.getStringExtra("sPrintOrder");
		rPrintReceipt    = intent.getStringExtra("sPrintReceipt");
		rAlarmBuzzer     = intent.getStringExtra("sAlarmBuzzer");

		//Set Display
	    TxtBrand  = findViewById(R.id.ptseTxtBrand);
	    TxtBrand.setText(rBrand);
		IbtSave = findViewById(R.id.ptseIbtSave);
		IbtPrint = findViewById(R.id.ptseImgPrint);
		IbtRevert = findViewById(R.id.ptseIbtClose);
		IbtDelete = findViewById(R.id.ptseIbtDelete);
 	    IbtFirmWare = findViewById(R.id.ptseIbtFirmWare);
 	    pttLinearLayout   = findViewById(R.id.ptseLinIP);
 	    macLinearLayout   = findViewById(R.id.ptseLinMac);
 	    macDescLinearLayout   = findViewById(R.id.ptseLinMacDesc);
		final TextView ptseTxtTitle = findViewById(R.id.ptseTxtTitle);
		if (rMode.equals("Edit")) {
			IbtDelete.setEnabled(true);
			IbtDelete.setVisibility(View.VISIBLE);
			ptseTxtTitle.setText(rPrinterName);
		} else {
			IbtDelete.setEnabled(false);
			IbtDelete.setVisibility(View.GONE);
			ptseTxtTitle.setText(getText(R.string.add_printer));
		}

	    spnPrinterBrand  = findViewById(R.id.ptseSpnBrand);
	    spnPrinterType   = findViewById(R.id.ptseSpnDeviceType);
	    spnPaperSize     = findViewById(R.id.ptseSpnPaperSize);
	    ptseSwtStatus       = findViewById(R.id.ptseSwtStatus);
	    ptseSwtPrintOrder   = findViewById(R.id.ptseSwtPrintOrder);
	    ptseSwtPrintReceipt = findViewById(R.id.ptseSwtPrintReceipt);
	    ptseSwtAlarmBuzzer  = findViewById(R.id.ptseSwtBuzzerAlarm);

	    // The switches are set before their listeners are attached at the end of doInitial, so
	    // these initial values do not trigger onCheckedChanged.
	    ptseSwtStatus.setChecked(rStatus.matches("A"));
        ptseSwtPrintOrder.setChecked(rPrintOrder.matches("Y"));
        ptseSwtPrintReceipt.setChecked(rPrintReceipt.matches("Y"));
        ptseSwtAlarmBuzzer.setChecked(rAlarmBuzzer.matches("Y"));
  
	    // Each list loader binds its spinner, preselects the row matching the intent value, and
	    // attaches a listener. When the spinner is laid out it reports its selection to that
	    // listener. This is how _strBrandID, _strDriverID, _strPrinterType and _strPaperSize get
	    // their first values.
	    doGetPrinterBrand();
	    doGetPrinterType();
	    doGetPaperSize();
	    
	    // Save is enabled only when the user's level reaches the write level from GetAppLevel. For
	    // example, user level 3 with write level 5 disables it, and level 5 enables it. If the
	    // script returns no rows, _intWrite stays 0 and any non-negative level may save.
	    doGetAppLevel();
	    if (_intUserLevel >= _intWrite) {
	    	IbtSave.setEnabled(true);
	    }
	    else 
	    	IbtSave.setEnabled(false);

	    //Setting Department List
	    layoutPrintGroup  = findViewById(R.id.ptseLinPrintGroup);
	    layoutPrintGroup.getLayoutParams();
	    // Departments must be loaded before doSelectCheck, because doSelectCheck reads dpDataItem
	    // and dpDepartmentSelect and writes into the list view that doGetDepartment attaches.
	    doGetDepartment();
	    doSelectCheck();

	    // Reads the switches so that _strPrintOrder reflects the passed-in print-order flag. The
	    // department group is then shown only when it is "Y".
	    doGetScreenData();
	    // Case : Print Order = Yes
	    if (_strPrintOrder.equals("Y")) {
	    	layoutPrintGroup.setVisibility(View.VISIBLE);
	    } else {
	    	layoutPrintGroup.setVisibility(View.GONE);		
	    }
  
	    onCheckPrintOrder();
	    onCheckAlarmBuzzer();
	    
	 }
	 
 /**
  * Keeps _strAlarmBuzzer in step with the switch. doGetScreenData also recomputes it from the
  * switch before save or print.
  */
 private void onCheckAlarmBuzzer() {
	    	ptseSwtAlarmBuzzer.setOnCheckedChangeListener(new OnCheckedChangeListener()  { 
	    	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		   if(isChecked){
	    		     _strAlarmBuzzer = "Y";
	    		   }
	    		   else{
	    		     _strAlarmBuzzer  = "N";
	    		   }
	    	   }
	    	});
	    }

 /**
  * Besides updating _strPrintOrder, this shows or hides the department group as the switch
  * changes. The hidden group's ticks stay in dpDepartmentSelect and are still sent on save.
  */
 private void onCheckPrintOrder() {
	    	ptseSwtPrintOrder.setOnCheckedChangeListener(new OnCheckedChangeListener()  { 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		   if(isChecked){
	    		     _strPrintOrder = "Y";
	    		     layoutPrintGroup= findViewById(R.id.ptseLinPrintGroup);
	    		     layoutPrintGroup.setVisibility(View.VISIBLE);
	    		   }
	    		   else{
	    		     _strPrintOrder  = "N";
	    		     layoutPrintGroup= findViewById(R.id.ptseLinPrintGroup);
	    		     layoutPrintGroup.setVisibility(View.GONE);
	    		   }
	    	   }
	    	});
	    }
 /**
  * Loads all departments and, for each one, makes a separate server call through doGetDefaultCheck
  * to get its current tick. N departments therefore cost N+1 requests. The arrays are sized from
  * the reply before the loop, and dpDataItem counts rows actually processed.
  */
 private void doGetDepartment() {
	    String urlOptions  = DefaultBaseUrl + "/Scripts/GetDepartment.php"; 
	    System.out.println("urlOptions=" + urlOptions );
	   	List<NameValuePair> paramOptions = new ArrayList<NameValuePair>();
	      paramOptions.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
	      dpDataItem = 0;
	      try {
		    JSONArray pgData = new JSONArray(Utils.getJSONUrl(urlOptions, paramOptions));
		    arrDepartment = new ArrayList<HashMap<String, String>>();
 	        dpRecordID  = new String[pgData.length()] ; 
 	        dpDepartment  = new String[pgData.length()] ; 
 	        dpDepartmentSelect  = new boolean[pgData.length()] ; 
  		    for(int i = 0; i < pgData.length(); i++){
		        dpDataItem++; 
		    	JSONObject ot = pgData.getJSONObject(i);
	            HashMap<String, String> map = new HashMap<String, String>();
	      	    map.put("dpRecordID",ot.getString("RecordID")); 	  		    
	      	    map.put("dpDepartment",ot.getString("Description")); 
	     	    arrDepartment.add(map); 
	     	    
	     	    dpRecordID[i]          =  arrDepartment.get(i).get("dpRecordID");
	     	    dpDepartment[i]        =  arrDepartment.get(i).get("dpDepartment");
	     	    dpDepartmentSelect[i]  =  doGetDefaultCheck(rRecordID,dpRecordID[i]);
		    }
	    } catch  (JSONException e) {
		    	Utils.doNetworkBroken(this);
	    }		    		
	      
	      // option_item_check supplies the row views. The onItemClick code casts each clicked row
	      // to CheckedTextView, so the layout's root view must be one.
	      PrinterGroupAdapter = new ArrayAdapter<String>(this,R.layout.option_item_check,dpDepartment);
	      lsvDepartment = findViewById(R.id.ptseLstPrintGroup); 
	      lsvDepartment.setAdapter(PrinterGroupAdapter);
	      lsvDepartment.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); 
	      lsvDepartment.setOnItemClickListener(new OnItemClickListener() {
	    	  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	      CheckedTextView check = (CheckedTextView) view;
	    	      boolean click;
	              // The view is flipped, the opposite of the flipped state is stored, and the view
	              // is set back, so the view ends as it was on entry and that state is recorded.
	              // For example, a row showing checked flips to unchecked, click becomes true, the
	              // row is set checked again, and true is stored.
	              check.setChecked(!check.isChecked());  
	              click = !check.isChecked();
	              check.setChecked(click);
	    
                  dpDepartmentSelect[position] = click; 
                  for (int j = 0; j < dpDataItem; j++) {
                	  System.out.println("dpDepartmentSelect=(" + j + ") " + dpDepartmentSelect[j]) ;		  		    
	               }
	    	  }
	      });
	 }
 
 /**
  * Asks the server whether the department is linked to this printer. The record ID is sent as
  * sPrinterID and rPrinterID as sDeviceID. Only a SelectCheck of exactly "1" returns true. Any
  * other value, or a reply that fails to parse, leaves SelectCheck empty or different and returns
  * false.
  */
 private boolean doGetDefaultCheck(String strPrinterID, String strDepartmentID) {
	  String resultServer = "";
      String FOUND        = "";
      String SelectCheck  = "";
      boolean blnCheck    = false;
      String url          = DefaultBaseUrl + "/Scripts/GetCheckDepartment.php";   
	  System.out.println("url" + url);
 	  List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
       params.add(new BasicNameValuePair("sDeviceID",rPrinterID));
       params.add(new BasicNameValuePair("sPrinterID",strPrinterID));
       params.add(new BasicNameValuePair("sDepartmentID",strDepartmentID));
       resultServer = Utils.getHttpPost(url, params);
 
       try {
 	          JSONObject c = new JSONObject(resultServer);
 	  		  FOUND = c.getString("FOUND");
 	  		  SelectCheck  = c.getString("SelectCheck"); 
 		  
       	} catch  (JSONException e) {
	    	Utils.doNetworkBroken(this);	 
       }	

	   if (SelectCheck.equals("1")) {
	      blnCheck = true;
	   }
	   else {
	      blnCheck = false;
	   }
	   
 	   return blnCheck;
 }
 
 /**
  * Copies dpDepartmentSelect into the list view's checked states so the rows show the stored
  * links. setSelection is called for every row in turn, so the list ends positioned on the last
  * row.
  */
 private void doSelectCheck() {

	  for (int j = 0; j < dpDataItem; j++) {
		  
		  System.out.println("dpDepartmentSelect=" + j + " " + dpDepartmentSelect[j]);		  
	   	  if (dpDepartmentSelect[j]) {
	       	 lsvDepartment.setSelection(j);
	       	 lsvDepartment.setItemChecked(j,true); 
		  } else
		   {
	       	 lsvDepartment.setSelection(j);
	       	 lsvDepartment.setItemChecked(j,false);
		   }
			  
     }
	  
 } 
 
 /**
  * Reads the permission levels for the Printer app. All five levels are reset to 0 first. Each row
  * then overwrites them, so with several rows the last row wins. Integer.valueOf throws if a level
  * is not numeric.
  */
 private void doGetAppLevel() {
		    String url          = DefaultBaseUrl + "/Scripts/GetAppLevel.php";   
			List<NameValuePair> params = new ArrayList<NameValuePair>();
		      params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		      params.add(new BasicNameValuePair("sApp","Printer"));
		      _intRead     = 0;
		      _intWrite    = 0;
		      _intDelete   = 0;
		      _intPrint    = 0;
		      _intControl  = 0;
		     try {
			    JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
			    arrAppLevel = new ArrayList<HashMap<String, String>>();
			    for(int i = 0; i < data.length(); i++){
			    	JSONObject c = data.getJSONObject(i);
		            HashMap<String, String> map = new HashMap<String, String>();
		      	    map.put("apLevelRead",  c.getString("LevelRead"));
		      	    map.put("apLevelWrite", c.getString("LevelWrite"));
		      	    map.put("apLevelDelete",c.getString("LevelDelete"));
		      	    map.put("apLevelPrint", c.getString("LevelPrint"));
		      	    map.put("apLevelControl",c.getString("LevelControl"));
		            arrAppLevel.add(map); 
		            _intRead     = Integer.valueOf(arrAppLevel.get(i).get("apLevelRead"));
		      	    _intWrite    = Integer.valueOf(arrAppLevel.get(i).get("apLevelWrite"));
		      	    _intDelete   = Integer.valueOf(arrAppLevel.get(i).get("apLevelDelete"));
		      	    _intPrint    = Integer.valueOf(arrAppLevel.get(i).get("apLevelPrint"));
		      	    _intControl  = Integer.valueOf(arrAppLevel.get(i).get("apLevelControl"));
			   }  
		    } catch  (JSONException e) {
		    	Utils.doNetworkBroken(this);
		    }		 
}
 
 /**
  * Fills the paper size spinner with descriptions and remembers the row whose ReferCode matches
  * rPaperSize. For example, codes "58" and "80" with rPaperSize "80" select row 1. With no match,
  * potPaperSize keeps its previous value, 0 on first load, and the first row is selected. Because
  * matches treats ReferCode as a regex, codes containing regex symbols would compare differently
  * than with equals.
  */
 private void doGetPaperSize() {
	  Integer intMaxItem=0;

	  List<String> lstSpnPaperSize = new ArrayList<String>();
	  String url = DefaultBaseUrl + "/Scripts/GetPaperSize.php";   
 	  List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      try {
	    JSONArray data = new JSONArray(Utils.getJSONUrl(url,params));
	    arrPaperSize = new ArrayList<HashMap<String, String>>();
	    intMaxItem = data.length();
	    for(int i = 0; i < intMaxItem; i++){
	        JSONObject c = data.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
      	    map.put("pzReferCode",c.getString("ReferCode")); 
	   	    map.put("pzReferDesc",c.getString("ReferDesc")); 
     	    arrPaperSize.add(map); 
    	    lstSpnPaperSize.add(arrPaperSize.get(i).get("pzReferDesc")); 
      	    if (rPaperSize.matches(arrPaperSize.get(i).get("pzReferCode"))) { 
      		    potPaperSize = i;
      	    }
  	    }  
    } catch  (JSONException e) {
	    	Utils.doNetworkBroken(this);
    }
    
    ArrayAdapter<String> adaPaperSize = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,lstSpnPaperSize);
    adaPaperSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnPaperSize.setAdapter(adaPaperSize);	   	
    spnPaperSize.setSelection(potPaperSize);		
     	
    spnPaperSize.setOnItemSelectedListener(new OnItemSelectedListener() {
		 public void onItemSelected(AdapterView<?> arg0,  View arg1, int position, long id) {
           // The spinner position indexes arrPaperSize because both lists were filled in the same
           // order from the same reply.
           _strPaperSize = arrPaperSize.get(position).get("pzReferCode");

		    }

			 public void onNothingSelected(AdapterView<?> arg0) {
			}
		});	  
}
 
 /**
  * Same pattern as doGetPaperSize, matching rBrandID against each RecordID. The listener stores
  * both the brand ID and its DriverID. The driver ID replaces the "001" default and is saved with
  * the printer and passed to the test print.
  */
 private void doGetPrinterBrand() {
	  Integer intMaxItem=0;
 
	  List<String> lstSpnPrinterBrand = new ArrayList<String>();
	  String url = DefaultBaseUrl + "/Scripts/GetPrinterBrand.php";   
 	  List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      try {
	    JSONArray data = new JSONArray(Utils.getJSONUrl(url,params));
	    arrPrinterBrand = new ArrayList<HashMap<String, String>>();
	    intMaxItem = data.length();
	    for(int i = 0; i < intMaxItem; i++){
	        JSONObject c = data.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
      	    map.put("pbRecordID",c.getString("RecordID")); 
	   		map.put("pbDescription",c.getString("Description")); 
	   		map.put("pbDriverID",c.getString("DriverID")); 
      	    arrPrinterBrand.add(map); 
    	    lstSpnPrinterBrand.add(arrPrinterBrand.get(i).get("pbDescription")); 
      	    if (rBrandID.matches(arrPrinterBrand.get(i).get("pbRecordID"))) { 
      		    potPrinterBrand = i;
      	    }
  	    }  
    } catch  (JSONException e) {
	    	Utils.doNetworkBroken(this);
    }
    
    ArrayAdapter<String> adaPrinterBrand = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,lstSpnPrinterBrand);
    adaPrinterBrand.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnPrinterBrand.setAdapter(adaPrinterBrand);	   	
    spnPrinterBrand.setSelection(potPrinterBrand);		
     	
    spnPrinterBrand.setOnItemSelectedListener(new OnItemSelectedListener() {
		 public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
			 
           _strPrinterBrand = arrPrinterBrand.get(position).get("pbRecordID");
           _strBrandID = arrPrinterBrand.get(position).get("pbRecordID");
           _strDriverID = arrPrinterBrand.get(position).get("pbDriverID");

		    }

			 public void onNothingSelected(AdapterView<?> arg0) {
			}
		});	  
}
 
 /**
  * The script depends on the connection kind passed in: "NETWORK" uses GetPrinterTypeNetwork.php,
  * anything else uses GetPrinterType.php. The preselected row is the one whose ReferCode matches
  * rPrinterType.
  */
 private void doGetPrinterType() {
	  Integer intMaxItem=0;
 		String strType = "GetPrinterType.php";
 		if (rPrinterCon.equals("NETWORK")) {
     		strType = "GetPrinterTypeNetwork.php";
 		}
          
 	  List<String> lstSpnPrinterType = new ArrayList<String>();
	  String url = DefaultBaseUrl + "/Scripts/"+strType;   
 	  List<NameValuePair> params = new ArrayList<NameValuePair>();
       params.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
      try {
	    JSONArray data = new JSONArray(Utils.getJSONUrl(url,params));
	    arrPrinterType = new ArrayList<HashMap<String, String>>();
	    intMaxItem = data.length();
	    for(int i = 0; i < intMaxItem; i++){
	        JSONObject c = data.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
      	    map.put("ptReferCode",c.getString("ReferCode")); 
	   		map.put("ptReferDesc",c.getString("ReferDesc")); 
      	    arrPrinterType.add(map); 
    	    lstSpnPrinterType.add(arrPrinterType.get(i).get("ptReferDesc")); 
    	    System.out.println("rPrinterType=" + rPrinterType);
    	    System.out.println("arrPrinterType=" + arrPrinterType.get(i).get("ptReferCode"));
      	    if (rPrinterType.matches(arrPrinterType.get(i).get("ptReferCode"))) { 
      		    potPrinterType = i;
      	    }
  	    }  
    } catch  (JSONException e) {
	    	Utils.doNetworkBroken(this);
    }
    
    ArrayAdapter<String> adaPrinterType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,lstSpnPrinterType);
    adaPrinterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spnPrinterType.setAdapter(adaPrinterType);	   	
    spnPrinterType.setSelection(potPrinterType);		
     	
    spnPrinterType.setOnItemSelectedListener(new OnItemSelectedListener() {
		 public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
			 
           // The selected type controls which address fields are visible. Code "3" shows the IP
           // row, and code "4" shows the MAC rows used by the Bluetooth picker. Any other code
           // hides both, and onPrintTest then does nothing for that type.
           _strPrinterType = arrPrinterType.get(position).get("ptReferCode");
           if (arrPrinterType.get(position).get("ptReferCode").equals("3")) {
           	pttLinearLayout.setVisibility(View.VISIBLE);
           } else {
           	pttLinearLayout.setVisibility(View.GONE);
           	
           }
           if (arrPrinterType.get(position).get("ptReferCode").equals("4")) {
            	macLinearLayout.setVisibility(View.VISIBLE);
            	macDescLinearLayout.setVisibility(View.VISIBLE);
            } else {
            	macLinearLayout.setVisibility(View.GONE);
            	macDescLinearLayout.setVisibility(View.GONE);
            	
            }
		}

			 public void onNothingSelected(AdapterView<?> arg0) {
			}
		});	  
}

 }
