/*
 * Shows the printers the server reports for one pool (NETWORK or LOCAL), lets the user edit or add
 * them, mark a default, pick where orders and receipts print, and send test prints. onCreate runs
 * doInitial, which reads the stored preferences, builds DefaultBaseUrl and picks _strPrinterPool
 * from pstCallFrom. It then runs doShowData to fetch the rows into arrPrinterList, and onClickItem
 * to wire row taps. arrPrinterList is the shared state: the ImageAdapter draws it, the context
 * menu and tap handler index it by list position, and doTestAll walks it. The context menu,
 * options menu and path dialog each call a server script, then either reload the list or save
 * preferences.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler below reads arrPrinterList at the position the list view reports. Rows and views
 * stay aligned because each reload builds the adapter from that same list.
 */
public class Printers extends AppCompatActivity{
    /**
     * Filled from the RestaurantServerPref preferences in doInitial. DefaultServerName becomes the
     * host part of DefaultBaseUrl, and DefaultDatabaseName is sent as sDBF in every server
     * request.
     */
    public String DefaultGroupName, DefaultDatabaseName, DefaultImageBuffering, DefaultServerName;
    private String DefaultAvatar, DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl, DefaultUserName, DefaultPassword;
    private String DefaultRemember, DefaultServerType, DefaultCache, DefaultUserType, DefaultUserLevel, DefaultUserGroup;
    /**
     * DefaultDeviceID is sent with each list and default-printer request, and it becomes the
     * printer ID of new local printers. The two path fields start from stored preferences and then
     * follow the path spinners.
     */
    private String DefaultDeviceID, DefaultPrintOrderPath, DefaultPrintReceiptPath;

    /**
     * pstCallFrom both picks the printer pool and names the screen that back navigation returns
     * to. The ptr fields copy the RestaurantPrinterParameter preferences as they stood at start.
     */
    private String goError, pstCallFrom, pstCallTo, ptrPaperSize, ptrPrinterName, ptrMacAddress, ptrAlarmBuzzer, ptrDriverID;
    /**
     * Holds whichever one-entry command array the last context menu used, so onContextItemSelected
     * can tell set from reset by which array this is.
     */
    private String[] menuItems;
    String[] CmdResetDefaultPrinter, CmdSetDefaultPrinter;
    /**
     * arrPrinterList starts empty, so the adapter and the handlers see zero rows until the first
     * load succeeds. The other lists are filled by doSetPrinterPath.
     */
    private ArrayList<HashMap<String, String>> arrPrinterList = new ArrayList<HashMap<String, String>>(), arPrintOrderPath, arPrintReceiptPath, arPrinterPath;

    private ProgressDialog progressDialog;
    private ListView grdView;
    private Spinner spnPrintOrderPath, spnPrintReceiptPath;
    private SharedPreferences spfServerInfo, spfUserInfo, spfPrinterParameter, pstPassthrough;
    private Intent newIntent;
    private AlertDialog.Builder adb;
    private TextView txtTitle;

    /**
     * Either NETWORK or LOCAL, set by doSetVarCall. It is sent to the server as sPrintPath and to
     * PrintersEdit as sPrinterCon, and it chooses which options menu is inflated.
     */
    private String _strPrinterPool;

    /**
     * Never changed, so both test screens are started with request code 0.
     */
    private int requestCode = 0;

    /**
     * Parallel arrays of reference codes and translated labels for the two path spinners, filled
     * in spinner order.
     */
    private String[] opReferCode, opReferDesc, orReferCode, orReferDesc, rcReferCode, rcReferDesc;
    /**
     * Index of the saved path inside each spinner list. These are not reset before a load, so when
     * no code matches, the spinner keeps an earlier index, or 0 the first time.
     */
    private int orPointer, rcPointer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before doInitial, because doInitial looks up grdView in it.
        setContentView(R.layout.printers);

