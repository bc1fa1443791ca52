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
 * Kitchen display activity. Builds the order-item lists and the header
 * panels of the kitchen display slots, wiring their adapters, checkboxes
 * and buttons.
 */
public class KDS extends AppCompatActivity {
    private ListView kdv2ListView;
    private ListView kdv3ListView;

    private String DefaultBaseUrl;
    private String DefaultDatabaseName;

    private ArrayAdapter kdv2Adapter;
    private ArrayAdapter kdv3Adapter;

    /**
     * Line counts from the last fetch for each slot, read by that slot's header after loading.
     */
    private int otRecordItem2;
    private int otRecordItem3;
    private int otRecordItem4;

    /**
     * Fetches one order's lines for one department into the second slot's list. Each row shows
     * name, choices, quantity, options and remark. Rows already served start checked, and tapping
     * a row sends the new served state to the server.
     */
    private void doGetOrderItem2(final String strOrderID, final String strDepartmentID) {
        // Checked state only takes effect in a choice mode, so this is set before the served rows
        // are checked below.
        kdv2ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String[] otProductName = new String[0];
        String[] otItem = new String[0];
        String[] otItemNo = new String[0];
        String[] otQty = new String[0];
        Boolean[] otItemServ = new Boolean[0];
        String strMixLine = "";

        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset before the fetch so a failed request leaves a count of 0 rather than the previous
        // order's count.
        otRecordItem2 = 0;
        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();
            otRecordItem2 = data.length();
            // All arrays are sized to the row count so position i in the adapter, the checked
            // flags and the item numbers refer to the same line. If parsing fails before this
            // point they stay empty and the list shows no rows.
            otProductName = new String[data.length()];
            otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<>();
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

                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);
                otQty[i] = arrOrderView.get(i).get("otQty");

