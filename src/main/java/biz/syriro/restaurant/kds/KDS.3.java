package biz.syriro.restaurant.kds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
 * Kitchen display screen with slots 6 to 18. Each slot has a header layout, a list and an
 * underline image, and these are coloured together.
 */
public class KDS extends AppCompatActivity {

    private ListView kdv6ListView, kdv7ListView, kdv8ListView;
    private ListView kdv9ListView, kdv10ListView, kdv11ListView;
    private ListView kdv12ListView, kdv13ListView, kdv14ListView;
    private ListView kdv15ListView, kdv16ListView;
    private ListView kdv17ListView, kdv18ListView;
    private RelativeLayout kdv6ItemH, kdv7ItemH, kdv8ItemH;
    private RelativeLayout kdv9ItemH, kdv10ItemH, kdv11ItemH;
    private RelativeLayout kdv12ItemH, kdv13ItemH, kdv14ItemH;
    private RelativeLayout kdv15ItemH, kdv16ItemH;
    private RelativeLayout kdv17ItemH, kdv18ItemH;
    private ImageView kdv6Underline2, kdv7Underline2, kdv8Underline2;
    private ImageView kdv9Underline2, kdv10Underline2, kdv11Underline2;
    private ImageView kdv12Underline2, kdv13Underline2, kdv14Underline2;
    private ImageView kdv15Underline2, kdv16Underline2;
    private ImageView kdv17Underline2, kdv18Underline2;

    // Shared preferences for the print order queue
    private SharedPreferences spfPrintOrderQueue;

    /**
     * Printer type from the last doGetprintDepartment call. It is never null after that call, and
     * is "" when no row 0 was read.
     */
    private String _strPrinterType;

    private String DefaultBaseUrl;
    private String DefaultDatabaseName;
    private String DefaultDeviceID;
    private String DefaultPrintOrderPath;

    private String queDocStatus;
    private String queCallFrom;
	
	
	
