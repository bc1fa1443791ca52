// Stand-in for the printer vendor's SDK (not available): picks a paired Bluetooth printer.
package print.biz.command.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the bonded Bluetooth devices as "name\naddress". A tap returns RESULT_OK with the
 * device's address and name; Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        setTitle("Select a printer");

        List<BluetoothDevice> devices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                devices.add(device);
                labels.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.get(position);
            Intent result = new Intent();
            result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            result.putExtra(EXTRA_DEVICE_NAME, device.getName());
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(list);
    }
}
