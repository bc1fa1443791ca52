package biz.syriro.restaurant.kds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
 * Kitchen display screen with 18 order tiles. Each tile has an item layout, a header layout
 * (ItemH), a ListView of lines and an underline image.
 */
public class KDS extends AppCompatActivity {
    private RelativeLayout kdv1Item,kdv1ItemH;
    private RelativeLayout kdv2Item,kdv2ItemH;
    private RelativeLayout kdv3Item,kdv3ItemH;
    private RelativeLayout kdv4Item,kdv4ItemH;
    private RelativeLayout kdv5Item,kdv5ItemH;
    private RelativeLayout kdv6Item,kdv6ItemH;
    private RelativeLayout kdv7Item,kdv7ItemH;
    private RelativeLayout kdv8Item,kdv8ItemH;
    private RelativeLayout kdv9Item,kdv9ItemH;
    private RelativeLayout kdv10Item,kdv10ItemH;
    private RelativeLayout kdv11Item,kdv11ItemH;
    private RelativeLayout kdv12Item,kdv12ItemH;
    private RelativeLayout kdv13Item,kdv13ItemH;
    private RelativeLayout kdv14Item,kdv14ItemH;
    private RelativeLayout kdv15Item,kdv15ItemH;
    private RelativeLayout kdv16Item,kdv16ItemH;
    private RelativeLayout kdv17Item,kdv17ItemH;
    private RelativeLayout kdv18Item,kdv18ItemH;
    private ListView kdv1ListView,kdv2ListView,kdv3ListView,kdv4ListView,kdv5ListView,kdv6ListView,kdv7ListView,kdv8ListView,kdv9ListView,kdv10ListView,kdv11ListView,kdv12ListView,kdv13ListView,kdv14ListView,kdv15ListView,kdv16ListView,kdv17ListView,kdv18ListView;
    private ImageView kdv1Underline2,kdv2Underline2,kdv3Underline2,kdv4Underline2,kdv5Underline2,kdv6Underline2,kdv7Underline2,kdv8Underline2,kdv9Underline2,kdv10Underline2,kdv11Underline2,kdv12Underline2,kdv13Underline2,kdv14Underline2,kdv15Underline2,kdv16Underline2,kdv17Underline2,kdv18Underline2;
    private ImageView imgMsgClose;
    private ImageView imgAutoPrint;
    private ActionBar ab;
    private View layMsg;
    private PowerManager pm;
    private String DefaultBaseUrl ,DefaultDatabaseName;
    private String DefaultBaseVer ,DefaultAppRoot;
    private String DefaultServerType ,DefaultServerName ,DefaultGroupName;
    private String DefaultDepartmentID ,DefaultNotificationSound ,DefaultSpeak ,DefaultToolTip ,DefaultCache ,DefaultDeviceID;
    private String DefaultUserType ,DefaultUserName ,DefaultAvatar ,ImageLocation ,DefaultRemember ,DefaultUserLevel ,DefaultUserGroup;
    private String DefaultPrintOrderPath , DefaultPrintReceiptPath;
    private String DefaultAutoPrint = "N";
    private SharedPreferences spfKDsInfo,pstPassthrough,spfPrintOrderQueue,spfUserInfo;
    private String quePrintPath ,queDocStatus ,queDocNo ,queDepartmentID ,queDepartmentName ,queCallFrom;
    private String pstCallFrom ,pstCallTo;
    private ArrayAdapter kdv18Adapter;

    /**
     * Row count of the last load into tile 18; it is reset to 0 before each request.
     */
    private int otRecordItem18;
    private String _strDepartmentName;

    private int _intYellow, _intOrange, _intRed;

