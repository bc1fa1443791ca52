// Stand-in for the printer vendor's SDK (not available): returns the saved printer address.
package print.biz.command.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/**
 * Finishes at once: RESULT_OK with DeviceListActivity.EXTRA_DEVICE_ADDRESS set to the address
 * saved in SharedPreferences "Bluetooth" under "prfMacAddress" (upper-cased), or RESULT_CANCELED
 * when none is saved.
 */
public class GetMacAddress extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getSharedPreferences("Bluetooth", MODE_PRIVATE)
                .getString("prfMacAddress", "").toUpperCase(Locale.ROOT);
        if (address.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
