/*
 * Fetches the current department's orders from a server script as a JSON array, copies each
 * order's fields into parallel arrays, and shows them through OrderRecallAdapter. doInitial runs
 * first because it reads server, user and department settings from shared preferences, builds the
 * base URL and binds the views that the later steps use. Tapping a row posts that order's ID and
 * department to an update script with the flag "N", then returns to the KDS screen, and the close
 * button returns there too. Index i in every kd array describes the same order, which is what lets
 * a clicked list position be mapped back to its order.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the department's orders and recalls the selected one
 * 
 */
public class OrderRecall extends Activity {

	/* Context */
	private SharedPreferences spfServerInfo;
	private SharedPreferences spfKDsInfo;
	private String DefaultUserName;
	private String DefaultPassword;
	private String DefaultAvatar;
	private String DefaultUserLevel;
	private String DefaultGroupName;
	private String DefaultServerType;
	private String DefaultServerName;
	private String DefaultDatabaseName;
	private String DefaultDepartmentID;
	private String DefaultAppRoot;
	private String DefaultBaseVer;
	/**
	 * Set in doInitial from the server name, app root and base version, and both server scripts
	 * are addressed relative to it.
	 */
	private String DefaultBaseUrl;
	private String DefaultCache;
	private String DefaultDeviceID;

	/* Layout */
	private ImageView IbtClose;
	private ListView lsvOrderRecall;

	/* Adapter */
	private OrderRecallAdapter adtOrderRecall;

	/* Structure */
	private ArrayList<HashMap<String, String>> arrOrderView;

	/* Variable */
	// Empty until the list loads: the adapter counts this one, also when the server can't be reached
	private String[] kdOrderID = {};
	/**
	 * Parallel to kdOrderID: each array gets one slot per JSON element, and index i in every one
	 * of them belongs to the same order.
	 */
	private String[] kdOrderType;
	private String[] kdTableNo;
	private String[] kdTableName;
	private String[] kdPersonQTY;
	private String[] kdDMY;
	private String[] kdOrderDate;
	private String[] kdUserName;
	private String[] kdDepartmentID;
	private String[] kdDepartment;
	private String[] kdTotalAmount;

