package biz.syriro.restaurant.kds;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
 * Kitchen display activity. Loads the open orders from the server, fills the per-order views
 * with their details, and sets each view's colour from the age of the order.
 */
public class KDS extends AppCompatActivity {
    private String DefaultBaseUrl;
    private String DefaultDatabaseName;
    private String DefaultDepartmentID;
    /**
     * After a load, this holds the OrderID of the last row processed.
     */
    private String __strOrderID;
    /**
     * After a load, this holds the DepartmentID of the last row processed.
     */
    private String __strDepartmentID;
    private String _strDepartmentName;
    /**
     * The sum of TotalAmount over all rows of the last load, including rows that have no slot.
     */
    private float L1_TotalAmount;
    /**
     * The 18 order slots. The load loop fills kdv(i+1)Item from row i and leaves the rest hidden.
     */
    private RelativeLayout kdv1Item, kdv2Item, kdv3Item, kdv4Item, kdv5Item, kdv6Item, kdv7Item, kdv8Item, kdv9Item,
            kdv10Item, kdv11Item, kdv12Item, kdv13Item, kdv14Item, kdv15Item, kdv16Item, kdv17Item, kdv18Item;
    /**
     * Per-slot header, list and underline views, recoloured by the doColorItem methods. They keep
     * their colour between loads until they are set again.
     */
    private RelativeLayout kdv1ItemH, kdv2ItemH, kdv3ItemH, kdv4ItemH,kdv5ItemH;
    private ListView kdv1ListView, kdv2ListView, kdv3ListView, kdv4ListView, kdv5ListView;
    private ImageView kdv1Underline2, kdv2Underline2, kdv3Underline2, kdv4Underline2, kdv5Underline2;


    /**
     * The number of rows in the last response, not the number of visible slots. The load sets it
     * before any row is parsed, so it stays at that count even if parsing stops early.
     */
    private int _intL1Count = 0;
    /**
     * A new array is made on each load, sized to that response. Its entries past a parse failure
     * stay null.
     */
    private String [] kdTotalAmount;
    /**
     * Only the exact value "Y" turns on auto-printing. The default "N" leaves it off.
     */
    private String DefaultAutoPrint = "N";

