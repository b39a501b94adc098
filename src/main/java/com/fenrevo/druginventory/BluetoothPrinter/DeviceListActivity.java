/*
 * Fills a list with each bonded Bluetooth device as a name-and-address line and keeps the bare
 * addresses in a parallel list, so a tapped position maps straight to the address handed back to
 * the caller.
 */
package com.fenrevo.druginventory.BluetoothPrinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrevo.druginventory.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. Tapping one returns RESULT_OK with its address in the
 * "DeviceAddress" extra; leaving without a choice returns RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {

    BluetoothAdapter mBluetoothAdapter;
    List<String> mDeviceAddresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first so any exit before a tap, such as Back, reports cancel; the click handler
        // overrides it.
        setResult(RESULT_CANCELED);

        ArrayAdapter<String> mPairedDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView mPairedListView = (ListView) findViewById(R.id.paired_devices);
        mPairedListView.setAdapter(mPairedDevicesArrayAdapter);
        mPairedListView.setOnItemClickListener(mDeviceClickListener);

        // getDefaultAdapter gives null on a device without Bluetooth, and then only the no-paired
        // line is shown.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            for (BluetoothDevice mDevice : mBluetoothAdapter.getBondedDevices()) {
                mPairedDevicesArrayAdapter.add(mDevice.getName() + "\n" + mDevice.getAddress());
                mDeviceAddresses.add(mDevice.getAddress());
            }
        }
        // The placeholder sits after all addresses, at position mDeviceAddresses.size(); with no
        // devices that position is 0, so the click handler ignores it.
        if (mDeviceAddresses.isEmpty()) {
            mPairedDevicesArrayAdapter.add(getString(R.string.selling_no_paired));
        }
    }

    /**
     * Field initialisers run when the activity is constructed, so this listener already exists
     * when onCreate attaches it.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The "No paired devices" line has no address behind it.
            if (position >= mDeviceAddresses.size()) {
                return;
            }
            mBluetoothAdapter.cancelDiscovery();
            Intent mBackIntent = new Intent();
            mBackIntent.putExtra("DeviceAddress", mDeviceAddresses.get(position));
            setResult(RESULT_OK, mBackIntent);
            finish();
        }
    };
}