	/* Temp */
	private int _intL1Count;
	/**
	 * Parsed from the stored user level string in doInitial.
	 */
	private Integer _intUserLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_recall);

		// doInitial must come first, because it sets DefaultBaseUrl and binds lsvOrderRecall and
		// IbtClose, which the next three calls dereference.
		doInitial();
		onClose();
		doGetOrderRecall();
		onItemClick();
	}

	private void doGetOrderRecall() {

		String strUrlServer = DefaultBaseUrl + "/Scripts/GetOrderServ.php";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sDepartmentID", DefaultDepartmentID));
		// The request carries the database name and department ID, so the reply lists only that
		// department's orders.
		String strJSON = Utils.getJSONUrl(strUrlServer, nameValuePairs);
		try {
			// A reply that isn't a JSON array, or an element missing any key read below, throws
			// JSONException and shows the network-broken notice instead.
			JSONArray jsonOrderList = new JSONArray(strJSON);
			arrOrderView = new ArrayList<HashMap<String, String>>();

			// Array
			kdOrderID = new String[jsonOrderList.length()];
			kdOrderType = new String[jsonOrderList.length()];
			kdTableNo = new String[jsonOrderList.length()];
			kdTableName = new String[jsonOrderList.length()];
			kdPersonQTY = new String[jsonOrderList.length()];
			kdDMY = new String[jsonOrderList.length()];
			kdOrderDate = new String[jsonOrderList.length()];
			kdUserName = new String[jsonOrderList.length()];
			kdDepartmentID = new String[jsonOrderList.length()];
			kdDepartment = new String[jsonOrderList.length()];
			kdTotalAmount = new String[jsonOrderList.length()];

			// Holds the number of orders from the last successful parse.
			_intL1Count = jsonOrderList.length();

			for (int i = 0; i < jsonOrderList.length(); i++) {
				JSONObject c = jsonOrderList.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("kdOrderID", c.getString("OrderID"));
				map.put("kdOrderType", c.getString("OrderType"));
				map.put("kdTableNo", c.getString("TableNo"));
				map.put("kdTableName", c.getString("TableName"));
				map.put("kdPersonQTY", c.getString("PersonQTY"));
				map.put("kdDMY", c.getString("DMY"));
				map.put("kdOrderDate", c.getString("DocDate"));
				map.put("kdUserName", c.getString("UserName"));
				map.put("kdDepartmentID", c.getString("DepartmentID"));
				map.put("kdDepartment", c.getString("Description"));
				map.put("kdTotalAmount", c.getString("TotalAmount"));

				arrOrderView.add(map);

				// Add to Array
				kdOrderID[i] = arrOrderView.get(i).get("kdOrderID");
				kdTableNo[i] = arrOrderView.get(i).get("kdTableNo");
				kdTableName[i] = arrOrderView.get(i).get("kdTableName");
				kdPersonQTY[i] = arrOrderView.get(i).get("kdPersonQTY");
				kdDMY[i] = arrOrderView.get(i).get("kdDMY");
				kdOrderDate[i] = arrOrderView.get(i).get("kdOrderDate");
				kdUserName[i] = arrOrderView.get(i).get("kdUserName");
				kdOrderType[i] = arrOrderView.get(i).get("kdOrderType");
				kdDepartmentID[i] = arrOrderView.get(i).get("kdDepartmentID");
				kdDepartment[i] = arrOrderView.get(i).get("kdDepartment");
				kdTotalAmount[i] = arrOrderView.get(i).get("kdTotalAmount");
			}
		} catch (JSONException e) {
			Utils.doNetworkBroken(OrderRecall.this);
		}

		// The adapter is built even after a parse failure, and with kdOrderID still empty the list
		// shows no rows. The second and fourth arguments land in the adapter's mTableNo and
		// mOrderDate, so rows show the table name and DMY values.
		adtOrderRecall = new OrderRecallAdapter(OrderRecall.this, kdOrderID, kdTableName, kdPersonQTY, kdDMY, kdOrderType, kdUserName, kdDepartmentID, kdDepartment);
		lsvOrderRecall.setAdapter(adtOrderRecall);
	}

	private void onItemClick() {
		lsvOrderRecall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent,View view, int position, long id) {
				System.out.println("Click=" + position);

				// position indexes the same arrays the adapter was built from, so the clicked
				// row's own order ID and department ID are sent.
				doUpdateKDsServ(kdOrderID[position], kdDepartmentID[position], "N");

				// Leaves straight after the post, and the list is not reloaded here.
				onBackPressed();
			}
		});
	}

	private void doUpdateKDsServ(String strOrderID, String strDepartmentID, String strServ) {
		String strUrlServer = DefaultBaseUrl + "/Scripts/UpdateKDsServ.php";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		nameValuePairs.add(new BasicNameValuePair("sOrderID", strOrderID));
		nameValuePairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));
		nameValuePairs.add(new BasicNameValuePair("sServAll", strServ));
		// The reply is only printed and its content is never checked, so the click handler goes
		// back whatever the server answered.
		String resultServer = Utils.getHttpPost(strUrlServer, nameValuePairs);
		System.out.println("resultServer=" + resultServer);
	}

	// Close button goes back
	// ===========================
	private void onClose() {
		IbtClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Forwards every key to the default handling, so Back still reaches onBackPressed.
		return super.onKeyDown(keyCode, event);
	}

	// onBackPressed
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity, then a new KDS activity is started with
		// zero-length transitions so the switch shows no animation.
		super.onBackPressed();
		// Back to KDS without animation
		Intent newActivity = new Intent(OrderRecall.this, KDS.class);
		startActivity(newActivity);
		overridePendingTransition(0, 0);
		finish();
	}

	// Variable
	private void doInitial() {
		// Hide the navigation bar
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Hide The Keyboard
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Clear layout-in-screen flag
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		// Don't touch outside
		this.setFinishOnTouchOutside(false);

		// Binding Server Info
		spfServerInfo = getSharedPreferences("RestaurantServerPref",
				MODE_PRIVATE);
		// Each setting falls back to its default when absent, for example server type "C" and
		// cache "0".
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		// Binding User Info
		SharedPreferences spfUserInfo = getSharedPreferences(
				"RestaurantUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		DefaultPassword = spfUserInfo.getString("prfPassword", "");
		DefaultAvatar = spfUserInfo.getString("prfAvatar", "");

		// Get Level
		String strUserLevel = spfUserInfo.getString("prfUserLevel", "0");
		DefaultUserLevel = strUserLevel;
		// A missing level defaults to "0", but a stored value that isn't a whole number makes
		// Integer.valueOf throw.
		_intUserLevel = Integer.valueOf(strUserLevel);

		// Read Department
		spfKDsInfo = getSharedPreferences("RestaurantKDsInfo", MODE_PRIVATE);
		// An unset department gives an empty ID, which is still sent as sDepartmentID.
		DefaultDepartmentID = spfKDsInfo.getString("prfDepartment", "");

		// Binding Variable
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();

		// Set Main URL
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;

		// Others
		lsvOrderRecall = findViewById(R.id.orrLstOrderRecall);
		// Views are bound here so onClose, doGetOrderRecall and onItemClick can use them.
		IbtClose = findViewById(R.id.orrIbtClose);
	}
}
