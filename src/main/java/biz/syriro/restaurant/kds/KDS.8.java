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
    private int otRecordItem8;
    private ListView kdv8ListView;
    private int otRecordItem9;
    private ListView kdv9ListView;
    private int otRecordItem10;
    private String DefaultBaseUrl;
    private String DefaultDatabaseName;

    private ArrayAdapter kdv8Adapter;
    /**
     * Loads one order's lines for one department into panel 8's list and makes a tap on a line
     * record its served state. Callers read otRecordItem8 after this returns to get the line
     * count.
     */
    private void doGetOrderItem8(String strOrderID, String strDepartmentID) {

        kdv8ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strMixLine = "";

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        final String optionName4Key = "otOptionName4";
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // These are reset before the request so a failed fetch leaves a count of 0. The
        // zero-length arrays below likewise give the adapter an empty list rather than null
        // arrays.
        otRecordItem8=0;
        String otProductName[] = new String[0];
        String otItemNo[] = new String[0];
        String otQty[] = new String[0];
        Boolean otItemServ[] = new Boolean[0];
        String strItemServ;

        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();

            otRecordItem8=data.length();

            otProductName = new String[data.length()];
            String[] otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // getString throws JSONException for any absent key. Every row must carry all of
                // these fields, or the parse ends in the catch below.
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
                map.put(optionName4Key, c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                // Example: product "Noodle", quantity "2" and empty choice text give "Noodle x 2".
                // Option text, then "\n * " and the remark, are appended after it.
                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),
                        arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");

                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(optionName4Key);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);

                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only the exact text "1" counts as served. Any other value, including "true",
                // leaves the line unchecked.
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;

        // Items with quantity 0 are shown in red and struck through
        kdv8Adapter = new ArrayAdapter<String>(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView=(TextView)super.getView(position, convertView, parent);
                // Quantity is compared as text, so only the exact string "0" is struck through.
                // "0.0" or " 0" is not.
                if(finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() |    Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Clearing the flags to 0 also removes a strike-through left on a recycled
                    // convertView that last showed a zero-quantity row.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        kdv8ListView.setAdapter(kdv8Adapter);
        // Lines the server reports as served start out checked. setSelection runs for each one, so
        // the last served line is the one scrolled into view.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {

                kdv8ListView.setSelection(i);

                kdv8ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        //Click Item to update ItemServ
        kdv8ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the ListView has already toggled this row before it
                // calls the listener. The three steps below flip the view and then flip it back.
                // So blnCheck equals the checked state on entry, and the view ends as the ListView
                // left it.
                CheckedTextView checkedTextView = (CheckedTextView) view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                boolean blnCheck = !checkedTextView.isChecked();
                checkedTextView.setChecked(blnCheck);
                // Keeps the local array in step with the value sent, so later taps start from what
                // is on screen.
                finalOtItemServ[position] = blnCheck;
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);
                doVibrator();
            }
        });
    }

    /**
     * Fills panel 9's header from the given order fields, loads its lines and wires Close, Play
     * and Print for this order and department.
     */
    private void doBuildItem9(final int mA, final String kdTableName, final String kdOrderID, final String kdDepartmentID,final String kdDepartment,
                              final String kdDMY, final String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
        TextView kdv9OrderNo  = (TextView)findViewById(R.id.kdv9OrderNo);
        TextView kdv9TableName = (TextView)findViewById(R.id.kdv9TableName);
        TextView kdv9DepartmentName = (TextView)findViewById(R.id.kdv9DepartmentName);
        TextView kdv9DateTime = (TextView)findViewById(R.id.kdv9DateTime);
        TextView kdv9OrderType = (TextView)findViewById(R.id.kdv9OrderType);
        TextView kdv9UserName = (TextView)findViewById(R.id.kdv9UserName);
        ImageView kdv9Close = (ImageView)findViewById(R.id.kdv9Close);
        ImageView kdv9Play = (ImageView)findViewById(R.id.kdv9Play);
        ImageView kdv9Print = (ImageView)findViewById(R.id.kdv9Print);

        // kdPersonQTY is compared as text. Any value but "0" is shown after the table name, e.g.
        // "T5" and "4" give "T5(4)".
        if(!kdPersonQTY.equals("0")) {
            kdv9TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv9TableName.setText(kdTableName);
        }

        kdv9OrderNo.setText(kdOrderID);
        kdv9DepartmentName.setText(kdDepartment);
        kdv9DateTime.setText(getText(R.string.date).toString() + " "+ kdDMY);
        kdv9UserName.setText(kdUserName);

        // This must run before the order type text is set, because otRecordItem9 is only set by
        // this call. E.g. "Dine in" with 3 lines shows "Dine in (3)".
        doGetOrderItem9(kdOrderID, kdDepartmentID);

        kdv9OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem9) + ")");

        kdv9Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "Y" update is sent before doShowOrder runs.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        kdv9Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        kdv9Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Print reuses the Close handler, so printing also sends "Y" and runs doShowOrder.
                // The print call is issued first.
                kdv9Close.performClick();
            }
        });

    }

    private ArrayAdapter kdv9Adapter;
    /**
     * Same load as doGetOrderItem8, but it fills panel 9's list, adapter and otRecordItem9.
     */
    private void doGetOrderItem9(String strOrderID, String strDepartmentID) {

        kdv9ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        String strMixLine = "";

        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        final String optionName4Key = "otOptionName4";
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // These are reset before the request so a failed fetch leaves a count of 0 and empty
        // arrays for the adapter.
        otRecordItem9=0;
        String otProductName[] = new String[0];
        String otItemNo[] = new String[0];
        String otQty[] = new String[0];
        Boolean otItemServ[] = new Boolean[0];
        String strItemServ;

        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();

            otRecordItem9=data.length();

            otProductName = new String[data.length()];
            String[] otItem = new String[data.length()];
            otItemNo = new String[data.length()];
            otQty = new String[data.length()];
            otItemServ = new Boolean[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // Every row must carry all of these keys, or getString throws and the parse ends
                // in the catch below.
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
                map.put(optionName4Key, c.getString("OptionName4"));
                map.put("otOptionName5", c.getString("OptionName5"));
                map.put("otOptionName6", c.getString("OptionName6"));
                map.put("otRemark", c.getString("Remark"));
                map.put("otItemServ", c.getString("ItemServ"));

                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                String strProductName = arrOrderView.get(i).get("otProductName") + Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),arrOrderView.get(i).get("otChoiceValue2"),
                        arrOrderView.get(i).get("otChoiceValue3")) + " x " + arrOrderView.get(i).get("otQty");

                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get(optionName4Key);
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");

                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);

                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }

                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");
                strItemServ = arrOrderView.get(i).get("otItemServ").toString();
                // Only the exact text "1" counts as served.
                if(strItemServ.equals("1")) {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;

        // Items with quantity 0 are shown in red and struck through
        kdv9Adapter = new ArrayAdapter<String>(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView=(TextView)super.getView(position, convertView, parent);
                // Only the exact string "0" is struck through.
                if(finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() |    Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    // Clearing the flags to 0 removes a strike-through left on a recycled row
                    // view.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        kdv9ListView.setAdapter(kdv9Adapter);
        // Served lines start out checked, and the last one set is scrolled into view.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {

                kdv9ListView.setSelection(i);

                kdv9ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        //Click Item to update ItemServ
        kdv9ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView has already toggled this row. Flipping twice leaves the view
                // unchanged, and blnCheck takes the state on entry.
                CheckedTextView checkedTextView = (CheckedTextView) view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                boolean blnCheck = !checkedTextView.isChecked();
                checkedTextView.setChecked(blnCheck);
                finalOtItemServ[position] = blnCheck;
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);
                doVibrator();
            }
        });

    }

    /**
     * Same header fill as doBuildItem9 for panel 10's views.
     */
    private void doBuildItem10(int mA, String kdTableName, final String kdOrderID, final String kdDepartmentID,final String kdDepartment,
                              String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint) {
        TextView kdv10OrderNo  = (TextView)findViewById(R.id.kdv10OrderNo);
        TextView kdv10TableName = (TextView)findViewById(R.id.kdv10TableName);
        TextView kdv10DepartmentName = (TextView)findViewById(R.id.kdv10DepartmentName);
        TextView kdv10DateTime = (TextView)findViewById(R.id.kdv10DateTime);
        TextView kdv10OrderType = (TextView)findViewById(R.id.kdv10OrderType);
        TextView kdv10UserName = (TextView)findViewById(R.id.kdv10UserName);
        ImageView kdv10Close = (ImageView)findViewById(R.id.kdv10Close);
        ImageView kdv10Play = (ImageView)findViewById(R.id.kdv10Play);
        ImageView kdv10Print = (ImageView)findViewById(R.id.kdv10Print);

        if(!kdPersonQTY.equals("0")) {
            kdv10TableName.setText(kdTableName + "(" + kdPersonQTY + ")");
        } else {
            kdv10TableName.setText(kdTableName);
        }

        kdv10OrderNo.setText(kdOrderID);
        kdv10DepartmentName.setText(kdDepartment);
        kdv10DateTime.setText(getText(R.string.date).toString() + " "+ kdDMY);
        kdv10UserName.setText(kdUserName);

        // This must run before the order type text below, which shows otRecordItem10 as set by
        // this call.
        doGetOrderItem10(kdOrderID, kdDepartmentID);

        kdv10OrderType.setText(kdOrderType + " (" + String.valueOf(otRecordItem10) + ")");

        kdv10Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        kdv10Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        kdv10Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Print also performs Close, so "Y" is sent and doShowOrder runs after the print
                // call.
                kdv10Close.performClick();
            }
        });

    }

}
