package biz.syriro.restaurant.kds;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kitchen display screen with numbered order panels. For one order and department, each panel
 * fills its header, lists the item lines and lets staff tick items as served.
 */
public class KDS extends AppCompatActivity {

	/**
	 * Row count from the last fetch for each panel. A build method reads it right after the fetch
	 * to show it in the order-type label. It is reset to 0 first, so a failed fetch shows 0.
	 */
	private int otRecordItem6 = 0;
	private int otRecordItem7 = 0;
	private int otRecordItem8 = 0;
	private ArrayAdapter kdv6Adapter;
	private ArrayAdapter kdv7Adapter;	
	private ListView kdv6ListView;
	private ListView kdv7ListView;
	private String DefaultBaseUrl;
	private String DefaultDatabaseName;

	/**
	 * Loads one department's lines of an order into panel 6. Each line's text, served tick and
	 * tick listener are rebuilt on every call.
	 */
	private void doGetOrderItem6(String strOrderID, String strDepartmentID) {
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

		// Empty arrays are set before the request. If parsing fails before the sized arrays are
		// made, the adapter and the tick loop below still get zero rows.
		otRecordItem6 = 0;
		otProductName = new String[0];
		otItemNo = new String[0];
		otQty = new String[0];
		otItemServ = new Boolean[0];
	
		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(strUrl, params));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map;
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

				otQty[i] = (String)arrOrderView.get(i).get("otQty");

				// Name, then whatever Utils.doChoiceMix returns, then the quantity. For example,
				// "Soup" with quantity "2" gives "Soup" + choice text + " x 2".
				strProductName = (String)arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + (String)arrOrderView.get(i).get("otQty");
				strOptionName1 = (String)arrOrderView.get(i).get("otOptionName1");
				strOptionName2 = (String)arrOrderView.get(i).get("otOptionName2");
				strOptionName3 = (String)arrOrderView.get(i).get("otOptionName3");
				strOptionName4 = (String)arrOrderView.get(i).get("otOptionName4");
				strOptionName5 = (String)arrOrderView.get(i).get("otOptionName5");
				strOptionName6 = (String)arrOrderView.get(i).get("otOptionName6");
				strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

				if (!strOption.isEmpty()) {
					otProductName[i] = strProductName + strOption;
				} else {
					otProductName[i] = strProductName;
				}

