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

public class KDS extends AppCompatActivity {

	private ListView kdv12ListView;
	private ArrayAdapter kdv12Adapter;
	
	private ListView kdv13ListView;
	private ArrayAdapter kdv13Adapter;

	private int otRecordItem12;
	private int otRecordItem13;
	private int otRecordItem14;

	private String DefaultBaseUrl;
	private String DefaultDatabaseName;

	/**
	 * Loads one order's lines for one department into the kdv12 list. Each row shows the product
	 * text, is struck through in red when its quantity is "0", and is checked when the server
	 * marks it served. Tapping a row sends the new served flag back.
	 */
	private void doGetOrderItem12(final String strOrderID, final String strDepartmentID) {
		kdv12ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String strMixLine = "";

		//===== Get Data from URL =====
		String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		urlParameters.add(new BasicNameValuePair("sDocNo", strOrderID));
		urlParameters.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

		// Start with zero-length arrays so the adapter and the check loop below still have
		// something to walk when the fetch fails.
		otRecordItem12 = 0;
		String[] otProductName = new String[otRecordItem12];
		String[] otItemNo = new String[otRecordItem12];
		String[] otQty = new String[otRecordItem12];
		Boolean[] otItemServ = new Boolean[otRecordItem12];

		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(url, urlParameters));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

			// The row count is kept in a field so the caller can show it next to the order type
			// once this method returns.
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

				String strOption = Utils.doOptionMix(
											strOptionName1,strOptionName2,strOptionName3,
											strOptionName4,strOptionName5,strOptionName6
										);

