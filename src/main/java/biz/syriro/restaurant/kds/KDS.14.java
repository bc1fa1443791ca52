package biz.syriro.restaurant.kds;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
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

    private SharedPreferences spfUserInfo;
    private SharedPreferences spfKDsInfo;

    private String DefaultBaseUrl;
    private String DefaultDatabaseName;
    private String DefaultNotificationSound;
    private String DefaultSpeak;
    private String DefaultAutoPrint = "N";
    private String DefaultToolTip;
    private String DefaultDepartmentID;
    private String[] dpRecordID;
    private String[] dpDescription;
    private String _strDepartmentID;
    private Spinner SpnDepartment;
    private MediaPlayer mp;
    private Cursor cursor;
    private ProgressDialog progressDialog;
    private int intMaxItem;
    private ArrayList<HashMap<String, String>> arDepartmentList;
    private View layMsg;
    private SharedPreferences pstPassthrough;
    private RelativeLayout kdv1Item;
    private RelativeLayout kdv2Item;
    private RelativeLayout kdv3Item;
    private RelativeLayout kdv4Item;
    private RelativeLayout kdv5Item;
    private RelativeLayout kdv6Item;
    private RelativeLayout kdv7Item;
    private RelativeLayout kdv8Item;
    private RelativeLayout kdv9Item;
    private RelativeLayout kdv10Item;
    private RelativeLayout kdv11Item;
    private RelativeLayout kdv12Item;
    private RelativeLayout kdv13Item;
    private RelativeLayout kdv14Item;
    private RelativeLayout kdv15Item;
    private RelativeLayout kdv16Item;
    private RelativeLayout kdv17Item;
    private RelativeLayout kdv18Item;

    /**
     * Hides all eighteen order slots.
     */
    private void doHideAllLayout() {
        kdv1Item.setVisibility(View.GONE);
        kdv2Item.setVisibility(View.GONE);
        kdv3Item.setVisibility(View.GONE);
        kdv4Item.setVisibility(View.GONE);
        kdv5Item.setVisibility(View.GONE);
        kdv6Item.setVisibility(View.GONE);
        kdv7Item.setVisibility(View.GONE);
        kdv8Item.setVisibility(View.GONE);
        kdv9Item.setVisibility(View.GONE);
        kdv10Item.setVisibility(View.GONE);
        kdv11Item.setVisibility(View.GONE);
        kdv11Item.setVisibility(View.GONE);
        kdv12Item.setVisibility(View.GONE);
        kdv13Item.setVisibility(View.GONE);
        kdv14Item.setVisibility(View.GONE);
        kdv15Item.setVisibility(View.GONE);
        kdv16Item.setVisibility(View.GONE);
        kdv17Item.setVisibility(View.GONE);
        kdv18Item.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent key_event) {
        return super.onKeyDown(key_code, key_event);
    }

    @Override
    public void onBackPressed() {
        // Disables the keyguard, stops the task, then restarts MainActivity with no transition and
        // closes this screen.
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
        kl.disableKeyguard();
        stopTask();
        Intent newActivity = new Intent(this, MainActivity.class);
        startActivity(newActivity);
        overridePendingTransition(0, 0);
        finish();
    }

    private void doOrderRecall() {
        Intent newActivity = new Intent(this, OrderRecall.class);
        startActivity(newActivity);
    }

    private void doSearchMediaFile() {
        final Dialog dialogMediaList = new Dialog(this);
        dialogMediaList.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMediaList.setContentView(R.layout.media_list);
        dialogMediaList.setCancelable(true);
        // Sticky immersive mode keeps the navigation bar hidden while the dialog is open.
        dialogMediaList.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Window _window = dialogMediaList.getWindow();
        WindowManager.LayoutParams wlp = _window.getAttributes();
        // Clearing FLAG_LAYOUT_IN_SCREEN keeps the dialog inside the normal window area, not under
        // the system bars.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        _window.setAttributes(wlp);
        dialogMediaList.show();

        Uri allsongsuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] cursor_cols = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,};
        // The list is built from the cursor in row order, so a list position is also the cursor
        // row for that title.
        cursor = managedQuery(allsongsuri, cursor_cols, null, null, null);
        final ArrayList<String> arrMediaList = new ArrayList<>();
        while (cursor.moveToNext()) {
            arrMediaList.add(cursor.getString(1));
        }
        ListView mdlLstMediaList = dialogMediaList.findViewById(R.id.mdlLstMediaList);
        ArrayAdapter<String> MediaListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, arrMediaList);
        mdlLstMediaList.setAdapter(MediaListAdapter);
        mdlLstMediaList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        ImageView IbtRevert = dialogMediaList.findViewById(R.id.mdlIbtClose);
        IbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cursor.close();
                dialogMediaList.cancel();
            }
        });
        ImageView IbtReset = dialogMediaList.findViewById(R.id.mdlIbtReset);
        IbtReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                cursor.close();
                Toast.makeText(KDS.this, getText(R.string.set_to_default_notify), Toast.LENGTH_SHORT).show();
                // An empty string is what makes SoundMoreThan fall back to the bundled happy_bell
                // sound.
                DefaultNotificationSound = "";
                SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
                savKDsInfo.putString("prfNotificationSound", DefaultNotificationSound);
                // commit writes synchronously, while Save below uses apply.
                savKDsInfo.commit();
                dialogMediaList.cancel();
            }
        });
        ImageView IbtSave = dialogMediaList.findViewById(R.id.mdlIbtSave);
        IbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
                // Stores whatever was last previewed. If nothing was clicked, the current value is
                // written back unchanged.
                savKDsInfo.putString("prfNotificationSound", DefaultNotificationSound);
                savKDsInfo.apply();
                cursor.close();
                dialogMediaList.cancel();
            }
        });

        mdlLstMediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println(arrMediaList.get(position));
                // Moves to the clicked row and reads the DATA column, the stored media path that
                // is previewed and later saved.
                cursor.moveToPosition(position);
                int idx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                Uri filename = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                System.out.println("Uri=" + filename);
                // Releases any playing preview first so only one MediaPlayer exists at a time.
                stopPlaying();
                try {
                    DefaultNotificationSound = cursor.getString(idx);
                    DefaultNotificationSound = cursor.getString(idx);
                    mp = MediaPlayer.create(getApplicationContext(), Uri.parse(DefaultNotificationSound));
                    mp.start();
                    System.out.println("_strMediaFileName=" + DefaultNotificationSound);
                } catch (Exception e) {
                    Utils.doNetworkBroken(KDS.this);
                }
            }
        });
    }

    private void doSelectDepartment() {
        final Dialog dialogSetDepartment = new Dialog(this);
        dialogSetDepartment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSetDepartment.setContentView(R.layout.select_department);
        dialogSetDepartment.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Not cancelable, so only the close and save buttons dismiss this dialog.
        dialogSetDepartment.setCancelable(false);
        dialogSetDepartment.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Window _window = dialogSetDepartment.getWindow();
        WindowManager.LayoutParams params = _window.getAttributes();
        // Anchors the dialog to the top-right corner instead of centering it.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        _window.setAttributes(params);
        dialogSetDepartment.show();

        SpnDepartment = dialogSetDepartment.findViewById(R.id.sdmSpnDepartment);

        ImageView imgClose = dialogSetDepartment.findViewById(R.id.sdmIbtClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                dialogSetDepartment.cancel();
            }
        });

        ImageView imgSave = dialogSetDepartment.findViewById(R.id.sdmIbtSave);
        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaying();
                // Saves the id taken from the spinner's selection listener, then reloads the
                // orders for that department.
                DefaultDepartmentID = _strDepartmentID;
                SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
                savKDsInfo.putString("prfDepartment", DefaultDepartmentID);
                savKDsInfo.apply();
                doShowOrder();
                dialogSetDepartment.cancel();
            }
        });
        doGetDepartmentList();
    }

    private void doGetDepartmentList() {
        String strURL = DefaultBaseUrl + "/Scripts/GetDepartmentList.php";
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        JSONArray arJSON;
        int ii;
        try {
            String result = Utils.getJSONUrl(strURL, nameValuePairs);
            arJSON = new JSONArray(result);
            arDepartmentList = new ArrayList<>();
            // Both arrays get two extra slots: index 0 is "all items" with id "0" and index
            // length+1 is "customer self order" with id "-1". With 3 departments they have 5
            // entries: "0", the three ids, then "-1".
            dpRecordID = new String[arJSON.length() + 2];
            dpDescription = new String[arJSON.length() + 2];
            intMaxItem = arJSON.length();
            ii = 0;
            // The fixed first and last entries are filled only on the first pass, so an empty
            // response leaves every slot unset.
            for (int i = 0; i < intMaxItem; i++) {
                JSONObject c = arJSON.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("dpRecordID", c.getString("RecordID"));
                map.put("dpDescription", c.getString("Description"));
                arDepartmentList.add(map);
                // ii is incremented before use, so department i lands at index i+1, just after the
                // "all items" entry.
                ii++;
                if (i == 0) {
                    dpRecordID[0] = "0";
                    dpDescription[0] = getText(R.string.all_items).toString();
                    dpRecordID[1] = arDepartmentList.get(i).get("dpRecordID");
                    dpDescription[1] = arDepartmentList.get(i).get("dpDescription");
                    dpRecordID[intMaxItem + 1] = "-1";
                    dpDescription[intMaxItem + 1] = getText(R.string.customer_self_order).toString();
                } else {
                    dpRecordID[ii] = arDepartmentList.get(i).get("dpRecordID");
                    dpDescription[ii] = arDepartmentList.get(i).get("dpDescription");
                }
            }
        } catch (JSONException e) {
            Utils.doNetworkBroken(KDS.this);
        }
        ArrayAdapter<String> adtDepartment = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dpDescription);
        adtDepartment.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SpnDepartment.setAdapter(adtDepartment);
        // Entries: "all items", the departments, then "customer self order"
        if (intMaxItem > 0)
            for (int i = 0; i < intMaxItem + 2; i++)
                if (DefaultDepartmentID.equals(dpRecordID[i]))
                    SpnDepartment.setSelection(i);
        onItemSelect();
    }

    private void onItemSelect() {
        SpnDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions index dpRecordID directly, so it has to stay in the same order
                // as dpDescription.
                _strDepartmentID = dpRecordID[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * sServAll carries the caller's string as-is for the whole order in the given department.
     */
    private void doUpdateKDsServ(String strOrderID, String strDepartmentID, String strServ) {

        String strURL = DefaultBaseUrl + "/Scripts/UpdateKDsServ.php";

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sOrderID", strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));
        nameValuePairs.add(new BasicNameValuePair("sServAll", strServ));
        String resultServer = Utils.getHttpPost(strURL, nameValuePairs);
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * The server expects "1" or "0" for the served flag, not a boolean.
     */
    private void doUpdateCheckServ(String strOrderID, String strItemNo, Boolean ItemServ) {
        String strItemServ;
        if (ItemServ) {
            strItemServ = "1";
        } else {
            strItemServ = "0";
        }

        String strURL = DefaultBaseUrl + "/Scripts/UpdateCheckServ.php";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        nameValuePairs.add(new BasicNameValuePair("sDocNo", strOrderID));
        nameValuePairs.add(new BasicNameValuePair("sItemNo", strItemNo));
        nameValuePairs.add(new BasicNameValuePair("sItemServ", strItemServ));
        String resultServer = Utils.getHttpPost(strURL, nameValuePairs);
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Plays the chosen notification file, or the bundled bell when none is set.
     * DefaultNotificationSound must not be null here.
     */
    protected void SoundMoreThan() {
        stopPlaying();
        if (DefaultNotificationSound.isEmpty()) {
            mp = MediaPlayer.create(getApplicationContext(), R.raw.happy_bell);
            mp.start();
        } else {
            mp = MediaPlayer.create(getApplicationContext(), Uri.parse(DefaultNotificationSound));
            mp.start();
        }
    }

    protected void SoundLessThan() {
        // Now we don't have sound for this event.
    }

    /**
     * Stops the task before handing over to ServerSetting and finishing this activity.
     */
    private void doServerSetting() {
        stopTask();
        // SCREEN_ORIENTATION_BEHIND keeps the orientation of the activity underneath while the
        // loading dialog shows.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(this, "", getText(R.string.loading_wait));
        new Thread() {
            public void run() {
                Intent newActivity = new Intent(KDS.this, ServerSetting.class);
                startActivity(newActivity);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        }.start();
    }

    private void doAbout() {
        Intent newActivity = new Intent(this, About.class);
        startActivity(newActivity);
        overridePendingTransition(0, 0);
    }

    /**
     * Stops only a player that is running, but always releases it and clears the field so the next
     * create starts fresh.
     */
    private void stopPlaying() {
        if (mp != null) {
            if (mp.isPlaying() || mp.isLooping()){
                mp.stop();        }
            mp.release();
            mp = null;
        }
    }

    private void doVibrator (){
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 500 ms.
        v.vibrate(500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.kds, menu);
        return true;
    }

    /**
     * Any value other than "Y" becomes "Y", so a missing or odd value turns speech on.
     */
    private void doSetActionSound() {
        spfUserInfo.edit();
        if (DefaultSpeak.equals("Y")) {
            DefaultSpeak = "N";
        } else {
            DefaultSpeak = "Y";
        }
        SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
        savKDsInfo.putString("prfSpeak", DefaultSpeak);
        savKDsInfo.apply();
        doSetupSpeak();
    }

    private void doPrinterSetting() {
        // Records the caller and the target so the Printers screen can tell where it was opened
        // from.
        SharedPreferences.Editor savPassthrough = pstPassthrough.edit();
        savPassthrough.putString("pstCallFrom", "KDS");
        savPassthrough.putString("pstCallTo", "Printers");
        savPassthrough.apply();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        progressDialog = ProgressDialog.show(this, "", getText(R.string.loading_wait));
        new Thread() {
            public void run() {
                try {
                    Intent newActivity = new Intent(KDS.this, Printers.class);
                    startActivity(newActivity);
                    overridePendingTransition(1, 2);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } catch (Exception ex) {
                    System.out.println("Error");
                }
            }
        }.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up button opens the About screen instead of navigating back.
            case android.R.id.home:
                doAbout();
                break;
            case R.id.action_open:
                // Open and close differ only in the flag value they save before the screen closes.
                DefaultAutoPrint = "Y";
                doPrintAuto();
                break;
            case R.id.action_close:
                DefaultAutoPrint = "N";
                doPrintAuto();
                break;
            case R.id.action_order_recall:
                stopTask();
                doOrderRecall();
                break;
            case R.id.action_setting:
                doServerSetting();
                break;
            case R.id.action_printer_setting:
                stopTask();
                doPrinterSetting();
                break;
            case R.id.action_select_department:
                doSelectDepartment();
                break;
            case R.id.action_sound_notification:
                doSearchMediaFile();
                break;
            case R.id.action_help_tip:
                onToolTip();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Commits the auto-print flag synchronously before leaving through onBackPressed, which
     * reopens MainActivity.
     */
    private void doPrintAuto() {
        stopTask();
        SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
        savKDsInfo.putString("prfAutoPrint", DefaultAutoPrint);
        savKDsInfo.commit();
        onBackPressed();
    }

    /**
     * Toggles only when the value is exactly "Y" or "N". Any other value is stored back unchanged.
     */
    private void onToolTip() {
        if (DefaultToolTip.equals("Y")) {
            DefaultToolTip = "N";
        } else if (DefaultToolTip.equals("N")) {
            DefaultToolTip = "Y";
        }
        SharedPreferences.Editor savKDsInfo = spfKDsInfo.edit();
        savKDsInfo.putString("prfToolTip", DefaultToolTip);
        savKDsInfo.apply();
        doToolTip();
    }

    private void doToolTip() {
        // Hides first, so any value other than "Y" leaves the tip hidden.
        layMsg.setVisibility(View.GONE);
        if (DefaultToolTip.equals("Y")) {
            layMsg.setVisibility(View.VISIBLE);
        }
    }
}