    /**
     * Fetches the open orders for DefaultDepartmentID from GetKitchenDisplay.php, fills one slot
     * per row, colours it by the order's DocDate, and then refreshes the title. The fetch runs on
     * the calling thread.
     */
    private void doShowOrder() {
        // All slots are hidden first. When a load returns fewer rows than the last one, slots with
        // no row would otherwise keep showing older orders.
        doHideAllLayout();
        // The total and department name are reset on each load, because the loop only adds to
        // them.
        L1_TotalAmount = 0;
        _strDepartmentName="";
        // DefaultBaseUrl is joined to the script path as is. It should therefore have no trailing
        // slash, or the path gets a double slash.
        String url = DefaultBaseUrl + "/Scripts/GetKitchenDisplay.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", DefaultDepartmentID));
        JSONArray data = null;
        try {
            data = new JSONArray(Utils.getJSONUrl(url, params));
            final ArrayList<HashMap<String, String>> arrOrderView = new ArrayList<HashMap<String, String>>();
            // Each array is sized to the row count, so index i always matches row i of the
            // response. An empty response gives zero-length arrays, and every slot stays hidden.
            String[] kdItemNo = new String[data.length()];
            String[] kdOrderID = new String[data.length()];
            String[] kdOrderType = new String[data.length()];
            String[] kdTableNo = new String[data.length()];
            String[] kdTableName = new String[data.length()];
            String[] kdPersonQTY = new String[data.length()];
            String[] kdPrint = new String[data.length()];
            String[] kdDMY = new String[data.length()];
            String[] kdDocDate = new String[data.length()];
            String[] kdUserName = new String[data.length()];
            String[] kdDepartmentID = new String[data.length()];
            String[] kdDepartment = new String[data.length()];
            kdTotalAmount = new String[data.length()];
            _intL1Count = data.length();
            for (int i = 0; i < data.length(); i++) {
                float fltTotalAmount1 = 0;
                String strColor ="";
                final JSONObject c = data.getJSONObject(i);
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("kdOrderID", c.getString("OrderID"));
                map.put("kdOrderType", c.getString("OrderTypeName"));
                map.put("kdTableNo", c.getString("TableNo"));
                map.put("kdTableName", c.getString("TableName"));
                map.put("kdPersonQTY", c.getString("PersonQTY"));
                map.put("kdPrint", c.getString("Print"));
                map.put("kdDMY", c.getString("DMY"));
                map.put("kdDocDate", c.getString("DocDate"));
                map.put("kdUserName", c.getString("UserName"));
                map.put("kdDepartmentID", c.getString("DepartmentID"));
                map.put("kdDepartment", c.getString("Description"));
                // getString also accepts numeric JSON values and turns them into text, so the
                // server may send numbers or strings for these fields.
                map.put("kdTotalAmount", c.getString("TotalAmount"));
                arrOrderView.add(map);
                kdItemNo[i] = String.valueOf(i);
                kdOrderID[i] = arrOrderView.get(i).get("kdOrderID");
                kdOrderType[i] = arrOrderView.get(i).get("kdOrderType");
                kdTableNo[i] = arrOrderView.get(i).get("kdTableNo");
                kdTableName[i] = arrOrderView.get(i).get("kdTableName");
                kdPersonQTY[i] = arrOrderView.get(i).get("kdPersonQTY");
                kdPrint[i] = arrOrderView.get(i).get("kdPrint");
                kdDMY[i] = arrOrderView.get(i).get("kdDMY");
                kdDocDate[i] = arrOrderView.get(i).get("kdDocDate");
                kdUserName[i] = arrOrderView.get(i).get("kdUserName");
                kdDepartmentID[i] = arrOrderView.get(i).get("kdDepartmentID");
                kdDepartment[i] = arrOrderView.get(i).get("kdDepartment");
                kdTotalAmount[i] = arrOrderView.get(i).get("kdTotalAmount");

                // TotalAmount is parsed as text, e.g. "120.50" becomes 120.5f. A value that is not
                // a number raises NumberFormatException, which is not a JSONException.
                fltTotalAmount1 = Float.valueOf(kdTotalAmount[i]);
                // This sums every row, including rows with no visible slot. For example, rows 10,
                // 20.5 and 30 give 60.5.
                L1_TotalAmount+=fltTotalAmount1;

                System.out.println("Department ID 01 " + i + DefaultDepartmentID + " : " + kdDepartmentID[i] );
                // The name comes from the last row whose DepartmentID equals DefaultDepartmentID.
                // If no row matches, it stays "".
                if(DefaultDepartmentID.equals(kdDepartmentID[i])){
                _strDepartmentName = kdDepartment[i];
                }

                // Row index i fills slot kdv(i+1)Item, so only the first 18 rows get a slot. Rows
                // past index 17 match no case and stay hidden, but they still count in _intL1Count
                // and L1_TotalAmount.
                switch (i) {
                    case 0:
                        kdv1Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem1(strColor);
                        doBuildItem1(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        // Auto-print runs only when DefaultAutoPrint is "Y" and the row's Print
                        // flag is "N". kdPrint is set to "Y" after doBuildItem1 has already been
                        // passed "N", so the slot shows the value from before printing.
                        if (DefaultAutoPrint.equals("Y")) {
                            if (kdPrint[i].equals("N")) {
                                kdPrint[i] = "Y";
                                // A Handler made with no arguments posts to the current thread's
                                // looper. The print and the server update run there about 1000 ms
                                // later, after doShowOrder has returned. The arrays the Runnable
                                // reads are locals that are never reassigned, so it sees this
                                // load's values.
                                Handler handler = new Handler();
                                final int finalI = i;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        doPrintOrder(kdOrderID[finalI], kdDepartmentID[finalI], kdDepartment[finalI]);
                                        // The server flag is updated after doPrintOrder within the
                                        // same Runnable. The next load reads Print as "Y" for this
                                        // order and does not print it again.
                                        doUpdateKDsServ(kdOrderID[finalI], kdDepartmentID[finalI], "Y");
                                    }
                                }, 1000);
                            }
                        }
                        break;
                    case 1:
                        kdv2Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem2(strColor);
                        doBuildItem2(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 2:
                        kdv3Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem3(strColor);
                        doBuildItem3(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 3:
                        kdv4Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem4(strColor);
                        doBuildItem4(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 4:
                        kdv5Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem5(strColor);
                        doBuildItem5(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 5:
                        kdv6Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem6(strColor);
                        doBuildItem6(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 6:
                        kdv7Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem7(strColor);
                        doBuildItem7(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 7:
                        kdv8Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem8(strColor);
                        doBuildItem8(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 8:
                        kdv9Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem9(strColor);
                        doBuildItem9(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 9:
                        kdv10Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem10(strColor);
                        doBuildItem10(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 10:
                        kdv11Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem11(strColor);
                        doBuildItem11(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 11:
                        kdv12Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem12(strColor);
                        doBuildItem12(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 12:
                        kdv13Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem13(strColor);
                        doBuildItem13(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 13:
                        kdv14Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem14(strColor);
                        doBuildItem14(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 14:
                        kdv15Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem15(strColor);
                        doBuildItem15(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 15:
                        kdv16Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem16(strColor);
                        doBuildItem16(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 16:
                        kdv17Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem17(strColor);
                        doBuildItem17(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                    case 17:
                        kdv18Item.setVisibility(View.VISIBLE);
                        strColor = doCalcDate(kdDocDate[i]);
                        doColorItem18(strColor);
                        doBuildItem18(i, kdTableName[i], kdOrderID[i], kdDepartmentID[i], kdDepartment[i], kdDMY[i],
                                kdOrderType[i], kdUserName[i], kdPersonQTY[i], kdPrint[i]);
                        break;
                }
                // These fields are overwritten on every row, so after the loop they hold the last
                // row's IDs. With no rows they keep their earlier values.
                __strOrderID = kdOrderID[i];
                __strDepartmentID = kdDepartmentID[i];
            } //End of for loop
        } catch (JSONException e) {
            Utils.doNetworkBroken(this);
        }
        // Runs after the catch too, so the title is refreshed even when loading failed. In that
        // case _strDepartmentName may still be "".
        doChangeTitle();
    }
    /**
     * strColor is expected to be one of "Red", "Orange", "Yellow" or "White", as returned by
     * doCalcDate. Any other value matches no case. The header, list and underline then keep
     * whatever colour they had, possibly from an earlier load, because the views are reused.
     */
    private void doColorItem1(String strColor) {
        switch (strColor) {
            // The header, list background and underline image are always changed together, so a
            // slot never mixes two alert colours.
            case "Red":
                kdv1ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv1ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv1ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv1ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv1ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv1ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            // White uses the plain underline drawable rather than a coloured one, unlike the alert
            // colours.
            case "White":
                kdv1ItemH.setBackgroundColor(Color.WHITE);
                kdv1ListView.setBackgroundColor(Color.WHITE);
                kdv1Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
    /**
     * Same mapping as doColorItem1, applied to the views of slot 2.
     */
    private void doColorItem2(String strColor) {
        switch (strColor) {
            case "Red":
                kdv2ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv2ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv2ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv2ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv2ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv2ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv2ItemH.setBackgroundColor(Color.WHITE);
                kdv2ListView.setBackgroundColor(Color.WHITE);
                kdv2Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;

        }
    }
    /**
     * Same mapping as doColorItem1, applied to the views of slot 3.
     */
    private void doColorItem3(String strColor) {
        switch (strColor) {
            case "Red":
                kdv3ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv3ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv3ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv3ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv3ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv3ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv3ItemH.setBackgroundColor(Color.WHITE);
                kdv3ListView.setBackgroundColor(Color.WHITE);
                kdv3Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
    /**
     * Same mapping as doColorItem1, applied to the views of slot 4.
     */
    private void doColorItem4(String strColor) {
        switch (strColor) {
            case "Red":
                kdv4ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv4ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv4ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv4ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv4ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv4ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv4ItemH.setBackgroundColor(Color.WHITE);
                kdv4ListView.setBackgroundColor(Color.WHITE);
                kdv4Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
    /**
     * Same mapping as doColorItem1, applied to the views of slot 5.
     */
    private void doColorItem5(String strColor) {
        switch (strColor) {
            case "Red":
                kdv5ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv5ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
                break;
            case "Orange":
                kdv5ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv5ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
                break;
            case "Yellow":
                kdv5ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv5ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
                break;
            case "White":
                kdv5ItemH.setBackgroundColor(Color.WHITE);
                kdv5ListView.setBackgroundColor(Color.WHITE);
                kdv5Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
                break;
        }
    }
}
