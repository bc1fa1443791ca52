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
 * Activity that shows an order's rows for one department. Each numbered layout has its own
 * adapter, list view and row count, and its own copies of the build and fetch methods.
 */
public class KDS extends AppCompatActivity {

    /**
     * Start of every request URL. It must be set before any fetch runs, because it is concatenated
     * unchecked.
     */
    private String DefaultBaseUrl;
    /**
     * Sent as sDBF with every request.
     */
    private String DefaultDatabaseName;

    //layout 16 ***************************************************************
    private ArrayAdapter kdv16Adapter;
    /**
     * Must already refer to the layout's list before doGetOrderItem16 runs, because the first line
     * of that method uses it.
     */
    private ListView kdv16ListView;
    /**
     * Number of rows from the last fetch for layout 16. It is set to 0 before the request, so it
     * stays 0 if the reply cannot be parsed.
     */
    private int otRecordItem16;
    /**
     * Fetches one department's rows for an order, shows them as a checklist, pre-checks rows
     * already served, and sends each tap back to the server.
     */
    private void doGetOrderItem16(String strOrderID,String strDepartmentID){
        // Multiple-choice mode must be set before the setItemChecked calls below. A ListView in
        // CHOICE_MODE_NONE ignores them.
        kdv16ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //Get order
        String strMixLine = "";
        // Posts sDBF, sDocNo and sDepartmentID, and expects a JSON array with one object per row.
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo",strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID",strDepartmentID));

        //array adapter
        String ot = "";
        otRecordItem16 = 0;
        // These start as zero-length arrays, so a reply that fails to parse before the resize
        // below leaves an empty list rather than stale rows.
        String[] otProductName = new String[ot.length()];
        String[] otItem = new String[ot.length()];
        String[] otItemNo = new String[ot.length()];
        String[] otQty = new String[ot.length()];
        Boolean[] otItemServ = new Boolean[ot.length()];

        try{
            JSONArray jsonOrderTransaction = new JSONArray(Utils.getJSONUrl(strURL,nameValuePairs));
            ArrayList<HashMap<String,String>> arrOrderView = new ArrayList<>();
            otRecordItem16 = jsonOrderTransaction.length();
            otProductName = new String[jsonOrderTransaction.length()];
            otItem = new String[jsonOrderTransaction.length()];
            otItemNo = new String[jsonOrderTransaction.length()];
            otQty = new String[jsonOrderTransaction.length()];
            otItemServ = new Boolean[jsonOrderTransaction.length()];
            for(int i = 0;i < jsonOrderTransaction.length();i++){

                JSONObject c = jsonOrderTransaction.getJSONObject(i);

                //Values
                String Item = c.getString("Item");
                String ItemNo = c.getString("ItemNo");
                String ProductName = c.getString("ProductName");
                String OrderQty = c.getString("OrderQty");
                String OrderPrice = c.getString("OrderPrice");
                String ChoiceValue1 = c.getString("ChoiceValue1");
                String ChoiceValue2 = c.getString("ChoiceValue2");
                String ChoiceValue3 = c.getString("ChoiceValue3");

                String OptionName1 = c.getString("OptionName1");
                String OptionName2 = c.getString("OptionName2");
                String OptionName3 = c.getString("OptionName3");
                String OptionName4 = c.getString("OptionName4");
                String OptionName5 = c.getString("OptionName5");
                String OptionName6 = c.getString("OptionName6");

                String Remark = c.getString("Remark");
                String ItemServ = c.getString("ItemServ");

                HashMap<String, String> map = new HashMap<>();
                map.put("otItem",Item);
                map.put("otItemNo",ItemNo);
                map.put("otProductName",ProductName);
                map.put("otQty",OrderQty);
                map.put("otPrice",OrderPrice);
                map.put("otChoiceValue1",ChoiceValue1);
                map.put("otChoiceValue2",ChoiceValue2);
                map.put("otChoiceValue3",ChoiceValue3);

                map.put("otOptionName1",OptionName1);
                map.put("otOptionName2",OptionName2);
                map.put("otOptionName3",OptionName3);
                map.put("otOptionName4",OptionName4);
                map.put("otOptionName5",OptionName5);
                map.put("otOptionName6",OptionName6);

                map.put("otRemark",Remark);
                map.put("otItemServ",ItemServ);
                arrOrderView.add(map);

                // Kept parallel to otProductName by index. getView reads it to decide how each row
                // is styled.
                otQty[i] = arrOrderView.get(i).get("otQty");

                //Mix
                String strProductName = arrOrderView.get(i).get("otProductName")+ Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),
                        arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3"))+" x "+arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                // The options text is appended only when non-empty. This gives a row such as "name
                // + choices x 2 + options".
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);
                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                }else {
                    otProductName[i] = strProductName;
                }
                // A remark goes on its own line, prefixed with " * ". For example, "Soup x 1\n *
                // no onion".
                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i]+"\n * "+arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i]+"\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                //Check serv
                String str =  arrOrderView.get(i).get("otItemServ").toString();
                // Only the exact string "1" counts as served. Any other value, including empty,
                // leaves the row unchecked.
                if(str.equals("1")){
                    otItemServ[i] = true;
                }else {
                    otItemServ[i] = false;
                }
            }
        }catch (JSONException e) {
            // The parse error is reported and the list is still built from whatever the arrays
            // hold at this point.
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;
        // The adapter and finalOtQty share indexes, so both must come from the same loop.
        kdv16Adapter = new ArrayAdapter(this,R.layout.option_item_check_2,otProductName){
            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                TextView textView =(TextView)super.getView(position,convertView,parent);
                // This is an exact string match. A quantity of "0" shows in red with
                // strike-through, but a value such as "0.0" would not match.
                if(finalOtQty[position].equals("0")){
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else {
                    textView.setTextColor(Color.BLACK);
                    // Views are recycled, so a row that was struck through must be reset here.
                    // Passing 0 clears every paint flag, not only strike-through.
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        kdv16ListView.setAdapter(kdv16Adapter);
        // This runs after setAdapter so the checked rows line up with the adapter's positions.
        // Each setSelection moves the list, so it ends at the last served row.
        for(int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv16ListView.setSelection(i);
                kdv16ListView.setItemChecked(i, true);
            }
        }

        //Item on click
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        kdv16ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Boolean isChecked;
                CheckedTextView checkedTextView = (CheckedTextView)view;
                // In multiple-choice mode the list has already toggled the row before this
                // listener runs. These three lines flip the view, then set it back to the inverse
                // of the flip. The view therefore ends in the state it had on entry, and that
                // state is the one saved.
                checkedTextView.setChecked(!checkedTextView.isChecked());
                isChecked = !checkedTextView.isChecked();
                checkedTextView.setChecked(isChecked);
                // Keeps the local served flags in step with the screen, so the value sent matches
                // what the row shows.
                finalOtItemServ[position] = isChecked;
                // Sends one update per tap, keyed by order and item number rather than by list
                // position.
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ[position]);
                doVibrator();
            }
        });

    }
    //end layout 16 ***************************************************************

    //layout 17 ***************************************************************
    private ArrayAdapter kdv17Adapter;
    private ListView kdv17ListView;
    private int otRecordItem17;
    /**
     * Fills the header of layout 17, loads its rows and wires the close, play and print buttons
     * for one order and department.
     */
    private void doBuildItem17(int OrderIndex,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment,
                               String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint){

        final TextView kdv17OrderNo = findViewById(R.id.kdv17OrderNo);
        final TextView kdv17TableName = findViewById(R.id.kdv17TableName);
        final TextView kdv17DepartmentName = findViewById(R.id.kdv17DepartmentName);
        final TextView kdv17DateTime = findViewById(R.id.kdv17DateTime);
        final TextView kdv17OrderType = findViewById(R.id.kdv17OrderType);
        final TextView kdv17UserName = findViewById(R.id.kdv17UserName);
        final ImageView kdv17Close = findViewById(R.id.kdv17Close);
        final ImageView kdv17Play = findViewById(R.id.kdv17Play);
        final ImageView kdv17Print = findViewById(R.id.kdv17Print);

        // The person count is added in parentheses unless it is exactly "0". For example, "T5"
        // with "4" becomes "T5(4)".
        if(!kdPersonQTY.equals("0")){
            kdv17TableName.setText(kdTableName +"("+kdPersonQTY+")");
        }else {
            kdv17TableName.setText(kdTableName);
        }
        kdv17OrderNo.setText(kdOrderID);
        kdv17DepartmentName.setText(kdDepartment);
        kdv17DateTime.setText(getText(R.string.date).toString()+" "+kdDMY);
        kdv17UserName.setText(kdUserName);

        // This must run before the next line. It sets otRecordItem17, so if the order is swapped
        // the header shows the count from the previous order.
        doGetOrderItem17(kdOrderID,kdDepartmentID);
        // For example, with order type "Dine in" and 3 rows the header reads "Dine in (3)".
        kdv17OrderType.setText(kdOrderType+" ("+ String.valueOf(otRecordItem17) +")");

        //Close
        kdv17Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing marks this department's part of the order with "Y" before the order list
                // is shown again.
                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");

                //show order
                doShowOrder();
            }
        });

        //Play
        kdv17Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        //Print
        kdv17Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Printing also closes: performClick runs the close listener, which marks the
                // order and refreshes the list.
                kdv17Close.performClick();
            }
        });
    }
    /**
     * Same steps as doGetOrderItem16, but it fills kdv17ListView and otRecordItem17.
     */
    private void doGetOrderItem17(String strOrderID,String strDepartmentID){
        kdv17ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        //Get order
        String strMixLine = "";
        String strURL = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo",strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID",strDepartmentID));

        //array adapter
        String ot = "";
        otRecordItem17 = 0;
        String[] otProductName = new String[ot.length()];
        String[] otItem = new String[ot.length()];
        String[] otItemNo = new String[ot.length()];
        String[] otQty = new String[ot.length()];
        Boolean[] otItemServ = new Boolean[ot.length()];

        try{
            JSONArray jsonOrderTransaction = new JSONArray(Utils.getJSONUrl(strURL,nameValuePairs));
            ArrayList<HashMap<String,String>> arrOrderView = new ArrayList<>();
            otRecordItem17 = jsonOrderTransaction.length();
            otProductName = new String[jsonOrderTransaction.length()];
            otItem = new String[jsonOrderTransaction.length()];
            otItemNo = new String[jsonOrderTransaction.length()];
            otQty = new String[jsonOrderTransaction.length()];
            otItemServ = new Boolean[jsonOrderTransaction.length()];

            for(int i = 0;i < jsonOrderTransaction.length();i++){

                JSONObject c = jsonOrderTransaction.getJSONObject(i);

                //Values
                String Item = c.getString("Item");
                String ItemNo = c.getString("ItemNo");
                String ProductName = c.getString("ProductName");
                String OrderQty = c.getString("OrderQty");
                String OrderPrice = c.getString("OrderPrice");
                String ChoiceValue1 = c.getString("ChoiceValue1");
                String ChoiceValue2 = c.getString("ChoiceValue2");
                String ChoiceValue3 = c.getString("ChoiceValue3");

                String OptionName1 = c.getString("OptionName1");
                String OptionName2 = c.getString("OptionName2");
                String OptionName3 = c.getString("OptionName3");
                String OptionName4 = c.getString("OptionName4");
                String OptionName5 = c.getString("OptionName5");
                String OptionName6 = c.getString("OptionName6");

                String Remark = c.getString("Remark");
                String ItemServ = c.getString("ItemServ");

                HashMap<String, String> map = new HashMap<>();
                map.put("otItem",Item);
                map.put("otItemNo",ItemNo);
                map.put("otProductName",ProductName);
                map.put("otQty",OrderQty);
                map.put("otPrice",OrderPrice);
                map.put("otChoiceValue1",ChoiceValue1);
                map.put("otChoiceValue2",ChoiceValue2);
                map.put("otChoiceValue3",ChoiceValue3);

                map.put("otOptionName1",OptionName1);
                map.put("otOptionName2",OptionName2);
                map.put("otOptionName3",OptionName3);
                map.put("otOptionName4",OptionName4);
                map.put("otOptionName5",OptionName5);
                map.put("otOptionName6",OptionName6);

                map.put("otRemark",Remark);
                map.put("otItemServ",ItemServ);
                arrOrderView.add(map);

                otQty[i] = arrOrderView.get(i).get("otQty");

                //Mix
                String strProductName = arrOrderView.get(i).get("otProductName")+ Utils.doChoiceMix(arrOrderView.get(i).get("otChoiceValue1"),
                        arrOrderView.get(i).get("otChoiceValue2"),arrOrderView.get(i).get("otChoiceValue3"))+" x "+arrOrderView.get(i).get("otQty");
                String strOptionName1 = arrOrderView.get(i).get("otOptionName1");
                String strOptionName2 = arrOrderView.get(i).get("otOptionName2");
                String strOptionName3 = arrOrderView.get(i).get("otOptionName3");
                String strOptionName4 = arrOrderView.get(i).get("otOptionName4");
                String strOptionName5 = arrOrderView.get(i).get("otOptionName5");
                String strOptionName6 = arrOrderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1,strOptionName2,strOptionName3,strOptionName4,strOptionName5,strOptionName6);
                if(!strOption.isEmpty()){
                    otProductName[i] = strProductName + strOption;
                }else {
                    otProductName[i] = strProductName;
                }
                if(!arrOrderView.get(i).get("otRemark").isEmpty()){
                    otProductName[i] = otProductName[i]+"\n * "+arrOrderView.get(i).get("otRemark");
                }
                strMixLine = strMixLine + otProductName[i]+"\n";

                otItem[i] = arrOrderView.get(i).get("otItem");
                otItemNo[i] = arrOrderView.get(i).get("otItemNo");

                //Check serv
                String str =  arrOrderView.get(i).get("otItemServ").toString();
                if(str.equals("1")){
                    otItemServ[i] = true;
                }else {
                    otItemServ[i] = false;
                }
            }
        }catch (JSONException e) {
            // On a parse error, rows already parsed stay in the arrays and the rest stay unset.
            Utils.doNetworkBroken(this);
        }

        final String[] finalOtQty = otQty;
        kdv17Adapter = new ArrayAdapter(this,R.layout.option_item_check_2,otProductName){

            @Override
            public View getView (final int position, View convertView, ViewGroup parent){
                TextView textView =(TextView)super.getView(position,convertView,parent);
                if(finalOtQty[position].equals("0")){
                    textView.setTextColor(Color.RED);
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }else {
                    textView.setTextColor(Color.BLACK);
                    textView.setPaintFlags(0);
                }
                return textView;
            }
        };

        kdv17ListView.setAdapter(kdv17Adapter);
        for(int i = 0; i < otProductName.length; i++) {
            if (otItemServ[i] == true) {
                kdv17ListView.setSelection(i);
                kdv17ListView.setItemChecked(i, true);
            }
        }

        //Item on click
        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        kdv17ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Boolean isChecked;
                CheckedTextView checkedTextView = (CheckedTextView)view;
                checkedTextView.setChecked(!checkedTextView.isChecked());
                isChecked = !checkedTextView.isChecked();
                checkedTextView.setChecked(isChecked);
                finalOtItemServ[position] = isChecked;
                doUpdateCheckServ(strOrderID,finalOtItemNo[position],finalOtItemServ[position]);
                doVibrator();
            }
        });

    }
    //end layout 17 ***************************************************************

    //layout 18 ***************************************************************
    private int otRecordItem18;
    /**
     * Same header steps as doBuildItem17, using the layout 18 views and otRecordItem18.
     */
    private void doBuildItem18(int OrderIndex,String kdTableName,final String kdOrderID,final String kdDepartmentID,final String kdDepartment,
                               String kdDMY, String kdOrderType, String kdUserName, String kdPersonQTY, String kdPrint){

        final TextView kdv18OrderNo = findViewById(R.id.kdv18OrderNo);
        final TextView kdv18TableName = findViewById(R.id.kdv18TableName);
        final TextView kdv18DepartmentName = findViewById(R.id.kdv18DepartmentName);
        final TextView kdv18DateTime = findViewById(R.id.kdv18DateTime);
        final TextView kdv18OrderType = findViewById(R.id.kdv18OrderType);
        final TextView kdv18UserName = findViewById(R.id.kdv18UserName);
        final ImageView kdv18Close = findViewById(R.id.kdv18Close);
        final ImageView kdv18Play = findViewById(R.id.kdv18Play);
        final ImageView kdv18Print = findViewById(R.id.kdv18Print);

        // The person count is shown only when it is not exactly "0", as in layout 17.
        if(!kdPersonQTY.equals("0")){
            kdv18TableName.setText(kdTableName +"("+kdPersonQTY+")");
        }else {
            kdv18TableName.setText(kdTableName);
        }
        kdv18OrderNo.setText(kdOrderID);
        kdv18DepartmentName.setText(kdDepartment);
        kdv18DateTime.setText(getText(R.string.date).toString()+" "+kdDMY);
        kdv18UserName.setText(kdUserName);

        doGetOrderItem18(kdOrderID,kdDepartmentID);
        kdv18OrderType.setText(kdOrderType+" ("+ String.valueOf(otRecordItem18) +")");

        //Close
        kdv18Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doUpdateKDsServ(kdOrderID,kdDepartmentID,"Y");

                //show order
                doShowOrder();
            }
        });

        //Play
        kdv18Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSpeakItem(kdOrderID,kdDepartmentID);
            }
        });

        //Print
        kdv18Print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrintOrder(kdOrderID,kdDepartmentID,kdDepartment);
                // Printing runs the close listener too, so a printed order is also marked and the
                // list refreshed.
                kdv18Close.performClick();
            }
        });
    }
    //end layout 18 ***************************************************************
}
