package biz.syriro.restaurant.kds;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Activity that shows orders in two panels, kdv1 and kdv2, each with its own header, item list and
 * close, play and print buttons.
 */
public class KDS  extends AppCompatActivity {
    private ArrayAdapter kdv1Adapter;
    private String DefaultBaseUrl, DefaultDatabaseName;
    private ListView kdv1ListView;

    /**
     * Row counts from the most recent detail fetch for each panel, shown in the panel's order-type
     * label.
     */
    private   int otRecordItem1, otRecordItem2 ;
    /**
     * Age thresholds for the colour levels, in the HHmmss-difference units used by doCalcDate.
     */
    private int _intYellow, _intOrange, _intRed ;


    private void doSpeakItem(String strOrderID, String strDepartmentID){
        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));

        // Reset first so the count is 0 if the request or parse fails. This also overwrites the
        // count that panel 1's header read.
        otRecordItem1 = 0 ;

        JSONArray data = null;
        try {
            data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map;
            otRecordItem1 = data.length() ;
            String[] otProductName = new String[data.length()],otItemNo  = new String[data.length()], otItem  = new String[data.length()], otQty  = new String[data.length()];
            Boolean[] otItemServ  = new Boolean [data.length()];


            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                map = new HashMap<String, String>();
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

                // Spoken text joins the quantity with a space, while the on-screen list uses " x
                // ".
                String strProductName = arrOrderView.get(i).get("otProductName")  +
                        Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " "
                        + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4,
                        strOptionName5, strOptionName6);
                otQty[i] = arrOrderView.get(i).get("otQty");

                if (!strOption.isEmpty()) {
                    otProductName[i] = strProductName + strOption;
                } else {
                    otProductName[i] = strProductName;
                }
                // A non-empty remark goes on its own line, prefixed with " * ".
                if (!arrOrderView.get(i).get("otRemark").isEmpty()) {
                    otProductName[i] = otProductName[i] + "\n * " + arrOrderView.get(i).get("otRemark");
                }

                // Each item is spoken as soon as it is built, in the order the server returned
                // them.
                doSpeak(otProductName[i]);
            }



        } catch (JSONException e1) {
            Utils.doNetworkBroken(KDS.this);
        }



    }

    // Returns a colour level for an order by how long ago it was placed
    private String doCalcDate(String sOrderDate){


        // Both timestamps use yyyyMMddHHmmss, so the first 8 characters are the date and the rest
        // is the time of day.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String strCurrentDateTime = sdf1.format(new java.util.Date());
        System.out.println("date1=" + strCurrentDateTime);

        String  dtStart =  sOrderDate ;
        String strOrderDateTime = "";
        SimpleDateFormat format;
        SimpleDateFormat format1;

        try {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // sOrderDate must be in "yyyy-MM-dd HH:mm:ss"; if parsing fails, strOrderDateTime
            // stays "".
            Date date = format.parse(dtStart);
            format1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            strOrderDateTime = format1.format(date);
            System.out.println("date2=" + strOrderDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String strLevel, strCurrentDate, strCurrentTime, strOrderDate, strOrderTime;

        strCurrentDate = strCurrentDateTime.substring(0, 8);
        strCurrentTime = strCurrentDateTime.substring(8);

        strOrderDate = strOrderDateTime.substring(0, 8);
        strOrderTime = strOrderDateTime.substring(8);

        System.out.println("strCurrentDate=" + strCurrentDate);
        System.out.println("strCurrentTime=" + strCurrentTime);
        System.out.println("strOrderDate=" + strOrderDate);
        System.out.println("strOrderTime=" + strOrderTime);


        int intCurrentTime, intOrderTime, intDiffTime;

        // Any order from an earlier calendar date is Red at once, however few seconds old it is.
        if (!strCurrentDate.equals(strOrderDate)) {
            strLevel = "Red";
        } else {
            intCurrentTime = Integer.valueOf(strCurrentTime);
            intOrderTime = Integer.valueOf(strOrderTime);
            // Times are compared as HHmmss numbers, not as seconds, so the thresholds are in those
            // units too. An order at 12:00:00 seen at 12:05:00 gives 120500 - 120000 = 500, but
            // one at 11:59:59 seen at 12:10:00 gives 121000 - 115959 = 5041.
            intDiffTime = intCurrentTime - intOrderTime;

            // The bands are inclusive at both ends and only meet without gaps when _intYellow <
            // _intOrange < _intRed. A difference of 0 or less falls to the final else and counts
            // as White.
            if (isBetween(intDiffTime, 1, _intYellow - 1)) {
                strLevel = "White";
            } else if (isBetween(intDiffTime, _intYellow, _intOrange - 1)) {
                strLevel = "Yellow";
            } else if (isBetween(intDiffTime, _intOrange, _intRed - 1)) {
                strLevel = "Orange";
            } else if (intDiffTime >= _intRed) {
                strLevel = "Red";
            } else {
                strLevel = "White";
            }
        }

        return strLevel;
    }

    /**
     * Inclusive at both ends: isBetween(5, 5, 5) is true.
     */
    public static boolean isBetween(int x, int lower, int upper) {
        return lower <= x && x <= upper;
    }


    /**
     * Fills panel 1 from one order and wires its buttons to that order and department. The i and
     * kdPrint parameters are not read here.
     */
    private void doBuildItem1(final  int i,  String kdTableName, final String kdOrderID, final String kdDepartmentID, final String kdDepartment,
                              String kdDMY, final String kdOrderType, String kdUserName,  String kdPersonQTY , String kdPrint) {

        final TextView kdv1OrderNo = (TextView) findViewById(R.id.kdv1OrderNo);
        TextView kdv1TableName = (TextView) findViewById(R.id.kdv1TableName);
        TextView kdv1DepartmentName = (TextView) findViewById(R.id.kdv1DepartmentName);
        TextView kdv1DateTime = (TextView) findViewById(R.id.kdv1DateTime);
        TextView kdv1OrderType = (TextView) findViewById(R.id.kdv1OrderType);
        TextView kdv1UserName = (TextView) findViewById(R.id.kdv1UserName);
        ImageView kdv1Close = (ImageView) findViewById(R.id.kdv1Close);
        ImageView kdv1Play = (ImageView) findViewById(R.id.kdv1Play);
        ImageView kdv1Print = (ImageView) findViewById(R.id.kdv1Print);


        // A person count of "0" is hidden; for example, table "T5" with 4 people shows as "T5(4)".
        if (!kdPersonQTY.equals("0")){
            kdv1TableName.setText(kdTableName + "("+kdPersonQTY + ")");
        }else{
            kdv1TableName.setText(kdTableName);
        }

        kdv1OrderNo.setText(kdOrderID);
        kdv1DepartmentName.setText(kdDepartment);
        kdv1DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv1OrderType.setText(kdOrderType);
        kdv1UserName.setText(kdUserName);
        // This must run before the next line, because it sets otRecordItem1, which the order-type
        // label shows in brackets.
        doGetOrderItem1(kdOrderID, kdDepartmentID);

        kdv1OrderType.setText(kdOrderType + " (" +String.valueOf(otRecordItem1) + ")");

        kdv1Close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks this order and department with "Y", then rebuilds the order display.
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        kdv1Play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        kdv1Print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                // Printing also closes the panel, so the order is marked "Y" and the list is
                // redrawn.
                kdv1Close.performClick() ;
            }
        });

    }

    /**
     * Loads the department's lines for an order into kdv1ListView and shows each line's served
     * state as a check mark.
     */
    private void doGetOrderItem1(String strOrderID, String strDepartmentID) {
        kdv1ListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        String strProductName;
        String strMixLine = "", strOption;


        String url = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDocNo", strOrderID));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));


        // These arrays start empty, so if the fetch or parse fails, the adapter gets an empty list
        // and the check loop below does nothing.
        String[] otProductName = new String[0],otItemNo  = new String[0];
        Boolean[] otItemServ  = new Boolean [0];
        String[] otQty  = new String[0];
        // Reset before the fetch so the header count reads 0 when the request fails.
        otRecordItem1 = 0 ;

        JSONArray data = null;
        try {
            data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map;
            otRecordItem1 = data.length() ;
            otProductName = new String[data.length()];
            String[] otItem  = new String[data.length()];
            otItemNo  = new String[data.length()];
            otQty  = new String[data.length()];
            otItemServ  = new Boolean [data.length()];


            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                map = new HashMap<String, String>();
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

                // Display text is name, choices, " x " and quantity, then options, then the remark
                // on a new line.
                strProductName = arrOrderView.get(i).get("otProductName")  +
                       Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"), arrOrderView.get(i).get("otChoiceValue2"), arrOrderView.get(i).get("otChoiceValue3")) + " x "
                        + arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4,
                        strOptionName5, strOptionName6);
                otQty[i] = arrOrderView.get(i).get("otQty");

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
                // Only the exact string "1" marks an item as served; any other value leaves it
                // unchecked.
                if (strItemServ.equals("1")){
                    otItemServ[i] = true;
                }else{
                    otItemServ[i] = false;
                }

            }




        } catch (JSONException e1) {
            Utils.doNetworkBroken(KDS.this);
        }

        // Anonymous classes can only capture effectively final locals, and otQty is reassigned
        // inside the try.
        final String[] finalOtQty = otQty;
        // Items with zero quantity are shown struck through in red
        kdv1Adapter = new ArrayAdapter<String>(this, R.layout.option_item_check_2, otProductName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // A quantity of "0" is compared as text, so "0.00" would not match.
                if (finalOtQty[position].equals("0")) {
                    textView.setTextColor(Color.RED);
                    // Rows are recycled through convertView, so the else branch must reset both
                    // colour and paint flags. Otherwise a reused row keeps the red strike-through.
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    textView.setTextColor(Color.BLACK);
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

                kdv1ListView.setAdapter(kdv1Adapter);


        // otItemServ has the same length as otProductName, so every served item is pre-checked
        // when the panel is built.
        for (int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i]){
                kdv1ListView.setSelection(i);
                kdv1ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        final Boolean[] finalOtItemServ1 = otItemServ;
        kdv1ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list has already toggled the row before this runs.
                // The two setChecked calls leave the view in the state it had on entry, and click
                // holds that state.
                CheckedTextView check = ((CheckedTextView)view);
                check.setChecked(!check.isChecked());
                boolean click = !check.isChecked();
                check.setChecked(click);
                finalOtItemServ[position] = click;

                // finalOtItemServ and finalOtItemServ1 are the same array, so this sends the value
                // just stored at position.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ1[position]);
                doVibrator();
            }
        });

    }



    private void doDisplayNetworkError() {
        Toast.makeText(KDS.this,
                getText(R.string.error_can_not_connect_to_network), Toast.LENGTH_SHORT).show();
    }


    /**
     * Same layout as doBuildItem1, but for panel 2 and using otRecordItem2.
     */
    private void doBuildItem2(final  int i, String kdTableName, final  String kdOrderID, final  String kdDepartmentID, final  String kdDepartment,
                              String kdDMY, final String kdOrderType, String kdUserName,  String kdPersonQTY , String kdPrint) {


        final TextView kdv2OrderNo = (TextView) findViewById(R.id.kdv2OrderNo);
        final TextView kdv2TableName = (TextView) findViewById(R.id.kdv2TableName);
        final TextView kdv2DepartmentName = (TextView) findViewById(R.id.kdv2DepartmentName);
        final TextView kdv2DateTime = (TextView) findViewById(R.id.kdv2DateTime);
        final TextView kdv2OrderType = (TextView) findViewById(R.id.kdv2OrderType);
        final TextView kdv2UserName = (TextView) findViewById(R.id.kdv2UserName);
        ImageView kdv2Close = (ImageView) findViewById(R.id.kdv2Close);
        ImageView kdv2Play = (ImageView) findViewById(R.id.kdv2Play);
        ImageView kdv2Print = (ImageView) findViewById(R.id.kdv2Print);

        if (!kdPersonQTY.equals("0")){
            kdv2TableName.setText(kdTableName + "("+kdPersonQTY + ")");
        }else{
            kdv2TableName.setText(kdTableName);
        }

        kdv2OrderNo.setText(kdOrderID);
        kdv2DepartmentName.setText(kdDepartment);
        kdv2DateTime.setText(getText(R.string.date).toString() + " " + kdDMY);
        kdv2UserName.setText(kdUserName);

        // Sets otRecordItem2, which is read on the next line.
        doGetOrderItem2(kdOrderID, kdDepartmentID);

        kdv2OrderType.setText(kdOrderType + " (" +String.valueOf(otRecordItem2) + ")");

        kdv2Close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUpdateKDsServ(kdOrderID, kdDepartmentID, "Y");
                doShowOrder();
            }
        });

        kdv2Play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSpeakItem(kdOrderID, kdDepartmentID);
            }
        });

        kdv2Print.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID, kdDepartmentID, kdDepartment);
                kdv2Close.performClick() ;

            }
        });

    }


}