                if(!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                // A remark goes on its own line after " * ", e.g. remark "no ice" ends the row
                // with "\n * no ice".
                if(!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only "1" counts as served; any other value, including an empty string, leaves
                // the row unchecked.
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                }else{
                    otItemServ[i] = false;
                }

            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;
        kdv2Adapter = new ArrayAdapter(
                this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so both branches must set color and paint flags. Otherwise a
                // struck-through red row would leak its style into a reused view.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Only the exact string "0" marks a cancelled line. A value such as "0.00" is
                // drawn as a normal line.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags( textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else{
                    textView.setTextColor(Color.BLACK);
                    textView.setPaintFlags(0);      //remove all flags
                }
                return textView;
            }
        };

        kdv2ListView.setAdapter(kdv2Adapter);
        // Checks every served row. setSelection also scrolls, so the list ends positioned at the
        // last served row.
        for (int i = 0; i < otProductName.length; i++) {
            if(otItemServ[i]){
                kdv2ListView.setSelection(i);
                kdv2ListView.setItemChecked(i,true);
            }
        }
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv2ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Multiple-choice mode has already toggled this row before the listener runs. The
                // two setChecked calls cancel out, so strServ is that toggled state and the view
                // keeps it.
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());
                Boolean strServ = !check.isChecked();
                check.setChecked(strServ);
                // finalOtItemServ and finalOtItemServ1 are the same array, so this store must come
                // before the update call, which reads the new value back through the other name.
                finalOtItemServ[position] = strServ;
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Fills the third slot's header for one order and department, loads its lines, and wires
     * Close, Play and Print for that order.
     */
    private void doBuildItem3(final int i,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment, String kdDMY,String kdOrderType,String kdUserName,String kdPersonQTY,String kdPrint) {
        TextView kdv3OrderNo = (TextView) findViewById(R.id.kdv3OrderNo);
        TextView kdv3TableName = (TextView) findViewById(R.id.kdv3TableName);
        TextView kdv3DepartmentName = (TextView) findViewById(R.id.kdv3DepartmentName);
        TextView kdv3DateTime = (TextView) findViewById(R.id.kdv3DateTime);
        TextView kdv3OrderType = (TextView) findViewById(R.id.kdv3OrderType);
        TextView kdv3UserName = (TextView) findViewById(R.id.kdv3UserName);
        final ImageView kdv3Close = (ImageView) findViewById(R.id.kdv3Close);
        ImageView kdv3Play = (ImageView) findViewById(R.id.kdv3Play);
        final ImageView kdv3Print = (ImageView) findViewById(R.id.kdv3Print);

        // The guest count is appended only when it is not "0", e.g. table "T5" with "4" shows
        // "T5(4)".
        if(!kdPersonQTY.equals("0")) {
            kdv3TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        }else{
            kdv3TableName.setText(kdTableName);
        }
        kdv3OrderNo.setText(kdOrderID);
        kdv3DepartmentName.setText(kdDepartment);
        kdv3DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv3UserName.setText(kdUserName);

        // Must run before the order-type line below, which shows the item count this call leaves
        // in otRecordItem3.
        doGetOrderItem3(kdOrderID,kdDepartmentID);
        // The number in brackets is the line count for this department, e.g. "Dine in (3)".
        kdv3OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem3) + ")");

        kdv3Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
                doShowOrder();
            }
        });

        kdv3Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        kdv3Print.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Printing also closes the ticket: the Close handler marks the order served with
                // "Y" and rebuilds the display.
                kdv3Close.performClick();
            }
        });
    }

    /**
     * Fetches one order's lines for one department into the third slot's list. Each row shows
     * name, choices, quantity, options and remark. Rows already served start checked, and tapping
     * a row sends the new served state to the server.
     */
    private void doGetOrderItem3(final String strOrderID, final String strDepartmentID) {
        // Checked state only takes effect in a choice mode, so this is set before the served rows
        // are checked below.
        kdv3ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String[] otProductName = new String[0];
        String[] otItem = new String[0];
        String[] otItemNo = new String[0];
        String[] otQty = new String[0];
        Boolean[] otItemServ = new Boolean[0];
        String strMixLine = "";

        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset before the fetch so a failed request leaves a count of 0 rather than the previous
        // order's count.
        otRecordItem3 = 0;
        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(strURL, params));
            final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<>();
            otRecordItem3 = data.length();
            // All arrays are sized to the row count so position i in the adapter, the checked
            // flags and the item numbers refer to the same line. If parsing fails before this
            // point they stay empty and the list shows no rows.
            otProductName = new String[data.length()];
            otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<>();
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

                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);

                if(!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                // A remark goes on its own line after " * ", e.g. remark "no ice" ends the row
                // with "\n * no ice".
                if(!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                String strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only "1" counts as served; any other value, including an empty string, leaves
                // the row unchecked.
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                }else{
                    otItemServ[i] = false;
                }

            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;
        kdv3Adapter = new ArrayAdapter(
                this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so both branches must set color and paint flags. Otherwise a
                // struck-through red row would leak its style into a reused view.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // Only the exact string "0" marks a cancelled line. A value such as "0.00" is
                // drawn as a normal line.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags( textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else{
                    textView.setTextColor(Color.BLACK);
                    textView.setPaintFlags(0);      //remove all flags
                }
                return textView;
            }
        };
        kdv3ListView.setAdapter(kdv3Adapter);
        // Checks every served row. setSelection also scrolls, so the list ends positioned at the
        // last served row.
        for (int i = 0; i < otProductName.length; i++) {
            if(otItemServ[i]){
                kdv3ListView.setSelection(i);
                kdv3ListView.setItemChecked(i,true);
            }
        }
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv3ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Multiple-choice mode has already toggled this row before the listener runs. The
                // two setChecked calls cancel out, so strServ is that toggled state and the view
                // keeps it.
                CheckedTextView check = ((CheckedTextView) view);
                check.setChecked(!check.isChecked());
                Boolean strServ = !check.isChecked();
                check.setChecked(strServ);
                // finalOtItemServ and finalOtItemServ1 are the same array, so this store must come
                // before the update call, which reads the new value back through the other name.
                finalOtItemServ[position] = strServ;
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ1[position]);
                doVibrator();
            }
        });
    }

    /**
     * Fills the fourth slot's header for one order and department, loads its lines, and wires
     * Close, Play and Print for that order.
     */
    private void doBuildItem4(final int i,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment, String kdDMY,String kdOrderType,String kdUserName,String kdPersonQTY,String kdPrint) {
        TextView kdv4OrderNo = (TextView) findViewById(R.id.kdv4OrderNo);
        TextView kdv4TableName = (TextView) findViewById(R.id.kdv4TableName);
        TextView kdv4DepartmentName = (TextView) findViewById(R.id.kdv4DepartmentName);
        TextView kdv4DateTime = (TextView) findViewById(R.id.kdv4DateTime);
        TextView kdv4OrderType = (TextView) findViewById(R.id.kdv4OrderType);
        TextView kdv4UserName = (TextView) findViewById(R.id.kdv4UserName);
        final ImageView kdv4Close = (ImageView) findViewById(R.id.kdv4Close);
        ImageView kdv4Play = (ImageView) findViewById(R.id.kdv4Play);
        final ImageView kdv4Print = (ImageView) findViewById(R.id.kdv4Print);

        // The guest count is appended only when it is not "0", e.g. table "T5" with "4" shows
        // "T5(4)".
        if(!kdPersonQTY.equals("0")) {
            kdv4TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        }else{
            kdv4TableName.setText(kdTableName);
        }
        kdv4OrderNo.setText(kdOrderID);
        kdv4DepartmentName.setText(kdDepartment);
        kdv4DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv4UserName.setText(kdUserName);

        // Must run before the order-type line below, which shows the item count this call leaves
        // in otRecordItem4.
        doGetOrderItem4(kdOrderID,kdDepartmentID);
        // The number in brackets is the line count for this department, e.g. "Dine in (3)".
        kdv4OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem4) + ")");

        kdv4Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");
                doShowOrder();
            }
        });

        kdv4Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        kdv4Print.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Printing also closes the ticket: the Close handler marks the order served with
                // "Y" and rebuilds the display.
                kdv4Close.performClick();
            }
        });
    }

}
