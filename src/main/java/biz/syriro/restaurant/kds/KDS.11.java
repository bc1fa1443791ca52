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
 * Kitchen display screen. Panels 14, 15 and 16 each keep their own row count, adapter and list,
 * and are filled by parallel methods.
 */
public class KDS extends AppCompatActivity {

    /**
     * Row count of the last fetch for each panel. It is 0 after a failed fetch.
     */
    private int otRecordItem14;
    private int otRecordItem15;
    private int otRecordItem16;

    private ArrayAdapter kdv14Adapter;
    private ListView kdv14ListView;
    private ArrayAdapter kdv15Adapter;
    private ListView kdv15ListView;

    private String DefaultBaseUrl;
    private String DefaultDatabaseName;

    //======================================================================================================================================

    //Build JSONArray Order Items
    private void doGetOrderItem14(final String strOrderID, final String strDepartmentID) {

        // Loads one order's lines for one department into panel 14 and restores each line's served
        // tick from the server. A click on a line sends its new served state back.
        // doGetOrderItem15 is a copy of this method for panel 15, so changes must be kept in step.
        kdv14ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ArrayList<HashMap<String, String>> arrOrderView;

        String strProductName;
        String strOptionName1;
        String strOptionName2;
        String strOptionName3;
        String strOptionName4;
        String strOptionName5;
        String strOptionName6;
        String strOption;
        String strMixLine = "";
        String strItemServ;

        String [] otProductName;
        final String [] otItem;
        String [] otItemNo;
        String [] otQty;
        Boolean [] otItemServ;

        int i;

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> Param = new ArrayList<NameValuePair>();
        Param.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        Param.add(new BasicNameValuePair("sDocNo", strOrderID));
        Param.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset before the fetch so that a failure before sizing leaves an empty list, a count of
        // 0 and loops that run zero times.
        otRecordItem14 = 0;
        otProductName = new String [0];
        otItemNo = new String [0];
        otQty = new String [0];
        otItemServ = new Boolean [0];

        // JSON parameter
        JSONArray json;
        try {
            // getString throws JSONException when any listed key is missing from a row. That lands
            // in the catch below, just as a malformed reply does.
            json = new JSONArray(Utils.getJSONUrl(url, Param));
            arrOrderView = new ArrayList<HashMap<String, String>>();

            otRecordItem14 = json.length();
            otProductName = new String [json.length()];
            otItem = new String [json.length()];
            otItemNo = new String [json.length()];
            otQty = new String [json.length()];
            otItemServ = new Boolean [json.length()];

            for (i = 0; i < json.length(); i++) {
                JSONObject c = json.getJSONObject(i);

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
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                // Line text is the product name, then the choice mix, then " x " and the quantity.
                // For example, "Tea" with quantity "2" gives "Tea" + mix + " x 2". Options are
                // appended next, and a remark goes last on its own line after " * ".
                strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) +" x " + arrOrderView.get(i).get("otQty");

                strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                //Select Remark
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only the exact string "1" marks a line as served. Any other value, including
                // "true", is treated as not served.
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }

            } //--for-i--

        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
        }

        // The arrays are reassigned inside the try, so the anonymous adapter and listener need
        // these final aliases. finalOtItemServ is the same array as otItemServ, so a click updates
        // the state this method loaded.
        final String [] finalOtQty = otQty;
        final String [] finalOtItemNo = otItemNo;
        final Boolean [] finalOtItemServ = otItemServ;

        //List View
        kdv14Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Only the exact string "0" counts as a zero quantity. A value such as "0.00" is
                // drawn in black without a strike.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Rows are recycled through convertView, so the strike-through must be cleared
                    // here. Without that, a reused row that once showed a zero quantity would stay
                    // struck out. This also clears every other paint flag.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        kdv14ListView.setAdapter(kdv14Adapter);

        // Reapplies the served state from the server after the adapter is set. setSelection
        // scrolls, so the list ends positioned at the last served line.
        for (i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv14ListView.setSelection(i);
                kdv14ListView.setItemChecked(i, true);
            }
        }

        kdv14ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                CheckedTextView check = (CheckedTextView) view;

                // On entry the list, in multiple-choice mode, has already toggled this row's
                // checked state. These three lines leave the view as it was on entry and set click
                // to that new state. Changing any one of them makes the stored and sent value the
                // opposite of what the row shows.
                check.setChecked(!check.isChecked());
                boolean click = !check.isChecked();
                check.setChecked(click);

                finalOtItemServ[position] = click;
                // The item number, not the list position, identifies the line to the server. The
                // array index matches the position because rows are kept in reply order.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);

                //Vibrator
                doVibrator();

            } //--onItemClick--
        });

    } //--doGetOrderItem14--

    //======================================================================================================================================

    //Build UI Item
    private void doBuildItem15(int u, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {

        // Fills header panel 15 for one order and department, then loads its lines. The handlers
        // capture kdOrderID and kdDepartmentID, so each button acts on the order shown when this
        // was last called.
        TextView kdv15OrderNo = (TextView) findViewById(R.id.kdv15OrderNo);
        TextView kdv15TableName = (TextView) findViewById(R.id.kdv15TableName);
        TextView kdv15DepartmentName = (TextView) findViewById(R.id.kdv15DepartmentName);
        TextView kdv15DateTime = (TextView) findViewById(R.id.kdv15DateTime);
        TextView kdv15OrderType = (TextView) findViewById(R.id.kdv15OrderType);
        TextView kdv15UserName = (TextView) findViewById(R.id.kdv15UserName);
        final ImageView kdv15Close = (ImageView) findViewById(R.id.kdv15Close);
        final ImageView kdv15Play = (ImageView) findViewById(R.id.kdv15Play);
        final ImageView kdv15Print = (ImageView) findViewById(R.id.kdv15Print);

        // A person count of "0" hides the parentheses. Otherwise "T5" with "4" shows "T5(4)".
        if (!kdPersonQTY.equals("0")) {
            kdv15TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv15TableName.setText(kdTableName);
        }
        kdv15OrderNo.setText(kdOrderID);
        kdv15DepartmentName.setText(kdDepartment);
        kdv15DateTime.setText(getText(R.string.date) +" "+ kdDMY);
        kdv15UserName.setText(kdUserName);

        //Build JSONObject Items
        doGetOrderItem15(kdOrderID, kdDepartmentID);

        // Must follow doGetOrderItem15, which sets otRecordItem15 to the number of rows just
        // fetched. Example: type "Dine in" with 3 rows shows "Dine in (3)".
        kdv15OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem15) + ")");

        kdv15Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // "Y" marks the whole department for this order as done. doShowOrder then rebuilds
                // the screen, so this panel is replaced.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();

            }
        });

        kdv15Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doSpeakItem(kdOrderID, kdDepartmentID);

            }
        });

        kdv15Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // After printing, this runs the close handler, which marks the department "Y" and
                // reloads the orders. Every print therefore also closes the ticket.
                kdv15Close.performClick();

            }
        });

    } //--doBuildItem15--

    //======================================================================================================================================

    //Build JSONArray Order Items
    private void doGetOrderItem15(final String strOrderID, final String strDepartmentID) {

        kdv15ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final ArrayList<HashMap<String, String>> arrOrderView;

        String strProductName;
        String strOptionName1;
        String strOptionName2;
        String strOptionName3;
        String strOptionName4;
        String strOptionName5;
        String strOptionName6;
        String strOption;
        String strMixLine = "";
        String strItemServ;

        String [] otProductName;
        final String [] otItem;
        String [] otItemNo;
        String [] otQty;
        Boolean [] otItemServ;

        int i;

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> Param = new ArrayList<NameValuePair>();
        Param.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        Param.add(new BasicNameValuePair("sDocNo", strOrderID));
        Param.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset before the fetch so that a failure before sizing leaves panel 15 empty with a
        // count of 0.
        otRecordItem15 = 0;
        otProductName = new String [0];
        otItemNo = new String [0];
        otQty = new String [0];
        otItemServ = new Boolean [0];

        // JSON parameter
        JSONArray json;
        try {
            json = new JSONArray(Utils.getJSONUrl(url, Param));
            arrOrderView = new ArrayList<HashMap<String, String>>();

            otRecordItem15 = json.length();
            otProductName = new String [json.length()];
            otItem = new String [json.length()];
            otItemNo = new String [json.length()];
            otQty = new String [json.length()];
            otItemServ = new Boolean [json.length()];

            for (i = 0; i < json.length(); i++) {
                JSONObject c = json.getJSONObject(i);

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
                map.put("otOptionName4", c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) +" x " + arrOrderView.get(i).get("otQty");

                strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                //Select Remark
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only "1" counts as served. Everything else, including a blank value, loads
                // unticked.
                if (strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }

            } //--for-i--

        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
        }

        final String [] finalOtQty = otQty;
        final String [] finalOtItemNo = otItemNo;
        final Boolean [] finalOtItemServ = otItemServ;

        //List View
        kdv15Adapter = new ArrayAdapter(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Clearing the flags is needed because recycled rows would otherwise keep an
                    // earlier strike-through.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };
        kdv15ListView.setAdapter(kdv15Adapter);

        // Restores the server's served ticks. The final position is the last served line because
        // each setSelection moves the list.
        for (i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv15ListView.setSelection(i);
                kdv15ListView.setItemChecked(i, true);
            }
        }

        kdv15ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
                CheckedTextView check = (CheckedTextView) view;

                // Same as the panel 14 handler. The list has already toggled the row, so click
                // ends up as the row's new checked state and the view is left unchanged.
                check.setChecked(!check.isChecked());
                boolean click = !check.isChecked();
                check.setChecked(click);

                finalOtItemServ[position] = click;
                // Sends the new served state keyed by item number. The list position equals the
                // array index because rows keep the server's order.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);

                //Vibrator
                doVibrator();

            } //--onItemClick--
        });

    } //--doGetOrderItem15--

    //======================================================================================================================================

    //Build UI Item
    private void doBuildItem16(int u, String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {

        // Panel 16 header, built the same way as panel 15. Its count comes from otRecordItem16,
        // which only doGetOrderItem16 sets.
        TextView kdv16OrderNo = (TextView) findViewById(R.id.kdv16OrderNo);
        TextView kdv16TableName = (TextView) findViewById(R.id.kdv16TableName);
        TextView kdv16DepartmentName = (TextView) findViewById(R.id.kdv16DepartmentName);
        TextView kdv16DateTime = (TextView) findViewById(R.id.kdv16DateTime);
        TextView kdv16OrderType = (TextView) findViewById(R.id.kdv16OrderType);
        TextView kdv16UserName = (TextView) findViewById(R.id.kdv16UserName);
        final ImageView kdv16Close = (ImageView) findViewById(R.id.kdv16Close);
        final ImageView kdv16Play = (ImageView) findViewById(R.id.kdv16Play);
        final ImageView kdv16Print = (ImageView) findViewById(R.id.kdv16Print);

        // Person count "0" shows the table name alone. Any other value is appended in parentheses.
        if (!kdPersonQTY.equals("0")) {
            kdv16TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv16TableName.setText(kdTableName);
        }
        kdv16OrderNo.setText(kdOrderID);
        kdv16DepartmentName.setText(kdDepartment);
        kdv16DateTime.setText(getText(R.string.date) +" "+ kdDMY);
        kdv16UserName.setText(kdUserName);

        //Build JSONObject Items
        doGetOrderItem16(kdOrderID, kdDepartmentID);

        // Must follow doGetOrderItem16, which sets otRecordItem16. The count shown is the number
        // of rows in the last fetch.
        kdv16OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem16) + ")");

        kdv16Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();

            }
        });

        kdv16Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doSpeakItem(kdOrderID, kdDepartmentID);

            }
        });

        kdv16Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Printing also closes the ticket through the close handler, which marks it "Y"
                // and calls doShowOrder.
                kdv16Close.performClick();

            }
        });

    } //--doBuildItem16--

    //======================================================================================================================================

}
