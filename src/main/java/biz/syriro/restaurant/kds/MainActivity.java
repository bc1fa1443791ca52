/*
 * Runs at launch behind the splash layout: it loads saved server and user settings, fills in
 * defaults, derives this device's ID, and asks the main server whether the configured database and
 * device are registered. doInitial drives the sequence. doRegister checks the database record and,
 * for registrations other than "Trail", calls doExpire, which fetches the server date through
 * doGetServerInfo, and then doRegisterIMEI. The fields carry state between these steps, so
 * urlMainServer, DefaultBaseUrl and DefaultDeviceID must be set before doRegister runs. A passing
 * check loads the owner name and opens KDS; a failing one opens ServerSetting.
 */
package biz.syriro.restaurant.kds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private String DefaultOwnerName;
    private String DefaultServerType;
    private String DefaultServerName;
    private String DefaultDatabaseName;
    private String DefaultGroupName;
    private String DefaultDeviceID;
    private String DefaultPosID;
    private String DefaultDateFormat;
    private SharedPreferences spfServerInfo;
    private SharedPreferences spfUserInfo;
    private String urlMainServer;
    /**
     * Days of licence left as computed by doExpire; stays 0 until that runs.
     */
    private int sysRemainLicenseUse = 0;
    /**
     * Server date filled by doGetServerInfo; keeps its previous value, initially empty, if the
     * reply cannot be parsed.
     */
    private String sysDate = "";
    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    /**
     * These four are reset by doRegister on every call and then overwritten from the registration
     * reply.
     */
    private String _strServerType;
    private String _strDatabaseQuota;
    private String _strDataUsageKb;
    private String _strDatabaseUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        doInitial();
    }

    private void doInitial(){
        // Registration host comes from string resources, unlike DefaultBaseUrl, which is built
        // from the user-configurable server name.
        urlMainServer = "http://" + getText(R.string.default_base_security) + "/" + getText(R.string.default_base_directory) + "/Scripts/";
        // Called before the HTTP requests below, which are made directly from onCreate.
        Utils.setStrictMode();
        spfUserInfo = getSharedPreferences("RestaurantUserInfo", MODE_PRIVATE);
        DefaultOwnerName = spfUserInfo.getString("prfOwnerName", "");
        spfServerInfo = getSharedPreferences("RestaurantServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName","");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "A01");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID","");
        DefaultPosID = spfServerInfo.getString("prfPosID","");
        DefaultDateFormat = spfServerInfo.getString("prfDateFormat","DMY");
        // An empty saved server name is replaced by the resource default and persisted with the
        // group name, so ServerSetting and About read the same value later.
        if (DefaultServerName.isEmpty()) {
            DefaultServerName = getText(R.string.default_server_name).toString();
            SharedPreferences.Editor svrEditor = spfServerInfo.edit();
            svrEditor.putString("prfServerName", DefaultServerName);
            svrEditor.putString("prfGroupName", DefaultGroupName);
            svrEditor.apply();
        }
        if (DefaultDatabaseName.isEmpty()) {
            DefaultDatabaseName = getText(R.string.default_database).toString();
            SharedPreferences.Editor svrEditor = spfServerInfo.edit();
            svrEditor.putString("prfDatabaseName", DefaultDatabaseName);
            svrEditor.putString("prfGroupName", DefaultGroupName);
            svrEditor.apply();
        }

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        // The device ID is computed and saved before doRegister because doRegisterIMEI sends it
        // and About displays the saved copy.
        doGetDeviceID();
        SharedPreferences.Editor svrEditor = spfServerInfo.edit();
        svrEditor.putString("prfDeviceID", DefaultDeviceID);
        svrEditor.apply();
        // doRegister shows its own dialog for most refusals; this branch adds a toast and opens
        // ServerSetting so the server or database can be changed.
        boolean rtnValue = doRegister();
        if (rtnValue){
            doGetOwnerInfo();
            doKdsProcess();
        }else{
            doServerSetting();
            Toast.makeText(MainActivity.this, getText(R.string.your_device_not_register), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the database name to GetRegister.php and returns true only when rg_found is "Y",
     * rg_status is not "I", and either the type is "Trail" or the licence is unexpired and the
     * device is registered.
     */
    private boolean doRegister(){
        String strMessage;
        String url = urlMainServer + "GetRegister.php";
        System.out.println("url RegisterCheck =:" + url );
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
        String resultServer = Utils.getHttpPost(url,params);
        // Reset before parsing so a failed parse leaves "" and "0.00" instead of values from an
        // earlier call.
        _strDatabaseUser = "";
        _strServerType = "";
        _strDataUsageKb = "0.00";
        _strDatabaseQuota = "0.00";
        String strStatusCode;
        String strStatus;
        String strRegisterType;
        String strRegisterDate;
        String strExpireDate;
        try {
            // Any missing key makes getString throw, which lands in the catch below the same as a
            // non-JSON or empty reply, and is reported as unable to contact the server.
            JSONObject c = new JSONObject(resultServer);
            //Storing each JSON item in variable
            strStatusCode = c.getString("rg_found");
            strStatus = c.getString("rg_status");
            strRegisterType = c.getString("rg_type");
            _strDatabaseUser = c.getString("rg_database_user");
            strRegisterDate = c.getString("rg_register_date");
            strExpireDate = c.getString("rg_expire_date");
            _strServerType = c.getString("rg_server_type");
            _strDatabaseQuota = c.getString("rg_database_quota");

            // Order matters: not found is reported first, then a cancelled status, and only then
            // is the found case examined.
            if (strStatusCode.equals("N")) {
                //N = Not Found
                strMessage = (String) getText(R.string.no_register_database);
                doMessageBox(strMessage);
                return false;
            }
            if (strStatus.equals("I")) {
                strMessage = (String) getText(R.string.register_has_been_cancel);
                doMessageBox(strMessage);
                return false; }
            if (strStatusCode.equals("Y")) {
                // A "Trail" registration only shows a toast and reaches the return true below,
                // without the expiry or device check.
                if (strRegisterType.equals("Trail")) {
                    Toast.makeText(MainActivity.this, getText(R.string.trail), Toast.LENGTH_SHORT).show();
                }else{
                    Boolean ResultTrailExpire = doExpire(strRegisterDate, strExpireDate);
                    if (ResultTrailExpire) {
                        strMessage = (String) getText(R.string.period_expried);
                        doMessageBox(strMessage);
                        return false;
                    } else {
                        return doRegisterIMEI(DefaultDatabaseName, DefaultDeviceID);
                    }
                }
                return true;
            }else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            strMessage = (String) getText(R.string.cloud_not_contact_server);
            Utils.doMessage(this, strMessage);
            return false;
        }
    }

    /**
     * Compares the server's date with the expiry date, records the approximate days left in
     * sysRemainLicenseUse, warns when few remain, and returns true when the licence has run out.
     */
    private boolean doExpire(String strRegisterDate, String strExpireDate) {
        // Get Server date
        doGetServerInfo();
        // Both date strings must have the year at characters 0-3, month at 5-6 and day at 8-9;
        // each part is parsed as a float and truncated, so "07" becomes 7.
        String strToDayDate = sysDate;
        System.out.println("strToDayDate=" + strToDayDate);

        //Convert sTime to Date Month Year
        String strRegYear = strToDayDate.substring(0, 4);
        String strRegMonth = strToDayDate.substring(5, 7);
        String strRegDay = strToDayDate.substring(8, 10);
        int intTODYear = (int) Float.parseFloat(strRegYear);
        int intTODMonth = (int) Float.parseFloat(strRegMonth);
        int intTODDay = (int) Float.parseFloat(strRegDay);

        String strExpYear = strExpireDate.substring(0, 4);
        String strExpMonth = strExpireDate.substring(5, 7);
        String strExpDay = strExpireDate.substring(8, 10);
        int intExpYear = (int) Float.parseFloat(strExpYear);
        int intExpMonth = (int) Float.parseFloat(strExpMonth);
        int intExpDay = (int) Float.parseFloat(strExpDay);

        String strMessage;

        // Months count as 31 days and years as 365, plus one so the expiry day itself counts.
        // Example: expiry five days later in the same month gives 0 + 0 + 5 + 1 = 6; expiry one
        // month later on the day before gives 31 - 1 + 1 = 31; expiry yesterday gives 0.
        int intYear = intExpYear - intTODYear;
        int intMonth = intExpMonth - intTODMonth;
        int intDay = intExpDay - intTODDay;

        // Approximate days left: 365 per year, 31 per month
        int intLicenseUse = (intYear * 365) + (intMonth * 31) + intDay + 1;

        sysRemainLicenseUse = intLicenseUse;
        // 2 to 7 days left shows a countdown, exactly 1 shows the last-day notice, and anything
        // below 1 counts as expired.
        if ((intLicenseUse <= 7) && (intLicenseUse > 1)) {
            strMessage = getText(R.string.remain_active) + String.valueOf(intLicenseUse) + " " + getText(R.string.day);
            Utils.doMessage(this, strMessage);
        }

        if (intLicenseUse == 1) {
            strMessage = (String) getText(R.string.last_day_use);
            Utils.doMessage(this, strMessage);
        }
        return intLicenseUse < 1;
    }

    /**
     * Posts a dummy parameter to the configured server and stores the "sysDate" field of its JSON
     * reply; a parse failure shows the network-broken notice and leaves sysDate unchanged.
     */
    private void doGetServerInfo() {
        //Get date from server
        String url = DefaultBaseUrl + "/Scripts/GetServerInfo.php";
        System.out.println("Get user info url=" + url);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDummy", ""));
        String resultServer = Utils.getHttpPost(url, params);
        try {
            JSONObject c = new JSONObject(resultServer);
            //Storing each json item in variable
            sysDate = c.getString("sysDate");
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(this);
        }//end try catch
    }

    /**
     * Asks GetRegisterIMEI.php whether this device ID is registered for the database; returns true
     * only when ri_found is "Y" and ri_status is not "I".
     */
    private Boolean doRegisterIMEI(String defaultDatabaseName, String strDeviceID) {
        String url = urlMainServer + "GetRegisterIMEI.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDatabaseName", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sIMEI", strDeviceID));
        String resultServer = Utils.getHttpPost(url,params);
        String strFound;
        String strStatus;
        String strMessage;
        try {
            JSONObject c = new JSONObject(resultServer);
            //Storing each json item in variable
            strFound = c.getString("ri_found");
            strStatus = c.getString("ri_status");
            c.getString("ri_register_date");
            c.getString("ri_expire_date");

        } catch (JSONException e) {
            e.printStackTrace();
            strMessage = (String) getText(R.string.cloud_not_contact_server);
            Utils.doMessage(this, strMessage);
            return false;
        }//end try catch

        // Runs only after a successful parse, since the catch above returns early.
        if (strFound.equals("Y")) {
            if (strStatus.equals("I")) {
                strMessage = (String) getText(R.string.register_has_been_cancel);
                doMessageBox(strMessage);
                return false;
            }
            return true;
        }else{
            strMessage = (String) getText(R.string.your_device_not_register);
            doMessageBox(strMessage);
            return false;
        }
    }//End Check Register IMEI

    //Message Box
    protected void doMessageBox(String strMessage) {
        // The dialog does not block, so the caller's return value is acted on, for example by
        // opening ServerSetting, while the dialog is still showing.
        AlertDialog.Builder ad2 = new AlertDialog.Builder(MainActivity.this);
        ad2.setTitle(getText(R.string.warning));
        ad2.setIcon(android.R.drawable.ic_dialog_info);
        ad2.setPositiveButton(getText(R.string.close), null);
        ad2.setMessage(strMessage);
        ad2.show();
    }

    //DEVICE ID
    private void doGetDeviceID() {
        // The ANDROID_ID and the eth0 MAC address are both upper-cased and passed to
        // Utils.GetDeviceID; its result is upper-cased with Locale.ROOT so the stored ID does not
        // depend on the device language.
        @SuppressLint("HardwareIds") String identifier = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String strAndroidID = identifier.toUpperCase();
        String strMAC = Utils.getMACAddress("eth0");
        String DEVICE_ID = Utils.GetDeviceID(strAndroidID, strMAC.toUpperCase(Locale.ROOT));
        DefaultDeviceID = DEVICE_ID.toUpperCase(Locale.ROOT).toString();
    }

    private void doKdsProcess(){
        Intent newActivity;
        newActivity = new Intent(MainActivity.this, KDS.class);
        startActivity(newActivity);
    }

    private void doServerSetting(){
        Intent newActivity;
        newActivity = new Intent(MainActivity.this, ServerSetting.class);
        startActivity(newActivity);
    }

    /**
     * Requests owner ID "1" for the current database and expects a JSON array of objects with a
     * "Name" key. Each element overwrites DefaultOwnerName and the saved preference, so the last
     * one wins; an empty array keeps the name read from preferences. On a parse failure it shows
     * the network-broken notice and returns the current name.
     */
    private String doGetOwnerInfo(){
        //Get User Info
        String url = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sOwnerID", "1"));
        try {
            JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrOwnerList = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("owName", c.getString("Name"));
                arrOwnerList.add(map);
                DefaultOwnerName = arrOwnerList.get(i).get("owName");
                SharedPreferences.Editor usrEditor = spfUserInfo.edit();
                usrEditor.putString("prfOwnerName", DefaultOwnerName);
                usrEditor.apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(this);
        }
        return DefaultOwnerName;
    }
}//End Main
