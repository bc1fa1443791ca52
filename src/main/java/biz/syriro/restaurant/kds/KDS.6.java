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
 * Activity for a kitchen display. Each numbered panel (4, 5, 6) has its own views and its own
 * order-line count field, filled by the matching build or get method.
 */
public class KDS extends AppCompatActivity {

    private ListView kdv4ListView;
    private ListView kdv5ListView;
    private ArrayAdapter kdv4Adapter;
    private ArrayAdapter kdv5Adapter;
    private String DefaultBaseUrl;
    private String DefaultDatabaseName;
    private int otRecordItem4 = 0;
    private int otRecordItem5 = 0;
    private int otRecordItem6 = 0;

    /**
     * Loads one order's lines for one department into panel 4. It stores the line count in
     * otRecordItem4 and restores each line's served check from the server.
     */
    private void doGetOrderItem4(String strOrderID, String strDepartmentID) {
        // Multiple-choice mode is needed so that setItemChecked below and row taps can keep
        // several rows checked at once.
        kdv4ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strUrlGetJS;
        strUrlGetJS = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        pairs.add(new BasicNameValuePair("sDocNo", strOrderID));
        pairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        Boolean[] otItemServ = {};
        String[] otItemNo = {};
        String[] otQty = {};

        // This is reset before the request, so a response that cannot be parsed leaves the count
        // at 0 rather than the previous order's count.
        otRecordItem4 = 0;
        final String strOptionKey4 = "otOptionName4";
        String[] otProductName = {};
        String[] otItem = {};

        String strMixLine = "";

        // If the response does not parse as a JSON array, every array stays empty. The adapter
        // then shows no rows and the checking loop does not run.
        try {
            JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(strUrlGetJS, pairs));

            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

            otRecordItem4 = jsonArray.length();
            otProductName = new String[jsonArray.length()];
            otItem = new String[jsonArray.length()];
            otItemNo = new String[jsonArray.length()];
            otQty = new String[jsonArray.length()];
            otItemServ = new Boolean[jsonArray.length()];

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HashMap<String, String> maps = new HashMap<>();

                maps.put("otItem", jsonObject.getString("Item"));
                maps.put("otItemNo", jsonObject.getString("ItemNo"));
                maps.put("otProductName", jsonObject.getString("ProductName"));
                maps.put("otQty", jsonObject.getString("OrderQty"));
                maps.put("otPrice", jsonObject.getString("OrderPrice"));
                maps.put("otChoiceValue1", jsonObject.getString("ChoiceValue1"));
                maps.put("otChoiceValue2", jsonObject.getString("ChoiceValue2"));
                maps.put("otChoiceValue3", jsonObject.getString("ChoiceValue3"));
                maps.put("otOptionName1", jsonObject.getString("OptionName1"));
                maps.put("otOptionName2", jsonObject.getString("OptionName2"));
                maps.put("otOptionName3", jsonObject.getString("OptionName3"));
                // getString throws JSONException when a key is absent, which sends control to the
                // catch below.
                maps.put(strOptionKey4, jsonObject.getString("OptionName4"));
                maps.put("otOptionName5", jsonObject.getString("OptionName5"));
                maps.put("otOptionName6", jsonObject.getString("OptionName6"));
                maps.put("otRemark", jsonObject.getString("Remark"));
                maps.put("otItemServ", jsonObject.getString("ItemServ"));

                arrOrderView.add(maps);
                otQty[i] = arrOrderView.get(i).get("otQty");
                // Label is name, then choice text, then " x " and quantity. For example,
                // ProductName "Tea" with OrderQty "2" gives "Tea" + choices + " x 2".
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(strOptionKey4);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);
                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A non-empty remark goes on its own line after " * ", e.g. "\n * no ice".
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only the exact string "1" counts as served. Any other value, including "true",
                // leaves the row unchecked.
                if (strItemServ.equals("1"))
                    otItemServ[i] = true;
                else
                    otItemServ[i] = false;
            }

        } catch (JSONException ex) {
            Utils.doNetworkBroken(this);
        }

        // This array is indexed by list position, in parallel with otProductName. Each row's
        // quantity must sit at the same index as its label.
        final String[] finalOtQty = otQty;
        kdv4Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView loTextView = (TextView) super.getView(position, convertView, parent);

                // Items with quantity 0 are shown in red and struck through
                if (finalOtQty[position].equals("0")) {
                    loTextView.setTextColor(Color.RED);
                    loTextView.setPaintFlags((loTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
                } else {
                    loTextView.setTextColor(Color.BLACK);
                    // Rows are reused through convertView, so a struck-through red row must be
                    // reset here. Setting the flags to 0 clears every paint flag, not just
                    // strike-through.
                    loTextView.setPaintFlags(0);
                }

                return loTextView;
            }
        };

        kdv4ListView.setAdapter(kdv4Adapter);
        // This restores the server's served state after the adapter is attached. Checks set before
        // setAdapter would not apply to these rows.
        for (int i=0; i< otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv4ListView.setSelection(i);
                kdv4ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv4ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The two setChecked calls cancel out. For an entry state s, the view goes to !s
                // and back to s, and loStatus ends equal to s. In multiple-choice mode the
                // ListView has already flipped the row before this listener runs, so s is the
                // state after the tap.
                CheckedTextView chkIco = (CheckedTextView) view;
                chkIco.setChecked(!chkIco.isChecked());
                boolean loStatus = false;
                loStatus = !chkIco.isChecked();
                chkIco.setChecked(loStatus);

                // finalOtItemServ and finalOtItemServ1 are the same array, so the value stored
                // here is the one sent on the next line.
                finalOtItemServ[position] = loStatus;

                // This sends the order ID, the line's ItemNo and the new served flag, so the
                // server state follows each tap.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Fills panel 5's fixed header views and buttons for one order and department.
     */
    private void doBuildItem5(int n, final String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, final String kdUserName, final String kdPersonQTY, String kdPrint){
        final TextView kdv5OrderNo = findViewById(R.id.kdv5OrderNo);
        final TextView kdv5TableName = findViewById(R.id.kdv5TableName);
        final TextView kdv5DepartmentName = findViewById(R.id.kdv5DepartmentName);
        final TextView kdv5DateTime = findViewById(R.id.kdv5DateTime);
        final TextView kdv5OrderType = findViewById(R.id.kdv5OrderType);
        final TextView kdv5UserName = findViewById(R.id.kdv5UserName);

        final ImageView kdv5Close = findViewById(R.id.kdv5Close);
        final ImageView kdv5Play  = findViewById(R.id.kdv5Play);
        final ImageView kdv5Print = findViewById(R.id.kdv5Print);

        // A person count of "0" is left out. Table "T5" with "4" persons shows "T5(4)".
        if (!kdPersonQTY.equals("0"))
            kdv5TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        else
            kdv5TableName.setText(kdTableName);

        kdv5OrderNo.setText(kdOrderID);
        kdv5DepartmentName.setText(kdDepartment);
        kdv5DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv5UserName.setText(kdUserName);

        // This must run before the order-type text below, because that text reads otRecordItem5,
        // which this call sets. For example, 3 lines show as "<type> (3)".
        doGetOrderItem5(kdOrderID, kdDepartmentID);

        kdv5OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem5) + ")");

        kdv5Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this order's department as served with "Y", then reloads the order
                // display.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });
        kdv5Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });
        kdv5Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Printing reuses the Close handler, so a printed order is also marked served and
                // the display is reloaded.
                kdv5Close.performClick();
            }
        });
    }

    /**
     * Same loading steps as panel 4, writing to kdv5ListView, kdv5Adapter and otRecordItem5.
     */
    private void doGetOrderItem5(String strOrderID, String strDepartmentID) {
        kdv5ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strUrlGetJS;
        strUrlGetJS = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        pairs.add(new BasicNameValuePair("sDocNo", strOrderID));
        pairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        Boolean[] otItemServ = {};
        String[] otItemNo = {};
        String[] otQty = {};

        // Reset first, so the header count shows 0 when the response cannot be parsed.
        otRecordItem5 = 0;
        final String strOptionKey4 = "otOptionName4";
        String[] otProductName = {};
        String[] otItem = {};

        String strMixLine = "";

        try {
            JSONArray jsonArray = new JSONArray(Utils.getJSONUrl(strUrlGetJS, pairs));

            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();

            otRecordItem5 = jsonArray.length();
            otProductName = new String[jsonArray.length()];
            otItem = new String[jsonArray.length()];
            otItemNo = new String[jsonArray.length()];
            otQty = new String[jsonArray.length()];
            otItemServ = new Boolean[jsonArray.length()];

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                HashMap<String, String> maps = new HashMap<>();

                maps.put("otItem", jsonObject.getString("Item"));
                maps.put("otItemNo", jsonObject.getString("ItemNo"));
                maps.put("otProductName", jsonObject.getString("ProductName"));
                maps.put("otQty", jsonObject.getString("OrderQty"));
                maps.put("otPrice", jsonObject.getString("OrderPrice"));
                maps.put("otChoiceValue1", jsonObject.getString("ChoiceValue1"));
                maps.put("otChoiceValue2", jsonObject.getString("ChoiceValue2"));
                maps.put("otChoiceValue3", jsonObject.getString("ChoiceValue3"));
                maps.put("otOptionName1", jsonObject.getString("OptionName1"));
                maps.put("otOptionName2", jsonObject.getString("OptionName2"));
                maps.put("otOptionName3", jsonObject.getString("OptionName3"));
                // The same key constant is used for put and get, so the two cannot drift apart.
                maps.put(strOptionKey4, jsonObject.getString("OptionName4"));
                maps.put("otOptionName5", jsonObject.getString("OptionName5"));
                maps.put("otOptionName6", jsonObject.getString("OptionName6"));
                maps.put("otRemark", jsonObject.getString("Remark"));
                maps.put("otItemServ", jsonObject.getString("ItemServ"));

                arrOrderView.add(maps);
                otQty[i] = arrOrderView.get(i).get("otQty");
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(strOptionKey4);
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

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only "1" marks the line as served.
                if (strItemServ.equals("1"))
                    otItemServ[i] = true;
                else
                    otItemServ[i] = false;
            }

        } catch (JSONException ex) {
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;
        kdv5Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView loTextView = (TextView) super.getView(position, convertView, parent);

                // Items with quantity 0 are shown in red and struck through
                if (finalOtQty[position].equals("0")) {
                    loTextView.setTextColor(Color.RED);
                    loTextView.setPaintFlags((loTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG));
                } else {
                    loTextView.setTextColor(Color.BLACK);
                    // The recycled row must be cleared here. This clears all paint flags.
                    loTextView.setPaintFlags(0);
                }

                return loTextView;
            }
        };
        kdv5ListView.setAdapter(kdv5Adapter);

        // The served checks are applied after setAdapter so that they attach to these rows.
        for (int i=0; i< otProductName.length; i++) {
            if (otItemServ[i]) {
                kdv5ListView.setSelection(i);
                kdv5ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        final Boolean[] finalOtItemServ1 = otItemServ;

        kdv5ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Same net effect as panel 4: the row keeps the state the ListView gave it, and
                // loStatus is that state.
                CheckedTextView chkIco = (CheckedTextView) view;
                chkIco.setChecked(!chkIco.isChecked());
                boolean loStatus = false;
                loStatus = !chkIco.isChecked();
                chkIco.setChecked(loStatus);

                // Both final array names refer to one array, so the update below sends this new
                // value.
                finalOtItemServ[position] = loStatus;

                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Panel 6 counterpart of doBuildItem5, using the kdv6 views and otRecordItem6.
     */
    private void doBuildItem6(int n, final String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment, String kdDMY, String kdOrderType, final String kdUserName, final String kdPersonQTY, String kdPrint){
        final TextView kdv6OrderNo = findViewById(R.id.kdv6OrderNo);
        final TextView kdv6TableName = findViewById(R.id.kdv6TableName);
        final TextView kdv6DepartmentName = findViewById(R.id.kdv6DepartmentName);
        final TextView kdv6DateTime = findViewById(R.id.kdv6DateTime);
        final TextView kdv6OrderType = findViewById(R.id.kdv6OrderType);
        final TextView kdv6UserName = findViewById(R.id.kdv6UserName);

        final ImageView kdv6Close = findViewById(R.id.kdv6Close);
        final ImageView kdv6Play  = findViewById(R.id.kdv6Play);
        final ImageView kdv6Print = findViewById(R.id.kdv6Print);

        if (!kdPersonQTY.equals("0"))
            kdv6TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        else
            kdv6TableName.setText(kdTableName);

        kdv6OrderNo.setText(kdOrderID);
        kdv6DepartmentName.setText(kdDepartment);
        kdv6DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv6UserName.setText(kdUserName);

        // Must come before the order-type text, which shows the otRecordItem6 count this call
        // sets.
        doGetOrderItem6(kdOrderID, kdDepartmentID);

        kdv6OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem6) + ")");

        kdv6Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });
        kdv6Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });
        kdv6Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // As in panel 5, printing also marks the order served and reloads the display.
                kdv6Close.performClick();
            }
        });
    }

}