				// A remark goes on its own line under the item, e.g. "Soup x 2\n * no ice".
				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n" + " * " + (String)arrOrderView.get(i).get("otRemark");
				}
	
				strMixLine = strMixLine + otProductName[i] + "\n";
	
				otItem[i] = (String)arrOrderView.get(i).get("otItem");
				otItemNo[i] = (String)arrOrderView.get(i).get("otItemNo");

				// Only the exact string "1" counts as served. "0", an empty string or any other
				// value leaves the row unticked.
				String temp = (String)arrOrderView.get(i).get("otItemServ").toString();
				if (temp.equals("1")) {
					otItemServ[i] = true;
				} else {
					otItemServ[i] = false;
				}
			}
		} catch (JSONException e) {
			Utils.doNetworkBroken(this);
		}

		// otQty is reassigned above, so the anonymous adapter needs a final reference to capture.
		final String[] finalOtQty = otQty;
	
		ArrayAdapter itListAdapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				// Cancelled items (quantity 0) are shown red and struck through
				if (finalOtQty[position].equals("0")) {
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv.setTextColor(Color.BLACK);
					// Resetting to 0 drops every paint flag, not just the strike-through.
					tv.setPaintFlags(0);
				}
				return v;
			}
		};
	
		kdv6Adapter = itListAdapter;
		kdv6ListView.setAdapter(itListAdapter);

		// Restores ticks from the server's served state, so items already served show checked when
		// the panel opens.
		for (int i = 0; i < otProductName.length; i++) {
			if (otItemServ[i]) {
				kdv6ListView.setSelection(i);
				kdv6ListView.setItemChecked(i, true);
			}
		}

		// finalOtItemServ and finalOtItemServ1 are the same array. The value stored on a tap is
		// therefore the one sent to the server.
		final Boolean[] finalOtItemServ = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		final Boolean[] finalOtItemServ1 = otItemServ;

		kdv6ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				CheckedTextView chk = (CheckedTextView)view;
				// The two flips cancel out. click ends up equal to the row's check state on
				// entering the listener, which the list's multiple-choice mode has already toggled
				// for this tap.
				chk.setChecked(!chk.isChecked());
				Boolean click = !chk.isChecked();
				chk.setChecked(click);
				finalOtItemServ[position] = click;

				// Saves the new served state for this one item number, then gives haptic feedback.
				doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
				doVibrator();
			}
		});
	}	

	/**
	 * Same as doGetOrderItem6 but for panel 7. Its row count goes to otRecordItem7.
	 */
	private void doGetOrderItem7(String strOrderID, String strDepartmentID) {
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

		otRecordItem7 = 0;
		otProductName = new String[0];
		otItemNo = new String[0];
		otQty = new String[0];
		otItemServ = new Boolean[0];
	
		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(strUrl, params));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map;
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

				otQty[i] = (String)arrOrderView.get(i).get("otQty");

				strProductName = (String)arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + (String)arrOrderView.get(i).get("otQty");
				strOptionName1 = (String)arrOrderView.get(i).get("otOptionName1");
				strOptionName2 = (String)arrOrderView.get(i).get("otOptionName2");
				strOptionName3 = (String)arrOrderView.get(i).get("otOptionName3");
				strOptionName4 = (String)arrOrderView.get(i).get("otOptionName4");
				strOptionName5 = (String)arrOrderView.get(i).get("otOptionName5");
				strOptionName6 = (String)arrOrderView.get(i).get("otOptionName6");
				strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

				if (!strOption.isEmpty()) {
					otProductName[i] = strProductName + strOption;
				} else {
					otProductName[i] = strProductName;
				}

				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n" + " * " + (String)arrOrderView.get(i).get("otRemark");
				}

				strMixLine = strMixLine + otProductName[i] + "\n";
	
				otItem[i] = (String)arrOrderView.get(i).get("otItem");
				otItemNo[i] = (String)arrOrderView.get(i).get("otItemNo");

				String temp = (String)arrOrderView.get(i).get("otItemServ").toString();
				if (temp.equals("1")) {
					otItemServ[i] = true;
				} else {
					otItemServ[i] = false;
				}
			}
		} catch (JSONException e) {
			Utils.doNetworkBroken(this);
		}

		final String[] finalOtQty = otQty;
	
		ArrayAdapter itListAdapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v;
				// Cancelled items (quantity 0) are shown red and struck through
				if (finalOtQty[position].equals("0")) {
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					tv.setTextColor(Color.BLACK);
					tv.setPaintFlags(0);
				}
				return v;
			}
		};
	
		kdv7Adapter = itListAdapter;
		kdv7ListView.setAdapter(itListAdapter);

		for (int i = 0; i < otProductName.length; i++) {
			if (otItemServ[i]) {
				kdv7ListView.setSelection(i);
				kdv7ListView.setItemChecked(i, true);
			}
		}

		final Boolean[] finalOtItemServ = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		final Boolean[] finalOtItemServ1 = otItemServ;

		kdv7ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				CheckedTextView chk = (CheckedTextView)view;
				chk.setChecked(!chk.isChecked());
				Boolean click = !chk.isChecked();
				chk.setChecked(click);
				finalOtItemServ[position] = click;

				doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
				doVibrator();
			}
		});
	}	

	/**
	 * Fills panel 7's header, loads its items and wires the close, speak and print buttons for
	 * this order and department.
	 */
	private void doBuildItem7(int CreateView, String kdTableName, final String kdOrderID , final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
		TextView kdv7OrderNo = (TextView)findViewById(R.id.kdv7OrderNo);
		TextView kdv7TableName = (TextView)findViewById(R.id.kdv7TableName);
		TextView kdv7DepartmentName = (TextView)findViewById(R.id.kdv7DepartmentName);
		TextView kdv7DateTime = (TextView)findViewById(R.id.kdv7DateTime);
		TextView kdv7OrderType = (TextView)findViewById(R.id.kdv7OrderType);
		TextView kdv7UserName = (TextView)findViewById(R.id.kdv7UserName);

		final ImageView kdv7Close = (ImageView)findViewById(R.id.kdv7Close);
		ImageView kdv7Play = (ImageView)findViewById(R.id.kdv7Play);
		ImageView kdv7Print = (ImageView)findViewById(R.id.kdv7Print);

		// Guest count is shown in brackets unless it is exactly "0", e.g. table "T5" with "4"
		// shows "T5(4)". The comparison is on the string, so "00" would still be shown.
		if (!kdPersonQTY.equals("0")) {
			kdv7TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv7TableName.setText(kdTableName);
		}

		kdv7OrderNo.setText(kdOrderID);
		kdv7DepartmentName.setText(kdDepartment);
		kdv7DateTime.setText(this.getText(R.string.date).toString() + " " + kdDMY);
		kdv7UserName.setText(kdUserName);

		// Must run before the order-type label is set, because that label reads the count this
		// fetch leaves in otRecordItem7. For example, three lines give "Dine in (3)".
		doGetOrderItem7(kdOrderID, kdDepartmentID);

		kdv7OrderType.setText(kdOrderType + " " + "(" + String.valueOf(otRecordItem7) + ")");

		kdv7Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Marks this department's part of the order as done with "Y", then reloads the
				// order list so the panel is replaced.
				doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
				doShowOrder();
			}
		});
		
		kdv7Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doSpeakItem(kdOrderID, kdDepartmentID);
			}
		});				

		kdv7Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
				// Printing also closes the panel. performClick reuses the close handler, so the
				// order is marked done and the list reloaded after the print.
				kdv7Close.performClick();
			}
		});	
	}

	/**
	 * Same as doBuildItem7 but for panel 8. It loads items through doGetOrderItem8 and reads
	 * otRecordItem8 afterwards.
	 */
	private void doBuildItem8(int CreateView, String kdTableName, final String kdOrderID , final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
		TextView kdv8OrderNo = (TextView)findViewById(R.id.kdv8OrderNo);
		TextView kdv8TableName = (TextView)findViewById(R.id.kdv8TableName);
		TextView kdv8DepartmentName = (TextView)findViewById(R.id.kdv8DepartmentName);
		TextView kdv8DateTime = (TextView)findViewById(R.id.kdv8DateTime);
		TextView kdv8OrderType = (TextView)findViewById(R.id.kdv8OrderType);
		TextView kdv8UserName = (TextView)findViewById(R.id.kdv8UserName);

		final ImageView kdv8Close = (ImageView)findViewById(R.id.kdv8Close);
		ImageView kdv8Play = (ImageView)findViewById(R.id.kdv8Play);
		ImageView kdv8Print = (ImageView)findViewById(R.id.kdv8Print);

		if (!kdPersonQTY.equals("0")) {
			kdv8TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv8TableName.setText(kdTableName);
		}

		kdv8OrderNo.setText(kdOrderID);
		kdv8DepartmentName.setText(kdDepartment);
		kdv8DateTime.setText(this.getText(R.string.date).toString() + " " + kdDMY);
		kdv8UserName.setText(kdUserName);

		// Must run before the order-type label below, which shows the row count this call leaves
		// in otRecordItem8.
		doGetOrderItem8(kdOrderID, kdDepartmentID);

		kdv8OrderType.setText(kdOrderType + " " + "(" + String.valueOf(otRecordItem8) + ")");

		kdv8Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
				doShowOrder();
			}
		});
		
		kdv8Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doSpeakItem(kdOrderID, kdDepartmentID);
			}
		});				

		kdv8Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
				// Printing ends by running the close handler, so the order is marked done and the
				// list reloaded.
				kdv8Close.performClick();
			}
		});	
	}	
}