	/**
	 * Colours slot 6's header, list and underline as one unit, so the three stay the same colour.
	 * Only "Red", "Orange", "Yellow" and "White" change anything; any other string leaves the slot
	 * as it was. A null strColor throws NullPointerException at the switch.
	 */
	private void doColorItem6(String strColor) {
		switch (strColor) {
			case "Red":
				kdv6ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv6ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv6ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv6ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv6ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv6ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			// White uses Color.WHITE and the plain underline drawable rather than the colour
			// resources that the alert cases use.
			case "White":
				kdv6ItemH.setBackgroundColor(Color.WHITE);
				kdv6ListView.setBackgroundColor(Color.WHITE);
				kdv6Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 7. Only the cases listed below change the slot.
	 */
	private void doColorItem7(String strColor) {
		switch (strColor) {
			case "Red":
				kdv7ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv7ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Yellow":
				kdv7ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv7ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv7ItemH.setBackgroundColor(Color.WHITE);
				kdv7ListView.setBackgroundColor(Color.WHITE);
				kdv7Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 8.
	 */
	private void doColorItem8(String strColor) {
		switch (strColor) {
			case "Red":
				kdv8ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv8ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv8ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv8ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv8ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv8ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv8ItemH.setBackgroundColor(Color.WHITE);
				kdv8ListView.setBackgroundColor(Color.WHITE);
				kdv8Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 9.
	 */
	private void doColorItem9(String strColor) {
		switch (strColor) {
			case "Red":
				kdv9ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv9ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv9ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv9ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv9ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv9ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv9ItemH.setBackgroundColor(Color.WHITE);
				kdv9ListView.setBackgroundColor(Color.WHITE);
				kdv9Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 10.
	 */
	private void doColorItem10(String strColor) {
		switch (strColor) {
			case "Red":
				kdv10ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv10ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv10ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv10ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv10ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv10ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv10ItemH.setBackgroundColor(Color.WHITE);
				kdv10ListView.setBackgroundColor(Color.WHITE);
				kdv10Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 11.
	 */
	private void doColorItem11(String strColor) {
		switch (strColor) {
			case "Red":
				kdv11ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv11ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv11ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv11ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv11ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv11ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv11ItemH.setBackgroundColor(Color.WHITE);
				kdv11ListView.setBackgroundColor(Color.WHITE);
				kdv11Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 12.
	 */
	private void doColorItem12(String strColor) {
		switch (strColor) {
			case "Red":
				kdv12ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv12ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv12ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv12ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv12ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv12ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv12ItemH.setBackgroundColor(Color.WHITE);
				kdv12ListView.setBackgroundColor(Color.WHITE);
				kdv12Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 13.
	 */
	private void doColorItem13(String strColor) {
		switch (strColor) {
			case "Red":
				kdv13ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv13ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv13ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv13ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv13ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv13ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv13ItemH.setBackgroundColor(Color.WHITE);
				kdv13ListView.setBackgroundColor(Color.WHITE);
				kdv13Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 14.
	 */
	private void doColorItem14(String strColor) {
		switch (strColor) {
			case "Red":
				kdv14ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv14ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv14ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv14ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv14ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv14ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv14ItemH.setBackgroundColor(Color.WHITE);
				kdv14ListView.setBackgroundColor(Color.WHITE);
				kdv14Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 15. Only the cases listed below change the
	 * slot.
	 */
	private void doColorItem15(String strColor) {
		switch (strColor) {
			case "Red":
				kdv15ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv15ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Yellow":
				kdv15ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv15ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv15ItemH.setBackgroundColor(Color.WHITE);
				kdv15ListView.setBackgroundColor(Color.WHITE);
				kdv15Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 16.
	 */
	private void doColorItem16(String strColor) {
		switch (strColor) {
			case "Red":
				kdv16ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv16ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv16ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv16ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv16ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv16ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv16ItemH.setBackgroundColor(Color.WHITE);
				kdv16ListView.setBackgroundColor(Color.WHITE);
				kdv16Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 17.
	 */
	private void doColorItem17(String strColor) {
		switch (strColor) {
			case "Red":
				kdv17ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv17ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv17ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv17ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv17ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv17ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv17ItemH.setBackgroundColor(Color.WHITE);
				kdv17ListView.setBackgroundColor(Color.WHITE);
				kdv17Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}

	/**
	 * Same scheme as doColorItem6, applied to slot 18.
	 */
	private void doColorItem18(String strColor) {
		switch (strColor) {
			case "Red":
				kdv18ItemH.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv18ListView.setBackgroundColor(getResources().getColor(R.color.RedAlert));
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_red);
				break;
			case "Orange":
				kdv18ItemH.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv18ListView.setBackgroundColor(getResources().getColor(R.color.OrangeAlert));
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_orange);
				break;
			case "Yellow":
				kdv18ItemH.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv18ListView.setBackgroundColor(getResources().getColor(R.color.YellowAlert));
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom_yellow);
				break;
			case "White":
				kdv18ItemH.setBackgroundColor(Color.WHITE);
				kdv18ListView.setBackgroundColor(Color.WHITE);
				kdv18Underline2.setImageResource(R.drawable.ic_line_cutter_bottom);
				break;
			default:
				break;
		}
	}


    /**
     * Queues one order for printing, then opens the print screen that matches the department's
     * printer type.
     */
    private void doPrintOrder(String strOrderID, String strDepartmentID, String strDepartment) {
        // The print job goes through these preferences, not Intent extras. apply() updates the
        // in-memory values at once and writes to disk later, so readers of the same preferences in
        // this process see the new entry right away.
        SharedPreferences.Editor savfPrintOrderQueue = spfPrintOrderQueue.edit();
        savfPrintOrderQueue.putString("prfPrintPath", DefaultPrintOrderPath);
        savfPrintOrderQueue.putString("prfDocType", "ORDER");
        savfPrintOrderQueue.putString("prfDocStatus", queDocStatus);
        savfPrintOrderQueue.putString("prfDocNo", strOrderID);
        savfPrintOrderQueue.putString("prfDepartmentID", strDepartmentID);
        savfPrintOrderQueue.putString("prfDepartmentName", strDepartment);
        savfPrintOrderQueue.putString("prfCallFrom", queCallFrom);
        savfPrintOrderQueue.apply();

        // Pick the print activity by the department's printer type
        doGetprintDepartment(strDepartmentID);
        // Only types "3" and "4" start a print activity. Any other value, including "" after an
        // empty or failed lookup, starts nothing, but the queue entry above has already been
        // written.
        if(_strPrinterType.equals("3")) {
            Intent newActivity = new Intent (KDS.this, PrintOrder_ET.class);
            startActivity(newActivity);
        } else if(_strPrinterType.equals("4")) {
            Intent newActivity = new Intent (KDS.this, PrintOrder_BT.class);
            startActivity(newActivity);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The body runs only when the request code and the result code are both RESULT_OK.
        if (requestCode == resultCode && resultCode == RESULT_OK) {
            data.getData().toString();
        }
    }

    /**
     * Looks up the printer type for a department and leaves it in _strPrinterType. Example: a
     * reply of [{"PrinterType":"4"},{"PrinterType":"3"}] sets "4", so doPrintOrder opens
     * PrintOrder_BT.
     */
    private void doGetprintDepartment(String strDepartmentID) {
        String url = DefaultBaseUrl + "/Scripts/GetDepartmentPrinter.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDepartmentID", strDepartmentID));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

        // Reset before the lookup so an empty reply or an early failure never leaves the previous
        // department's type in place.
        _strPrinterType = "";
        try {
            // A reply that isn't a JSON array throws JSONException here, before any row is read.
            JSONArray data = new JSONArray( Utils.getJSONUrl(url, params));
            ArrayList<HashMap<String, String>> arrDepartmentPrinterView = new ArrayList<HashMap<String, String>>();

            String[] ptPrinterType = new String[data.length()];

            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);

                HashMap<String, String> map = new HashMap<String, String>();

                // getString throws JSONException when a row has no PrinterType, which ends the
                // loop.
                map.put("ptPrinterType", c.getString("PrinterType"));
                arrDepartmentPrinterView.add(map);

                ptPrinterType[i] = arrDepartmentPrinterView.get(i).get("ptPrinterType");

                // The first printer's type is used
                if(i == 0) {
                    _strPrinterType = ptPrinterType[i];
                }
            }
        } catch (JSONException e) {
            // If a later row fails after row 0 has set the type, that type is kept and
            // doPrintOrder still acts on it.
            Utils.doNetworkBroken(KDS.this);
        }
    }
}