    /**
     * Loads the lines of one order for one department into the 18th tile. Qty "0" lines are struck
     * through, served lines are checked, and tapping a line toggles its served flag.
     */
    private void doGetOrderItem18(String strOrderID, String strDepartmentID){
        // Must come before the setItemChecked calls below, since a list in the default no-choice
        // mode ignores them.
        kdv18ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        String strMixLine = "";
        String vURI;

        vURI = DefaultBaseUrl + "/Scripts/GetOrderDetailDepartment.php";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF" , DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo" , strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID" , strDepartmentID));

        String [] otItem;
        String [] otItemNo;
        String [] otProductName;
        String [] otQty;
        Boolean [] otItemServ ;
        otRecordItem18 = 0;
        // Empty arrays are the fallback when the JSON cannot be parsed, so the adapter and the
        // check loop below then show an empty list.
        otItem = new String [0];
        otItemNo = new String [0];
        otProductName = new String [0];
        otQty = new String[0];
        otItemServ = new Boolean[0];

        try {

            JSONArray jsondata = new JSONArray(Utils.getJSONUrl(vURI, nameValuePairs));

            ArrayList<HashMap<String, String>> orderView = new ArrayList<HashMap<String, String>>();

            HashMap<String, String> map;

            // From here on, every array is indexed by list position. The adapter, the initial
            // checks and the click listener all depend on index i meaning the same row in each
            // array.
            otRecordItem18 = jsondata.length();
            otProductName = new String[jsondata.length()];
            otItem = new String[jsondata.length()];
            otItemNo = new String[jsondata.length()];
            otQty = new String[jsondata.length()];
            otItemServ = new Boolean[jsondata.length()];

            for(int i = 0; i < jsondata.length(); i++){
                JSONObject jsonChildNode = jsondata.getJSONObject(i);
                // Storing Item JSON items in key/value pairs
                map = new HashMap<>();
                map.put("otItem", jsonChildNode.getString("Item"));
                map.put("otItemNo", jsonChildNode.getString("ItemNo"));
                map.put("otProductName", jsonChildNode.getString("ProductName"));
                map.put("otQty", jsonChildNode.getString("OrderQty"));
                map.put("otPrice", jsonChildNode.getString("OrderPrice"));
                map.put("otChoiceValue1", jsonChildNode.getString("ChoiceValue1"));
                map.put("otChoiceValue2", jsonChildNode.getString("ChoiceValue2"));
                map.put("otChoiceValue3", jsonChildNode.getString("ChoiceValue3"));
                map.put("otOptionName1", jsonChildNode.getString("OptionName1"));
                map.put("otOptionName2", jsonChildNode.getString("OptionName2"));
                map.put("otOptionName3", jsonChildNode.getString("OptionName3"));
                map.put("otOptionName4", jsonChildNode.getString("OptionName4"));
                map.put("otOptionName5", jsonChildNode.getString("OptionName5"));
                map.put("otOptionName6", jsonChildNode.getString("OptionName6"));
                map.put("otRemark", jsonChildNode.getString("Remark"));
                map.put("otItemServ", jsonChildNode.getString("ItemServ"));

                // Adding each child node to HashMap key => value
                orderView.add(map);

                otQty[i] = orderView.get(i).get("otQty");

                // The display line is the name, the choice text, " x " and the quantity. For
                // example, name "Tea" and quantity "2" give "Tea" followed by the choice text and
                // then " x 2".
                String strProductName = orderView.get(i).get("otProductName") + Utils.doChoiceMix(orderView.get(i).get("otChoiceValue1") , orderView.get(i).get("otChoiceValue2") , orderView.get(i).get("otChoiceValue3")) + " x " + orderView.get(i).get("otQty");
                String strOptionName1 = orderView.get(i).get("otOptionName1");
                String strOptionName2 = orderView.get(i).get("otOptionName2");
                String strOptionName3 = orderView.get(i).get("otOptionName3");
                String strOptionName4 = orderView.get(i).get("otOptionName4");
                String strOptionName5 = orderView.get(i).get("otOptionName5");
                String strOptionName6 = orderView.get(i).get("otOptionName6");
                String strOption = Utils.doOptionMix(strOptionName1, strOptionName2, strOptionName3, strOptionName4, strOptionName5, strOptionName6);

                if (strOption.isEmpty())
                {
                    otProductName[i] = strProductName;
                }else{
                    otProductName[i] = strProductName + strOption;
                }

                if(!orderView.get(i).get("otRemark").isEmpty()){
                    // A remark goes on its own line under the item. For example, remark "no ice"
                    // adds "\n * no ice".
                    otProductName[i]= otProductName[i] + "\n * " + orderView.get(i).get("otRemark");
                }

                strMixLine = strMixLine + otProductName[i] + "\n";

                otItem[i] = orderView.get(i).get("otItem");

                otItemNo[i] = orderView.get(i).get("otItemNo");

                String strItemServ = orderView.get(i).get("otItemServ").toString();

                // Only the string "1" counts as served; any other value leaves the row unchecked.
                if(strItemServ.equals("1"))
                {
                    otItemServ[i] = true;
                } else {
                    otItemServ[i] = false;
                }

            }
        }
        catch (JSONException e) {
            // The arrays keep the sizes set from jsondata.length() above, and rows after the
            // failing one keep their null entries.
            Utils.doNetworkBroken(KDS.this);
        }

        final String[] finalOtQty = otQty;
        kdv18Adapter = new ArrayAdapter(KDS.this, R.layout.option_item_check_2 , otProductName){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Call the superclass getView() method
                // to get the View object as usual
                View v = super.getView(position, convertView, parent);
                TextView txt = (TextView) v;
                // A quantity of exactly "0" is drawn red and struck through. Any other string,
                // including "00", is drawn black.
                if(finalOtQty[position].equals("0")){
                    txt.setTextColor(Color.RED);
                    txt.setPaintFlags(txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    txt.setTextColor(Color.BLACK);
                    // Rows are recycled through convertView, so the strike-through must be cleared
                    // here. Otherwise a row that once showed a zero-quantity item would stay
                    // struck through.
                    txt.setPaintFlags(0);
                }
                // Return the customized View object
                return v;
            }
        };

        kdv18ListView.setAdapter(kdv18Adapter);

        // Rows already served come back checked. setSelection also scrolls the list to the last of
        // them.
        for(int i = 0; i<otProductName.length; i++){
            if(otItemServ[i]){
                kdv18ListView.setSelection(i);
                kdv18ListView.setItemChecked(i, true);
            }
        }

        final Boolean[] finalOtItemServ = otItemServ;
        final String[] finalOtItemNo = otItemNo;
        kdv18ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                CheckedTextView pItemSel = (CheckedTextView) view;
                pItemSel.setChecked(!pItemSel.isChecked());
                // The two flips cancel out: the view ends in the state it had on entry, which in
                // multiple-choice mode already includes the list's own toggle for this tap. That
                // state is stored in the array and sent to the server.
                finalOtItemServ[position] = !pItemSel.isChecked();
                pItemSel.setChecked(finalOtItemServ[position]);

                // The item number is sent, not the list position, so the server row is matched by
                // ItemNo.
                doUpdateCheckServ(strOrderID, finalOtItemNo[position], finalOtItemServ[position]);
                doVibrator();
            }
        });

    }

    /**
     * _strDepartmentName must be non-null before this runs. An empty name gives the bare title,
     * and any other name is added in brackets.
     */
    private void doChangeTitle(){
        if(_strDepartmentName.equals(""))
            ab.setTitle(getText(R.string.kds).toString());
        else
            ab.setTitle(getText(R.string.kds).toString() + " (" + _strDepartmentName + ")");
    }

    /**
     * Reads every preference and binds every view. It must run before any order load, since those
     * use DefaultBaseUrl and DefaultDatabaseName.
     */
    private void doInitial(){

        _intYellow = 300;
        _intOrange = 700;
        _intRed = 1000;
        pm = (PowerManager) getSystemService(POWER_SERVICE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow();

        ab = getSupportActionBar();
        ab.setTitle(getText(R.string.kds).toString());
        ab.setHomeAsUpIndicator(R.mipmap.ic_logo_title);
        ab.setDisplayHomeAsUpEnabled(true);

        pstPassthrough = getSharedPreferences("Restaurant_Passthrough", Context.MODE_PRIVATE);
        pstCallFrom = pstPassthrough.getString("pstCallFrom", "");
        pstCallTo = pstPassthrough.getString("pstCallTo", "");

        spfUserInfo = getSharedPreferences("RestaurantUserInfo",
                Context.MODE_PRIVATE);

        DefaultUserName = spfUserInfo.getString("prfUserName", "");
        DefaultAvatar = spfUserInfo.getString("prfAvatar", "");
        DefaultRemember = spfUserInfo.getString("prfRemember", "0");
        DefaultSpeak = spfUserInfo.getString("prfSpeak", "N");
        DefaultUserType = spfUserInfo.getString("prfUserType", "U");
        DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
        DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");
        DefaultPrintOrderPath = spfUserInfo.getString("prfPrintOrderPath", "");
        DefaultPrintReceiptPath = spfUserInfo.getString("prfPrintReceiptPath", "");

        spfPrintOrderQueue = getSharedPreferences("RestaurantPrintOrderQueue",
                Context.MODE_PRIVATE);
        // When no print path is stored, the queue defaults to "NETWORK".
        quePrintPath = spfPrintOrderQueue.getString("prfPrintPath", "NETWORK");
        queDocStatus = spfPrintOrderQueue.getString("prfDocStatus", "");
        queDocNo = spfPrintOrderQueue.getString("prfDocNo", "");
        queDepartmentID = spfPrintOrderQueue.getString("prfDepartmentID", "");
        queDepartmentName = spfPrintOrderQueue.getString("prfDepartmentName", "");
        queCallFrom = spfPrintOrderQueue.getString("prfCallFrom", "");

        SharedPreferences spfServerInfo = getSharedPreferences("RestaurantServerPref" ,
                Context.MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        spfKDsInfo = getSharedPreferences("RestaurantKDsInfo" ,
                Context.MODE_PRIVATE);
        DefaultDepartmentID = spfKDsInfo.getString("prfDepartment", "0");
        DefaultNotificationSound = spfKDsInfo.getString("prfNotificationSound", "");
        // This replaces the prfSpeak value read from the user info preferences above, so the KDS
        // setting wins.
        DefaultSpeak = spfKDsInfo.getString("prfSpeak", "N");
        DefaultToolTip = spfKDsInfo.getString("prfToolTip", "Y");
        DefaultAutoPrint = spfKDsInfo.getString("prfAutoPrint", "N");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        ImageLocation = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";

        layMsg = (View)  findViewById(R.id.kdvLayMsg);

        // Only layMsg is bound at this point; the other views are looked up after this call.
        doToolTip();

        System.out.println("Department ID " + DefaultDepartmentID);

        imgMsgClose = (ImageView)  findViewById(R.id.kdvImgMsgClose);
        imgAutoPrint = (ImageView) findViewById(R.id.kdvImgAutoMode);

        if (DefaultAutoPrint.equals("Y")) {
            imgAutoPrint.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, so neighbouring views do not shift
            // when auto print is off.
            imgAutoPrint.setVisibility(View.INVISIBLE);
        }

        kdv1Item = (RelativeLayout) findViewById(R.id.kdv1Item);
        kdv2Item = (RelativeLayout) findViewById(R.id.kdv2Item);
        kdv3Item = (RelativeLayout) findViewById(R.id.kdv3Item);
        kdv4Item = (RelativeLayout) findViewById(R.id.kdv4Item);
        kdv5Item = (RelativeLayout) findViewById(R.id.kdv5Item);
        kdv6Item = (RelativeLayout) findViewById(R.id.kdv6Item);
        kdv7Item = (RelativeLayout) findViewById(R.id.kdv7Item);
        kdv8Item = (RelativeLayout) findViewById(R.id.kdv8Item);
        kdv9Item = (RelativeLayout) findViewById(R.id.kdv9Item);
        kdv10Item = (RelativeLayout) findViewById(R.id.kdv10Item);
        kdv11Item = (RelativeLayout) findViewById(R.id.kdv11Item);
        kdv12Item = (RelativeLayout) findViewById(R.id.kdv12Item);
        kdv13Item = (RelativeLayout) findViewById(R.id.kdv13Item);
        kdv14Item = (RelativeLayout) findViewById(R.id.kdv14Item);
        kdv15Item = (RelativeLayout) findViewById(R.id.kdv15Item);
        kdv16Item = (RelativeLayout) findViewById(R.id.kdv16Item);
        kdv17Item = (RelativeLayout) findViewById(R.id.kdv17Item);
        kdv18Item = (RelativeLayout) findViewById(R.id.kdv18Item);

        kdv1ItemH = (RelativeLayout) findViewById(R.id.kdv1ItemH);
        kdv2ItemH = (RelativeLayout) findViewById(R.id.kdv2ItemH);
        kdv3ItemH = (RelativeLayout) findViewById(R.id.kdv3ItemH);
        kdv4ItemH = (RelativeLayout) findViewById(R.id.kdv4ItemH);
        kdv5ItemH = (RelativeLayout) findViewById(R.id.kdv5ItemH);
        kdv6ItemH = (RelativeLayout) findViewById(R.id.kdv6ItemH);
        kdv7ItemH = (RelativeLayout) findViewById(R.id.kdv7ItemH);
        kdv8ItemH = (RelativeLayout) findViewById(R.id.kdv8ItemH);
        kdv9ItemH = (RelativeLayout) findViewById(R.id.kdv9ItemH);
        kdv10ItemH = (RelativeLayout) findViewById(R.id.kdv10ItemH);
        kdv11ItemH = (RelativeLayout) findViewById(R.id.kdv11ItemH);
        kdv12ItemH = (RelativeLayout) findViewById(R.id.kdv12ItemH);
        kdv13ItemH = (RelativeLayout) findViewById(R.id.kdv13ItemH);
        kdv14ItemH = (RelativeLayout) findViewById(R.id.kdv14ItemH);
        kdv15ItemH = (RelativeLayout) findViewById(R.id.kdv15ItemH);
        kdv16ItemH = (RelativeLayout) findViewById(R.id.kdv16ItemH);
        kdv17ItemH = (RelativeLayout) findViewById(R.id.kdv17ItemH);
        kdv18ItemH = (RelativeLayout) findViewById(R.id.kdv18ItemH);

        kdv1ListView = (ListView)  findViewById(R.id.kdv1ListView);
        kdv2ListView = (ListView)  findViewById(R.id.kdv2ListView);
        kdv3ListView = (ListView)  findViewById(R.id.kdv3ListView);
        kdv4ListView = (ListView)  findViewById(R.id.kdv4ListView);
        kdv5ListView = (ListView)  findViewById(R.id.kdv5ListView);
        kdv6ListView = (ListView)  findViewById(R.id.kdv6ListView);
        kdv7ListView = (ListView)  findViewById(R.id.kdv7ListView);
        kdv8ListView = (ListView)  findViewById(R.id.kdv8ListView);
        kdv9ListView = (ListView)  findViewById(R.id.kdv9ListView);
        kdv10ListView = (ListView)  findViewById(R.id.kdv10ListView);
        kdv11ListView = (ListView)  findViewById(R.id.kdv11ListView);
        kdv12ListView = (ListView)  findViewById(R.id.kdv12ListView);
        kdv13ListView = (ListView)  findViewById(R.id.kdv13ListView);
        kdv14ListView = (ListView)  findViewById(R.id.kdv14ListView);
        kdv15ListView = (ListView)  findViewById(R.id.kdv15ListView);
        kdv16ListView = (ListView)  findViewById(R.id.kdv16ListView);
        kdv17ListView = (ListView)  findViewById(R.id.kdv17ListView);
        kdv18ListView = (ListView)  findViewById(R.id.kdv18ListView);

        kdv1Underline2  = (ImageView)  findViewById(R.id.kdv1Underline2);
        kdv2Underline2  = (ImageView)  findViewById(R.id.kdv2Underline2);
        kdv3Underline2  = (ImageView)  findViewById(R.id.kdv3Underline2);
        kdv4Underline2  = (ImageView)  findViewById(R.id.kdv4Underline2);
        kdv5Underline2  = (ImageView)  findViewById(R.id.kdv5Underline2);
        kdv6Underline2  = (ImageView)  findViewById(R.id.kdv6Underline2);
        kdv7Underline2  = (ImageView)  findViewById(R.id.kdv7Underline2);
        kdv8Underline2  = (ImageView)  findViewById(R.id.kdv8Underline2);
        kdv9Underline2  = (ImageView)  findViewById(R.id.kdv9Underline2);
        kdv10Underline2  = (ImageView)  findViewById(R.id.kdv10Underline2);
        kdv11Underline2  = (ImageView)  findViewById(R.id.kdv11Underline2);
        kdv12Underline2  = (ImageView)  findViewById(R.id.kdv12Underline2);
        kdv13Underline2  = (ImageView)  findViewById(R.id.kdv13Underline2);
        kdv14Underline2  = (ImageView)  findViewById(R.id.kdv14Underline2);
        kdv15Underline2  = (ImageView)  findViewById(R.id.kdv15Underline2);
        kdv16Underline2  = (ImageView)  findViewById(R.id.kdv16Underline2);
        kdv17Underline2  = (ImageView)  findViewById(R.id.kdv17Underline2);
        kdv18Underline2  = (ImageView)  findViewById(R.id.kdv18Underline2);

        // Runs last because it needs all 18 tiles bound above.
        doHideAllLayout();

    }

}