				//====== Mix Product Name ======
				if(!strOption.isEmpty()) {
					// The text is product name, then the choice mix, then " x " and the quantity,
					// then any options. A remark goes on its own line, e.g. "... x 2\n * no ice".
					otProductName[i] = strProductName + strOption;
				}else{
					otProductName[i] = strProductName;
				}
				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
				}

				strMixLine += otProductName[i] + "\n";

				otItem[i] = arrOrderView.get(i).get("otItem");
				otItemNo[i] = arrOrderView.get(i).get("otItemNo");

				String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
				// Only the exact string "1" counts as served. "0", an empty string or any other
				// value leaves the row unchecked.
				if(strItemServ.equals("1")){
					otItemServ[i] = true;
				}else{
					otItemServ[i] = false;
				}

			}// End for

		} catch (JSONException e) {
			// If the response does not parse as a JSON array, the arrays keep the zero length set
			// above, so the list comes out empty and otRecordItem12 stays 0.
			Utils.doNetworkBroken(KDS.this);
		}

		// These copies exist because the arrays are reassigned inside the try, so the anonymous
		// classes below cannot capture the originals.
		final String[] finalOtQty = otQty;
		final Boolean[] finalOtItemServ = otItemServ;

		kdv12Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view;

				// Quantity is compared as text, so only a literal "0" is struck through.
				if (finalOtQty[position].equals("0")) {
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					// Reset colour and flags on every other row, because a reused row view may
					// still carry the red strike-through from an earlier position.
					tv.setTextColor(Color.BLACK);
					tv.setPaintFlags(0);
				}

				return view;
			}
		};

		kdv12ListView.setAdapter(kdv12Adapter);

		// Restore the served state from the server as checked rows once the adapter is set.
		for(int index = 0; index < otProductName.length; ++index) {
			if (finalOtItemServ[index]) {
				kdv12ListView.setSelection(index);
				kdv12ListView.setItemChecked(index, true);
			}
		}

		// Same array as finalOtItemServ, so the value sent below is the one just stored.
		final Boolean[] finalOtItemServ1 = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		kdv12ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The net effect is that the row and the stored flag both end in the state the row
				// had when this handler began. For example, checked becomes unchecked, the flag is
				// set to true, and the row is set back to checked.
				CheckedTextView c = (CheckedTextView) view;
				c.setChecked(!c.isChecked());
				finalOtItemServ[position] = !c.isChecked();
				c.setChecked(finalOtItemServ[position]);
				doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
				doVibrator();
			}
		});

	}

	/**
	 * Fills the kdv13 order card headers and wires its close, play and print buttons for one order
	 * and department.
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

		TextView kdv13OrderNo = (TextView) findViewById(R.id.kdv13OrderNo);
		TextView kdv13TableName = (TextView) findViewById(R.id.kdv13TableName);
		TextView kdv13DepartmentName = (TextView) findViewById(R.id.kdv13DepartmentName);
		TextView kdv13DateTime = (TextView) findViewById(R.id.kdv13DateTime);
		TextView kdv13OrderType = (TextView) findViewById(R.id.kdv13OrderType);
		TextView kdv13UserName = (TextView) findViewById(R.id.kdv13UserName);
		final ImageView kdv13Close = (ImageView) findViewById(R.id.kdv13Close);
		ImageView kdv13Play = (ImageView) findViewById(R.id.kdv13Play);
		final ImageView kdv13Print = (ImageView) findViewById(R.id.kdv13Print);

		// The person count is shown only when it is not "0", e.g. table "T5" with "4" gives
		// "T5(4)".
		if (!kdPersonQTY.equals("0")) {
			kdv13TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv13TableName.setText(kdTableName);
		}
		kdv13OrderNo.setText(kdOrderID);
		kdv13DepartmentName.setText(kdDepartment);
		kdv13DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
		kdv13UserName.setText(kdUserName);

		// This must run before the order type line, because it sets otRecordItem13, which that
		// line shows.
		doGetOrderItem13(kdOrderID, kdDepartmentID);

		kdv13OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem13) + ")");

		kdv13Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing marks this order's department as served with "Y" and then redraws the
				// orders.
				doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
				doShowOrder();
			}
		});

		kdv13Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSpeakItem(kdOrderID,kdDepartmentID);
			}
		});

		kdv13Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
				// Printing also closes the card, so a printed order is marked served in the same
				// step.
				kdv13Close.performClick();
			}
		});
	}

	/**
	 * Same load, render and click handling as doGetOrderItem12, but for the kdv13 list and count.
	 */
	private void doGetOrderItem13(final String strOrderID, final String strDepartmentID) {
		kdv13ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String strMixLine = "";

		//===== Get Data from URL =====
		String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		urlParameters.add(new BasicNameValuePair("sDocNo", strOrderID));
		urlParameters.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

		// Zero-length arrays keep the adapter and the check loop valid when the fetch or parse
		// fails.
		otRecordItem13 = 0;
		String[] otProductName = new String[otRecordItem13];
		String[] otItemNo = new String[otRecordItem13];
		String[] otQty = new String[otRecordItem13];
		Boolean[] otItemServ = new Boolean[otRecordItem13];

		try {
			JSONArray data = new JSONArray(Utils.getJSONUrl(url, urlParameters));
			final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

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
				if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
					otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
				}

				strMixLine += otProductName[i] + "\n";

				otItem[i] = arrOrderView.get(i).get("otItem");
				otItemNo[i] = arrOrderView.get(i).get("otItemNo");

				// Only "1" marks a row as served.
				String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
				if(strItemServ.equals("1")){
					otItemServ[i] = true;
				}else{
					otItemServ[i] = false;
				}

			}// End for

		} catch (JSONException e) {
			Utils.doNetworkBroken(KDS.this);
		}

		// The arrays are reassigned in the try, so these copies are what the anonymous classes
		// capture.
		final String[] finalOtQty = otQty;
		final Boolean[] finalOtItemServ = otItemServ;
		kdv13Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view;

				if (finalOtQty[position].equals("0")) {
					tv.setTextColor(Color.RED);
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					// Clear the red strike-through that a reused row view may still carry.
					tv.setTextColor(Color.BLACK);
					tv.setPaintFlags(0);
				}

				return view;
			}
		};

		kdv13ListView.setAdapter(kdv13Adapter);

		for(int index = 0; index < otProductName.length; ++index){
			if(finalOtItemServ[index]){
				kdv13ListView.setSelection(index);
				kdv13ListView.setItemChecked(index,true );
			}
		}

		// This aliases finalOtItemServ, so the update sends the flag just stored.
		final Boolean[] finalOtItemServ1 = otItemServ;
		final String[] finalOtItemNo = otItemNo;
		kdv13ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row and the flag both end in the checked state the row had when the handler
				// was entered.
				CheckedTextView c	= (CheckedTextView) view;
				c.setChecked(!c.isChecked());
				finalOtItemServ[position] = !c.isChecked();
				c.setChecked(finalOtItemServ[position]);
				doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ1[position]);
				doVibrator();

			}
		});

	}

	/**
	 * Fills the kdv14 order card and wires its buttons, the same way as doBuildItem13.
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

		TextView kdv14OrderNo = (TextView) findViewById(R.id.kdv14OrderNo);
		TextView kdv14TableName = (TextView) findViewById(R.id.kdv14TableName);
		TextView kdv14DepartmentName = (TextView) findViewById(R.id.kdv14DepartmentName);
		TextView kdv14DateTime = (TextView) findViewById(R.id.kdv14DateTime);
		TextView kdv14OrderType = (TextView) findViewById(R.id.kdv14OrderType);
		TextView kdv14UserName = (TextView) findViewById(R.id.kdv14UserName);
		final ImageView kdv14Close = (ImageView) findViewById(R.id.kdv14Close);
		ImageView kdv14Play = (ImageView) findViewById(R.id.kdv14Play);
		final ImageView kdv14Print = (ImageView) findViewById(R.id.kdv14Print);

		if (!kdPersonQTY.equals("0")) {
			kdv14TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
		} else {
			kdv14TableName.setText(kdTableName);
		}
		kdv14OrderNo.setText(kdOrderID);
		kdv14DepartmentName.setText(kdDepartment);
		kdv14DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
		kdv14UserName.setText(kdUserName);

		// This must come before the order type line, which shows otRecordItem14 as set by this
		// call.
		doGetOrderItem14(kdOrderID, kdDepartmentID);

		kdv14OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem14) + ")");

		kdv14Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
				doShowOrder();
			}
		});

		kdv14Play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSpeakItem(kdOrderID,kdDepartmentID);
			}
		});

		kdv14Print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
				// Printing also marks the order served and redraws the orders, through the close
				// button.
				kdv14Close.performClick();
			}
		});

	}

}