        // doInitial must run first. It builds DefaultBaseUrl and _strPrinterPool, which doShowData
        // sends, and it finds grdView, which both later calls use.
        doInitial();
        doShowData();
        onClickItem();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // info.position is the row index in arrPrinterList, because the adapter draws that list in
        // order.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Rows whose device ID is NETWORK get neither a header nor items. Only locally attached
        // printers offer the default-printer command.
        if (!arrPrinterList.get(info.position).get("jsDeviceID").toString().equals("NETWORK")) {
            menu.setHeaderTitle(getString(R.string.printer).toString() + " " + arrPrinterList.get(info.position).get("jsPrintName").toString());
            // A row marked N offers the set command; any other value offers reset.
            if (arrPrinterList.get(info.position).get("jsDefaultPrinter").toString().equals("N")) {
                menuItems = CmdSetDefaultPrinter;
            } else {
                menuItems = CmdResetDefaultPrinter;
            }
            // Each item's ID is its index, so onContextItemSelected can look the label up again in
            // menuItems.
            for (int i = 0; i< menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String menuItemName = menuItems[menuItemIndex];
        String strRecordID = arrPrinterList.get(info.position).get("jsRecordID").toString();

        // Array equals compares references, so this is true only when the menu was built from
        // CmdSetDefaultPrinter. That case sends Y; the reset array sends N.
        if (menuItems.equals(CmdSetDefaultPrinter)) {
            doUpdateDefaultPrinter(strRecordID, "Y");
        } else {
            doUpdateDefaultPrinter(strRecordID, "N");
        }

        // The reload happens on the calling thread after the POST returns, because
        // doUpdateDefaultPrinter waits for the server reply.
        doShowData();
        return true;
    }

    /**
     * Posts the database, this device's ID, the record ID and the Y/N mark to
     * UpdateDefaultPrinter.php. The reply is only printed, so a failed update shows up only as an
     * unchanged check mark after the reload.
     */
    private void doUpdateDefaultPrinter(final String strRecordID, final String strMark) {
        String urlUpdate = DefaultBaseUrl + "/Scripts/UpdateDefaultPrinter.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sRecordID", strRecordID));
        params.add(new BasicNameValuePair("sMark", strMark));

