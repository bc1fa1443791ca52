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
 * Activity that shows orders in panels numbered 10, 11 and 12. Each panel has its own list,
 * adapter and item count field, and these fields are overwritten on every rebuild.
 */
public class KDS extends AppCompatActivity {

    private String DefaultBaseUrl;
    private String DefaultDatabaseName;

    /**
     * Item counts for each panel. They are set by doGetOrderItem1x and read afterwards by the
     * matching doBuildItem1x, so the fetch must run first.
     */
    private int otRecordItem10, otRecordItem11, otRecordItem12;

    private ArrayAdapter kdv10Adapter, kdv11Adapter;

    private ListView kdv10ListView, kdv11ListView;

    /**
     * Loads one order's lines for one department into panel 10 and syncs each line's checked state
     * with its served flag on the server.
     */
    private void doGetOrderItem10(String strOrderID, String strDepartmentID) {
        kdv10ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String var_otOptionName4 = "otOptionName4";
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset first so a fetch that fails to parse leaves a count of 0, not the previous order's
        // count.
        otRecordItem10 = 0;
        // Empty arrays let the adapter and loops below run with zero rows when the response cannot
        // be parsed.
        String[] otProductName = {};
        String[] otItemNo = {};
        String[] otQty = {};
        Boolean[] otItemServ = {};

        try {
            // Every key read below uses getString, so a missing key throws JSONException and ends
            // the loop at that row.
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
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

                // The quantity is kept separately because the adapter uses it to mark cancelled
                // lines.
                otQty[i] = arrOrderView.get(i).get("otQty");
                // Label is name, then the choice text, then " x " and the quantity. For example,
                // an order quantity of 2 gives "...x 2". Options are appended after that and a
                // remark goes on its own line after " * ".
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(var_otOptionName4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine += otProductName[i] + "\n";
                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only the exact string "1" counts as served. Any other value, including an empty
                // one, leaves the line unchecked.
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
        }

        // Anonymous classes can only capture effectively final locals, and otQty is reassigned
        // inside the try.
        final String[] finalOtQty = otQty;
        kdv10Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Cancelled items (quantity 0) are shown red and struck through
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        kdv10ListView.setAdapter(kdv10Adapter);
        // Checks every served line. Because setSelection runs for each one, the list ends up
        // positioned at the last served line.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv10ListView.setSelection(i);
                kdv10ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // This is the same array as finalOtItemServ, so the value sent is the one just stored
        // below.
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv10ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // In multiple-choice mode the ListView has already toggled the row before this
                // runs. The two flips below cancel out, so click is the state the user just
                // produced.
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());

                Boolean click = !check.isChecked();

                check.setChecked(click);
                finalOtItemServ[position] = click;

                // Pushes the new served flag for this one item to the server on every tap.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Fills panel 11's header, loads its items and rewires its buttons. Listeners are replaced on
     * each call, so they always refer to the current order.
     */
    private void doBuildItem11(final int i, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, final String kdDMY, final String kdOrderType, String kdUserName, final String kdPersonQTY, String kdPrint) {

        TextView kdv11OrderNo = (TextView) findViewById(R.id.kdv11OrderNo);
        TextView kdv11TableName = (TextView) findViewById(R.id.kdv11TableName);
        TextView kdv11DepartmentName = (TextView) findViewById(R.id.kdv11DepartmentName);
        TextView kdv11DateTime = (TextView) findViewById(R.id.kdv11DateTime);
        TextView kdv11OrderType = (TextView) findViewById(R.id.kdv11OrderType);
        TextView kdv11UserName = (TextView) findViewById(R.id.kdv11UserName);

        ImageView kdv11Close = (ImageView) findViewById(R.id.kdv11Close);
        ImageView kdv11Play = (ImageView) findViewById(R.id.kdv11Play);
        ImageView kdv11Print = (ImageView) findViewById(R.id.kdv11Print);

        // A person count of "0" hides the count. Otherwise it is appended, as in "T5(4)".
        if (!kdPersonQTY.equals("0")) {
            kdv11TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv11TableName.setText(kdTableName);
        }
        kdv11OrderNo.setText(kdOrderID);
        kdv11DepartmentName.setText(kdDepartment);
        kdv11DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv11UserName.setText(kdUserName);

        // Must run before the next line, which shows the item count this call sets.
        doGetOrderItem11(kdOrderID, kdDepartmentID);
        kdv11OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem11) + ")");

