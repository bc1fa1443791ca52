/*
 * Shows an information screen with the app version, plus the server name, database name (under the
 * cloud ID label) and device ID that MainActivity saved in the "RestaurantServerPref" preferences.
 * onCreate sets the layout first, because doInitial looks up text views in it, then adjusts the
 * window and fills each view.
 */
package biz.syriro.restaurant.kds;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class About extends Activity{
    private String DefaultDatabaseName;
    private String DefaultServerType;
    private String DefaultServerName;
    private String DefaultDeviceID;
    private SharedPreferences spfServerInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        doInitial();

    }

    private void doInitial(){
        // Keeps the soft keyboard hidden and clears the dim-behind and layout-in-screen flags on a
        // copy of the window attributes; the cleared flags take effect only once setAttributes is
        // called below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.flags &= ~(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        wlp.flags &= ~(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getResources().getInteger(R.integer.sw);

        window.setAttributes(wlp);

        // Reads the same preference file and keys that MainActivity writes at startup; a key that
        // was never saved shows as an empty value after its label.
        spfServerInfo = getSharedPreferences("RestaurantServerPref", MODE_PRIVATE);
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID","");
        String strVersion = BuildConfig.VERSION_NAME;
        TextView abtTxtVersion = findViewById(R.id.abtTxtVersion);
        abtTxtVersion.setText(getText(R.string.version).toString() + " " + strVersion);
        TextView abtTxtServerName = findViewById(R.id.abtTxtServerName);
        abtTxtServerName.setText(getText(R.string.server_name).toString() + "\n" + DefaultServerName);
        TextView abtTxtDBF = findViewById(R.id.abtTxtDBF);
        abtTxtDBF.setText(getText(R.string.cloud_id).toString()+ " " + DefaultDatabaseName);
        TextView abtTxtDeviceID = findViewById(R.id.abtTxtDeviceID);
        abtTxtDeviceID.setText("ID. " + DefaultDeviceID);
    }
}