        String resultServer = Utils.getHttpPost(urlUpdate,params);
        System.out.println("resultServer=" + resultServer);
    }

    private void onClickItem() {
        // A tap opens PrintersEdit for that row. Its extras use the same keys as doAddPrinter, so
        // PrintersEdit gets one shape of input for both modes.
        grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> myAdapter, View myView,
                                    int position, long mylng) {
                // Every field that doShowData stored for the row is copied out. The js keys here
                // must match the ones set in doShowData, or a lookup yields null.
                String rStatus = arrPrinterList.get(position).get("jsStatus");
                String rRecordID = arrPrinterList.get(position).get("jsRecordID");
                String rPrinterID = arrPrinterList.get(position).get("jsDeviceID");
                String rPrinterType = arrPrinterList.get(position).get("jsPrinterType");
                String rBrandID = arrPrinterList.get(position).get("jsBrandID");
                String rDriverID = arrPrinterList.get(position).get("jsDriverID");
                String rPaperSize = arrPrinterList.get(position).get("jsPaperSize");
                String rPrinterName = arrPrinterList.get(position).get("jsPrintName");
                String rIP = arrPrinterList.get(position).get("jsPrintAddress");
                String rMacAddress = arrPrinterList.get(position).get("jsMacAddress");
                String rBrand = arrPrinterList.get(position).get("jsBrand");
                String rModel = arrPrinterList.get(position).get("jsModel");
                String rDescription = arrPrinterList.get(position).get("jsDescription");
                String rPrintOrder = arrPrinterList.get(position).get("jsPrintOrder");
                String rPrintReceipt = arrPrinterList.get(position).get("jsPrintReceipt");
                String rAlarmBuzzer = arrPrinterList.get(position).get("jsAlarmBuzzer");

                Intent newActivity = new Intent(Printers.this , PrintersEdit.class);
                // Edit mode passes the row's real record ID, where doAddPrinter passes -1.
                newActivity.putExtra("sMode", "Edit");
                newActivity.putExtra("sStatus", rStatus);
                newActivity.putExtra("sPrinterCon",_strPrinterPool);
                newActivity.putExtra("sRecordID", rRecordID);
                newActivity.putExtra("sPrinterID", rPrinterID);
                newActivity.putExtra("sPrinterType", rPrinterType);
                newActivity.putExtra("sBrandID", rBrandID);
                newActivity.putExtra("sDriverID", rDriverID);
                newActivity.putExtra("sPaperSize", rPaperSize);
                newActivity.putExtra("sPrinterName", rPrinterName);
                newActivity.putExtra("sIP", rIP);
                newActivity.putExtra("sMacAddress", rMacAddress);
                newActivity.putExtra("sBrand", rBrand);
                newActivity.putExtra("sModel", rModel);
                newActivity.putExtra("sDescription",rDescription);
                newActivity.putExtra("sPrintOrder", rPrintOrder);
                newActivity.putExtra("sPrintReceipt", rPrintReceipt);
                newActivity.putExtra("sAlarmBuzzer", rAlarmBuzzer);
                startActivity(newActivity);
                // Zero arguments turn off the enter and exit animations.
                overridePendingTransition(0,0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        final String rPackages = getText(R.string.package_name).toString();
        newIntent = null;

        goError = "N";
        // BEHIND keeps the orientation of the activity beneath this one while the wait dialog is
        // up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(Printers.this, "", getText(R.string.loading_wait));
        Thread action = new Thread() {
            public void run() {
                try {
                    goError = "N";
                    // The screen to return to is found by name. The package name string is joined
                    // with the pstCallFrom class name, so pstCallFrom must name an activity in
                    // that package. A failed lookup sets goError to "Y". Either way the dialog
                    // closes and this screen finishes.
                    Class c = Class.forName(rPackages + pstCallFrom);
                    newIntent = new Intent(Printers.this, c);
                    startActivity(newIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (Exception e) {
                    goError = "Y";
                    System.out.println("Error");
                }
                progressDialog.dismiss();
                finish();
            }
        };
        action.start();
    }

    /**
     * Loads the pool's printers from GetPrintersList.php, sending the database, this device's ID
     * and _strPrinterPool. Each JSON object becomes one string map in arrPrinterList, and a new
     * ImageAdapter is set on grdView. For example, a reply of two objects gives two maps and two
     * rows.
     */
    private void doShowData() {
        String urlUpdate = DefaultBaseUrl + "/Scripts/GetPrintersList.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sPrintPath", _strPrinterPool));
        try {
            // The call blocks until the reply arrives. A reply that is not a JSON array throws
            // here, before the old list is replaced.
            JSONArray data = new JSONArray(Utils.getJSONUrl(urlUpdate, params));
            // A fresh list replaces the old one once the reply parses. If a later object lacks a
            // key, getString throws, and the list keeps only the rows read so far.
            arrPrinterList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // Server field names are stored under js-prefixed keys. The adapter, the tap
                // handler, the context menu and doTestAll all read these keys.
                map.put("jsRecordID", c.getString("RecordID"));
                map.put("jsStatus", c.getString("Status"));
                map.put("jsPrinterType", c.getString("PrinterType"));
                map.put("jsBrandID", c.getString("BrandID"));
                map.put("jsDriverID", c.getString("DriverID"));
                map.put("jsDeviceID", c.getString("DeviceID"));
                map.put("jsDeviceType", c.getString("Type"));
                map.put("jsPaperSize", c.getString("PaperSize"));
                map.put("jsPrintName", c.getString("PrintName"));
                map.put("jsPrintAddress", c.getString("PrintAddress"));
                map.put("jsMacAddress", c.getString("MacAddress"));
                map.put("jsDescription", c.getString("Description"));
                map.put("jsBrand", c.getString("Brand"));
                map.put("jsModel", c.getString("Model"));
                map.put("jsPrintOrder", c.getString("PrintOrder"));
                map.put("jsPrintReceipt", c.getString("PrintReceipt"));
                map.put("jsAlarmBuzzer", c.getString("AlarmBuzzer"));
                map.put("jsReferDesc", c.getString("ReferDesc"));
                map.put("jsDefaultPrinter", c.getString("DefaultPrinter"));
                arrPrinterList.add(map);
            }
        } catch (JSONException e) {
            // Any JSON failure, whether a bad array or a missing field, goes to the shared
            // network-error handler. The adapter is still set below.
            Utils.doNetworkBroken(Printers.this);
        }

        // Registration and a new adapter happen on every load, including a failed one, so the view
        // always matches arrPrinterList as it stands.
        registerForContextMenu(grdView);
        grdView.setAdapter(new ImageAdapter(Printers.this, arrPrinterList));
    }

    /**
     * Draws one row per printer map: a status icon, a default check mark, the print-to text, the
     * connection text and the name.
     */
    public class ImageAdapter extends BaseAdapter {
        private final Context context;
        private ArrayList<HashMap<String, String>> arrPrintersList = new ArrayList<HashMap<String, String>>();

        public ImageAdapter(Context c, ArrayList<HashMap<String, String>> list) {
            this.context = c;
            this.arrPrintersList = list;
        }

        public int getCount() {
            return arrPrintersList.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the map. Callers get row data from arrPrinterList
            // instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View grid;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses a recycled row when there is one. Every branch below sets each view it
            // touches, so nothing from the recycled row's earlier printer remains.
            if (convertView == null) {
                grid = inflater.inflate(R.layout.printers_row, null);
            } else {
                grid = convertView;
            }

            String strOnline = arrPrinterList.get(position).get("jsStatus");
            String jsPrinterID = arrPrinterList.get(position).get("jsDeviceID");
            // Icon order: 0 local online, 1 local offline, 2 network online, 3 network offline.
            Integer[] arrImg = { R.drawable.ic_printer_on, R.drawable.ic_printer_off, R.drawable.ic_network_printer_on, R.drawable.ic_network_printer};

            // Status a, in either case, counts as online. For example, device ID NETWORK with
            // status A shows arrImg[2], and any other status shows arrImg[3].
            if (arrPrinterList.get(position).get("jsDeviceID").equals("NETWORK")) {
                if (strOnline.equalsIgnoreCase("a")) {
                    ImageView imageView = grid.findViewById(R.id.ptsrImgPrinterIcon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageResource(arrImg[2]);
                } else {
                    ImageView imageView = grid.findViewById(R.id.ptsrImgPrinterIcon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageResource(arrImg[3]);
                }
            } else {
                if (strOnline.equalsIgnoreCase("a")) {
                    ImageView imageView = grid.findViewById(R.id.ptsrImgPrinterIcon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageResource(arrImg[0]);
                } else {
                    ImageView imageView = grid.findViewById(R.id.ptsrImgPrinterIcon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageResource(arrImg[1]);
                }
            }

            String jsDefaultPrinter = arrPrinterList.get(position).get("jsDefaultPrinter");
            // Only an exact Y shows the check mark. Anything else hides it with GONE, which also
            // frees its space in the row.
            if (jsDefaultPrinter.equals("Y")) {
                ImageView imgDefaultPrinter = grid.findViewById(R.id.ptsrImgCheckMark);
                imgDefaultPrinter.setVisibility(View.VISIBLE);
            } else {
                ImageView imgDefaultPrinter = grid.findViewById(R.id.ptsrImgCheckMark);
                imgDefaultPrinter.setVisibility(View.GONE);
            }

            // Builds the print-to text from the two Y/N flags. Both Y gives the order label, a
            // comma, then the receipt label. Only one Y gives that label alone, and neither gives
            // an empty line.
            String strPrintOrder = "", strPrintReceipt = "", strPrintTo = "";
            if (arrPrintersList.get(position).get("jsPrintOrder").equals("Y")) {
                strPrintOrder = getString(R.string.print_order).toString();
            }
            if (arrPrintersList.get(position).get("jsPrintReceipt").equals("Y")) {
                strPrintReceipt = getString(R.string.print_receipt).toString();
            }

            if (!strPrintOrder.isEmpty() && !strPrintReceipt.isEmpty()) {
                strPrintTo = strPrintOrder + ", " + strPrintReceipt;
            } else {
                if (!strPrintOrder.isEmpty()) {
                    strPrintTo = strPrintOrder;
                } else {
                    strPrintTo = strPrintReceipt;
                }
            }
            TextView txtDescription = grid.findViewById(R.id.ptsrTxtDescription);
            txtDescription.setText(strPrintTo);

            String strConnected = "";
            // The connection text is the connection type followed by the matching address. An
            // Ethernet type uses the stored print address, and any other type uses the MAC
            // address.
            if (arrPrintersList.get(position).get("jsReferDesc").equals("Ethernet")) {
                strConnected = arrPrintersList.get(position).get("jsReferDesc") + " "
                        + arrPrintersList.get(position).get("jsPrintAddress");
            } else {
                strConnected = arrPrintersList.get(position).get("jsReferDesc") + " "
                        + arrPrintersList.get(position).get("jsMacAddress");
            }
            TextView txtConnected = grid.findViewById(R.id.ptsrTxtConnected);
            txtConnected.setText(strConnected);

            String strPrintDeviceID = arrPrintersList.get(position).get("jsDeviceID");
            TextView txtDevice = grid.findViewById(R.id.ptsrTxtPrinterName);
            txtDevice.setText(arrPrintersList.get(position).get("jsPrintName"));

            return grid;
        }
    }

    private void doInitial() {
        // Touching outside this activity's window does not close it.
        this.setFinishOnTouchOutside(false);

        View v = this.getWindow().getDecorView();
        // Sticky immersive mode hides the navigation bar. A swipe shows it for a moment before it
        // hides again.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getWindow();

        Utils.setStrictMode();

        // Each read has a default, so a first run with no saved preferences gives empty names and
        // the C server type instead of nulls.
        spfServerInfo = this.getSharedPreferences("RestaurantServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
        System.out.println("DefaultDeviceID=" + DefaultDeviceID);

        spfUserInfo = this.getSharedPreferences("RestaurantUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");
        DefaultPassword = spfUserInfo.getString("prfPassword", "");
        DefaultAvatar = spfUserInfo.getString("prfAvatar", "");
        DefaultRemember = spfUserInfo.getString("prfRemember", "0");
        DefaultUserType = spfUserInfo.getString("prfUserType", "U");
        DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
        DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");
        // Both print paths default to NETWORK. doSetPrinterPath uses these to preselect the
        // spinners, and its Save button writes them back under the same keys.
        DefaultPrintOrderPath = spfUserInfo.getString("prfPrintOrderPath", "NETWORK");
        DefaultPrintReceiptPath = spfUserInfo.getString("prfPrintReceiptPath", "NETWORK");

        spfPrinterParameter = this.getSharedPreferences("RestaurantPrinterParameter", MODE_PRIVATE);
        ptrPaperSize = spfPrinterParameter.getString("prfPaperSize", "");
        ptrPrinterName = spfPrinterParameter.getString("prfPrinterName", "");
        ptrMacAddress = spfPrinterParameter.getString("prfPrintAddress", "");
        ptrAlarmBuzzer = spfPrinterParameter.getString("prfAlarmBuzzer", "");
        ptrDriverID = spfPrinterParameter.getString("prfDriverID", "");

        pstPassthrough = this.getSharedPreferences("Restaurant_Passthrough", MODE_PRIVATE);
        // pstCallFrom holds a class name relative to the package_name string. onBackPressed builds
        // the return screen from it, and doSetVarCall tests it for SystemMenu.
        pstCallFrom = pstPassthrough.getString("pstCallFrom", "");
        pstCallTo = pstPassthrough.getString("pstCallTo", "");

        DefaultAppRoot = this.getText(R.string.root).toString();
        DefaultBaseVer = this.getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

        grdView = findViewById(R.id.ptsGrdPoolPrinter);

        // This must follow the passthrough read, because it branches on pstCallFrom to set the
        // title and _strPrinterPool.
        doSetVarCall();
        // Each command array holds one entry, so the context menu always has a single item with ID
        // 0.
        CmdSetDefaultPrinter = new String[1];
        CmdSetDefaultPrinter[0] = getString(R.string.set_default_printer).toString();
        CmdResetDefaultPrinter = new String[1];
        CmdResetDefaultPrinter[0] = getString(R.string.reset_default_printer).toString();
    }

    private void doSetVarCall() {
        // Sets the up arrow to the app's back icon. onOptionsItemSelected turns a tap on it into
        // onBackPressed.
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.mipmap.mp_menu_back);
        ab.setDisplayHomeAsUpEnabled(true);

        // Only the exact value SystemMenu selects the network pool. Any other caller, or an empty
        // value, gives the local pool.
        if (pstCallFrom.equals("SystemMenu")) {
            ab.setTitle(this.getText(R.string.network_printer).toString());
            _strPrinterPool = "NETWORK";
        } else {
            ab.setTitle(this.getText(R.string.local_printer).toString());
            _strPrinterPool = "LOCAL";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case calls its handler and then falls through to the superclass, which returns the
        // method's result.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_add:
                doAddPrinter();
                break;
            case R.id.action_print_setting:
                doSetPrinterPath();
                break;
            case R.id.action_test_printer:
                doTestAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable dialog that closes itself after 20000 ms, which is 20 seconds. The
     * dismiss listener removes the pending runnable, so a dialog closed by Confirm leaves nothing
     * queued. It always returns true.
     */
    private boolean doWaiting() {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(Printers.this)
                .setTitle("Leaving launcher")
                .setMessage("Are you sure you want to leave the launcher?");
        dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}
        });
        final android.app.AlertDialog alert = dialog.create();
        alert.setCancelable(false);
        alert.show();
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (alert.isShowing()) {
                    alert.dismiss();
                }
            }
        };
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacks(runnable);
            }
        });
        handler.postDelayed(runnable, 20000);
        return true;
    }

    /**
     * Shows one OK/Cancel dialog per row in arrPrinterList, all at once and without waiting
     * between them. For example, three printers give three stacked dialogs, and each OK tests its
     * own printer.
     */
    private void doTestAll() {
        int i = 0;
        // One dialog for each row that doShowData copied into arrPrinterList.
        for (i=0; i<arrPrinterList.size(); i++) {
            // The values are final because the OK listener captures them after the loop has moved
            // on.
            final String rStatus = arrPrinterList.get(i).get("jsStatus");
            final String rRecordID = arrPrinterList.get(i).get("jsRecordID");
            final String rPrinterID = arrPrinterList.get(i).get("jsDeviceID");
            final String rPrinterType = arrPrinterList.get(i).get("jsPrinterType");
            final String rBrandID = arrPrinterList.get(i).get("jsBrandID");
            final String rDriverID = arrPrinterList.get(i).get("jsDriverID");
            final String rPaperSize = arrPrinterList.get(i).get("jsPaperSize");
            final String rPrinterName = arrPrinterList.get(i).get("jsPrintName");
            final String rIP = arrPrinterList.get(i).get("jsPrintAddress");
            final String rMacAddress = arrPrinterList.get(i).get("jsMacAddress");
            final String rBrand = arrPrinterList.get(i).get("jsBrand");
            final String rModel = arrPrinterList.get(i).get("jsModel");
            final String rDescription = arrPrinterList.get(i).get("jsDescription");
            final String rPrintOrder = arrPrinterList.get(i).get("jsPrintOrder");
            final String rPrintReceipt = arrPrinterList.get(i).get("jsPrintReceipt");
            final String rAlarmBuzzer = arrPrinterList.get(i).get("jsAlarmBuzzer");

            System.out.println("rPrinterType=" + rPrinterType);
            System.out.println("rPrinterName=" + rPrinterName);

            android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);
            adb.setCancelable(false);
            adb.setMessage(getText(R.string.print_to) + " : " + rPrinterName);

            adb.setPositiveButton(getText(R.string.action_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    // Printer type 4 tests over Bluetooth using the MAC address, and type 3 tests
                    // over Ethernet using the IP. Any other type closes the dialog and does
                    // nothing.
                    if (rPrinterType.equals("4")) {
                        doPrintToBluetooth(rPaperSize, rPrinterName, rMacAddress, rAlarmBuzzer, rDriverID);
                    } else if (rPrinterType.equals("3")) {
                        doPrintToEther(rPaperSize, rPrinterName, rIP, rAlarmBuzzer, rDriverID);
                    }
                }
            });

            adb.setNegativeButton(getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });

            adb.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == resultCode && resultCode == Activity.RESULT_OK) {
            String address = data.getData().toString();
        }
    }

    /**
     * Writes the printer's settings to RestaurantPrinterParameter, then starts PrintTest_BT. apply
     * updates the in-memory preferences at once, so the started screen sees these values even
     * before they reach disk.
     */
    private void doPrintToBluetooth(String strPaperSize, String strPrinterName, String strMacAddress, String strAlarmBuzzer, String strDriverID) {
        SharedPreferences.Editor savPrinterParameter = spfPrinterParameter.edit();
        savPrinterParameter.putString("prfPaperSize", strPaperSize);
        savPrinterParameter.putString("prfPrinterName", strPrinterName);
        // The MAC address is saved under prfPrintAddress, the same key doPrintToEther uses for the
        // IP address. The last test started decides what that key holds.
        savPrinterParameter.putString("prfPrintAddress", strMacAddress);
        savPrinterParameter.putString("prfAlarmBuzzer", strAlarmBuzzer);
        // The driver ID is stored under "prfDriverID" here.
        savPrinterParameter.putString("prfDriverID", strDriverID);
        savPrinterParameter.apply();

        Intent serverIntent = new Intent(Printers.this, PrintTest_BT.class);
        startActivityForResult(serverIntent, requestCode);
        overridePendingTransition(0,0);
    }

    /**
     * This is the same hand-off as doPrintToBluetooth, but the IP goes under prfPrintAddress and
     * PrintTest_ET is started. There is no transition override, so the default animation plays.
     */
    private void doPrintToEther(String strPaperSize, String strPrinterName, String strIP, String strAlarmBuzzer, String strDriverID) {
        SharedPreferences.Editor savPrinterParameter = spfPrinterParameter.edit();
        savPrinterParameter.putString("prfPaperSize", strPaperSize);
        savPrinterParameter.putString("prfPrinterName", strPrinterName);
        savPrinterParameter.putString("prfPrintAddress", strIP);
        savPrinterParameter.putString("prfAlarmBuzzer", strAlarmBuzzer);
        savPrinterParameter.putString("prfDriverID", strDriverID);
        savPrinterParameter.apply();

        Intent serverIntent = new Intent(Printers.this, PrintTest_ET.class);
        startActivityForResult(serverIntent, requestCode);
    }

    /**
     * Opens a dialog with two spinners, one for where orders print and one for where receipts
     * print. Both are filled from the PrinterPath codes on the server, and each is preselected
     * from the saved path. Selecting an item changes the matching Default field in memory. Save
     * writes both fields to RestaurantUserInfo, while Close only closes the dialog.
     */
    private void doSetPrinterPath() {
        final Dialog dialogSetPrinterPath = new Dialog(Printers.this);
        dialogSetPrinterPath.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSetPrinterPath.setContentView(R.layout.printer_path);
        dialogSetPrinterPath.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogSetPrinterPath.setCancelable(false);

        Window window = dialogSetPrinterPath.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the dialog to the top-right corner. Clearing FLAG_LAYOUT_IN_SCREEN keeps it
        // inside the normal window area instead of the full screen.
        wlp.gravity = Gravity.TOP | Gravity.RIGHT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setAttributes(wlp);
        dialogSetPrinterPath.show();

        spnPrintOrderPath = dialogSetPrinterPath.findViewById(R.id.sppSpnPrintOrderPath);
        spnPrintReceiptPath = dialogSetPrinterPath.findViewById(R.id.sppSpnPrintReceiptPath);

        ImageView imgClose = dialogSetPrinterPath.findViewById(R.id.sppIbtClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSetPrinterPath.cancel();
            }
        });

        ImageView imgSave = dialogSetPrinterPath.findViewById(R.id.sppIbtSave);
        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor savUserInfo = spfUserInfo.edit();
                // Save writes whatever the spinner listeners last stored, which is the preselected
                // code if the user changed nothing.
                savUserInfo.putString("prfPrintOrderPath", DefaultPrintOrderPath);
                savUserInfo.putString("prfPrintReceiptPath", DefaultPrintReceiptPath);
                savUserInfo.apply();
                dialogSetPrinterPath.cancel();
            }
        });

        // opReferCode, opReferDesc: Print Order To
        List<String> lstSpnPrintOrderPath = new ArrayList<String>();
        String urlRefer = DefaultBaseUrl + "/Scripts/GetReferCode.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        // sReferType PrinterPath asks for the list of possible print destinations. The same
        // request is made again below for the receipt spinner.
        params.add(new BasicNameValuePair("sReferType", "PrinterPath"));
        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(urlRefer, params));
            arPrintOrderPath = new ArrayList<HashMap<String, String>>();
            opReferCode = new String[data.length()];
            opReferDesc = new String[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("opReferCode", c.getString("ReferCode"));
                // The ReferDescThai value is used as the name of a string resource, which is
                // resolved below into the label shown in the spinner.
                map.put("opReferDesc", c.getString("ReferDescThai"));
                arPrintOrderPath.add(map);

                opReferCode[i] = arPrintOrderPath.get(i).get("opReferCode");
                opReferDesc[i] = arPrintOrderPath.get(i).get("opReferDesc");

                String strReferDesc = arPrintOrderPath.get(i).get("opReferDesc");
                // getIdentifier returns 0 when no string resource has that name. In that case the
                // entry shows as blank, but it keeps its place, so spinner positions still match
                // the code list.
                int idString = getResources().getIdentifier(strReferDesc, "string", this.getPackageName());
                if (idString == 0) {
                    strReferDesc = "";
                } else {
                    strReferDesc = (String)getResources().getText(idString);
                }
                opReferDesc[i] = strReferDesc;

                lstSpnPrintOrderPath.add(strReferDesc);

                // Remembers the index whose code equals the saved order path. If several codes
                // match, the last one wins.
                if (DefaultPrintOrderPath.equals(arPrintOrderPath.get(i).get("opReferCode").toString())) {
                    orPointer = i;
                }
            }
        } catch (JSONException e1) {
            Utils.doNetworkBroken(Printers.this);
        }

        ArrayAdapter<String> adaPrintOrderPath = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstSpnPrintOrderPath);
        adaPrintOrderPath.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPrintOrderPath.setAdapter(adaPrintOrderPath);
        // setSelection can make the listener fire with this index, which writes the same code back
        // into DefaultPrintOrderPath.
        spnPrintOrderPath.setSelection(orPointer);
        spnPrintOrderPath.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // The spinner position indexes arPrintOrderPath, because both lists were filled in
                // the same loop order.
                DefaultPrintOrderPath = arPrintOrderPath.get(position).get("opReferCode").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // rcReferCode, rcReferDesc, rcPointer: Print Receipt To
        List<String> lstSpnPrintReceiptPath = new ArrayList<String>();
        urlRefer = DefaultBaseUrl + "/Scripts/GetReferCode.php";

        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sReferType", "PrinterPath"));
        try {
            // Same parse as for orders, into the receipt lists. A failure here also goes to the
            // network-error handler and leaves an empty spinner.
            JSONArray data = new JSONArray(Utils.getJSONUrl(urlRefer, params));
            arPrintReceiptPath = new ArrayList<HashMap<String, String>>();
            rcReferCode = new String[data.length()];
            rcReferDesc = new String[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("rcReferCode", c.getString("ReferCode"));
                map.put("rcReferDesc", c.getString("ReferDescThai"));
                arPrintReceiptPath.add(map);

                rcReferCode[i] = arPrintReceiptPath.get(i).get("rcReferCode");
                rcReferDesc[i] = arPrintReceiptPath.get(i).get("rcReferDesc");

                String strReferDesc = arPrintReceiptPath.get(i).get("rcReferDesc");
                int idString = getResources().getIdentifier(strReferDesc, "string", this.getPackageName());
                if (idString == 0) {
                    strReferDesc = "";
                } else {
                    strReferDesc = (String)getResources().getText(idString);
                }
                rcReferDesc[i] = strReferDesc;

                lstSpnPrintReceiptPath.add(strReferDesc);

                // Selects the row whose code equals the saved receipt path, the same way the order
                // spinner does.
                if (DefaultPrintReceiptPath.equals(arPrintReceiptPath.get(i).get("rcReferCode").toString())) {
                    rcPointer = i;
                }
            }
        } catch (JSONException e1) {
            Utils.doNetworkBroken(Printers.this);
        }

        ArrayAdapter<String> adaPrintReceiptPath = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstSpnPrintReceiptPath);
        adaPrintReceiptPath.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPrintReceiptPath.setAdapter(adaPrintReceiptPath);
        spnPrintReceiptPath.setSelection(rcPointer);
        spnPrintReceiptPath.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Maps the chosen position back to its code. Nothing is saved until Save is
                // pressed.
                DefaultPrintReceiptPath = arPrintReceiptPath.get(position).get("rcReferCode").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Starts PrintersEdit in Add mode with blank fields and record ID -1. The printer ID is
     * NETWORK for the network pool, or this device's ID for the local pool.
     */
    private void doAddPrinter() {
        String rStatus = "";
        String rRecordID = "-1";
        String rPrinterID = "";
        if (_strPrinterPool.equals("NETWORK")) {
            rPrinterID = "NETWORK";
        } else {
            rPrinterID = DefaultDeviceID;
        }
        String rPrinterType = "";
        String rBrandID = "";
        String rDriverID = "";
        String rPaperSize = "";
        String rPrinterName = "";
        String rIP = "";
        String rMacAddress = "";
        String rBrand = "";
        String rModel = "";
        String rDescription = "";
        String rPrintOrder = "";
        String rPrintReceipt = "";
        String rAlarmBuzzer = "";

        Intent newActivity = new Intent(Printers.this , PrintersEdit.class);
        newActivity.putExtra("sMode", "Add");
        newActivity.putExtra("sPrinterCon",_strPrinterPool);
        newActivity.putExtra("sStatus", rStatus);
        newActivity.putExtra("sRecordID", rRecordID);
        newActivity.putExtra("sPrinterID", rPrinterID);
        newActivity.putExtra("sPrinterType", rPrinterType);
        newActivity.putExtra("sBrandID", rBrandID);
        newActivity.putExtra("sDriverID", rDriverID);
        newActivity.putExtra("sPaperSize", rPaperSize);
        newActivity.putExtra("sPrinterName", rPrinterName);
        newActivity.putExtra("sIP", rIP);
        newActivity.putExtra("sMacAddress", rMacAddress);
        newActivity.putExtra("sBrand", rBrand);
        newActivity.putExtra("sModel", rModel);
        newActivity.putExtra("sDescription", rDescription);
        newActivity.putExtra("sPrintOrder", rPrintOrder);
        newActivity.putExtra("sPrintReceipt", rPrintReceipt);
        newActivity.putExtra("sAlarmBuzzer", rAlarmBuzzer);
        startActivity(newActivity);
        overridePendingTransition(0,0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pool picks the menu resource. A value other than LOCAL or NETWORK inflates nothing,
        // leaving only the home arrow.
        if (_strPrinterPool.equals("LOCAL")) {
            getMenuInflater().inflate(R.menu.local_printer, menu);
        } else {
            if (_strPrinterPool.equals("NETWORK")) {
                getMenuInflater().inflate(R.menu.network_printer, menu);
            }
        }

        // Asks the support menu implementation to show icons beside overflow items. This applies
        // only when the menu is a MenuBuilder.
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        // Returning true lets the menu be shown even when no resource was inflated.
        return true;
    }
}