        // Close button: mark the order served and refresh
        kdv11Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        kdv11Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Printing reuses the close button's handler, so a print also marks the order served and
        // refreshes the display.
        final ImageView kdv11Close1 = kdv11Close;
        kdv11Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                kdv11Close1.performClick();
            }
        });
    }

    /**
     * Same as doGetOrderItem10, but for panel 11's list, adapter and count.
     */
    private void doGetOrderItem11(String strOrderID, String strDepartmentID) {
        kdv11ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String var_otOptionName4 = "otOptionName4";
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset so a parse failure shows a count of 0 instead of a stale one.
        otRecordItem11 = 0;
        // Empty arrays give an empty list when the response cannot be parsed.
        String[] otProductName = {};
        String[] otItemNo = {};
        String[] otQty = {};
        Boolean[] otItemServ = {};

        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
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
                // Built the same way as panel 10: name, choice text, " x " and quantity, then
                // options, then a remark on its own line after " * ".
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(var_otOptionName4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine += otProductName[i] + "\n";
                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only "1" marks the line as served and checked.
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
        }

        // A final copy is needed because otQty is reassigned inside the try.
        final String[] finalOtQty = otQty;
        kdv11Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Cancelled items (quantity 0) are shown red and struck through
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        kdv11ListView.setAdapter(kdv11Adapter);
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv11ListView.setSelection(i);
                kdv11ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        // This aliases finalOtItemServ, so the update sends the value just stored.
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv11ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The ListView has already toggled this row. The double flip leaves that state in
                // place and copies it into click.
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());

                Boolean click = !check.isChecked();

                check.setChecked(click);
                finalOtItemServ[position] = click;

                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Fills panel 12's header, loads its items and rewires its buttons. The order ID and
     * department are captured per call.
     */
    private void doBuildItem12(final int i, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, final String kdDMY, final String kdOrderType, String kdUserName, final String kdPersonQTY, String kdPrint) {

        TextView kdv12OrderNo = (TextView) findViewById(R.id.kdv12OrderNo);
        TextView kdv12TableName = (TextView) findViewById(R.id.kdv12TableName);
        TextView kdv12DepartmentName = (TextView) findViewById(R.id.kdv12DepartmentName);
        TextView kdv12DateTime = (TextView) findViewById(R.id.kdv12DateTime);
        TextView kdv12OrderType = (TextView) findViewById(R.id.kdv12OrderType);
        TextView kdv12UserName = (TextView) findViewById(R.id.kdv12UserName);

        ImageView kdv12Close = (ImageView) findViewById(R.id.kdv12Close);
        ImageView kdv12Play = (ImageView) findViewById(R.id.kdv12Play);
        ImageView kdv12Print = (ImageView) findViewById(R.id.kdv12Print);

        // The person count is shown only when it is not "0".
        if (!kdPersonQTY.equals("0")) {
            kdv12TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv12TableName.setText(kdTableName);
        }
        kdv12OrderNo.setText(kdOrderID);
        kdv12DepartmentName.setText(kdDepartment);
        kdv12DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv12UserName.setText(kdUserName);

        // Sets otRecordItem12, which the next line displays, so the order of these two calls
        // matters.
        doGetOrderItem12(kdOrderID, kdDepartmentID);
        kdv12OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem12) + ")");

        // Close button: mark the order served and refresh
        kdv12Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Y" marks the whole order served for this department before the display is
                // refreshed.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        kdv12Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        // Print triggers close through performClick, so printing also marks the order served and
        // refreshes.
        final ImageView kdv12Close1 = kdv12Close;
        kdv12Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                kdv12Close1.performClick();
            }
        });
    }

}
