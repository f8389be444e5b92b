/*
 * Lets the user pick a Bluetooth device and returns its address to the activity that started it.
 * onCreate fills one ArrayAdapter with the paired devices and registers a receiver that adds each
 * device found by a scan; both paths go through aggiungiDispositivo. It also wires the list tap
 * and the search button, and onDestroy stops any scan and unregisters the receiver. Entries are
 * "name\naddress" strings, so the tap handler takes the address back from the end of the text. The
 * result stays RESULT_CANCELED until a tap replaces it with RESULT_OK and the address.
 */
package it.pelsaria.registratorecassafree;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices and, after a scan, the ones found. A tap returns RESULT_OK
 * with the device's address under EXTRA_DEVICE_ADDRESS; Home then connects to it.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Key of the extra that carries the chosen address in the result Intent.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Null on a device with no Bluetooth adapter; the paired-device loop, the search button and
     * onDestroy check for that before using it.
     */
    BluetoothAdapter adapterBluetooth;
    /**
     * Backs the ListView and holds one "name\naddress" string per device.
     */
    ArrayAdapter<String> dispositivi;

    // riceve i dispositivi trovati dalla ricerca
    private final BroadcastReceiver ricevitore = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter used at registration admits only ACTION_FOUND; the check still guards the
            // cast of EXTRA_DEVICE below.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                aggiungiDispositivo((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // uscendo senza scegliere, Home non riceve nessun indirizzo
        setResult(Activity.RESULT_CANCELED);

        adapterBluetooth = BluetoothAdapter.getDefaultAdapter();
        dispositivi = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView lista = findViewById(R.id.dispositivi);
        lista.setAdapter(dispositivi);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any running scan is stopped before returning, because the screen ends with this
                // tap.
                adapterBluetooth.cancelDiscovery();
                // ogni voce termina con l'indirizzo MAC, lungo 17 caratteri
                String voce = dispositivi.getItem(position);
                Intent intent = new Intent();
                // For "Stampante\n00:11:22:33:44:55" the last 17 characters are exactly
                // "00:11:22:33:44:55", so the name and the newline are dropped.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, voce.substring(voce.length() - 17));
                // Replaces the RESULT_CANCELED set earlier; finish then hands it to the caller.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Paired devices are listed at once, before any scan; with no adapter the list starts
        // empty.
        if (adapterBluetooth != null) {
            for (BluetoothDevice device : adapterBluetooth.getBondedDevices())
                aggiungiDispositivo(device);
        }

        // Registered for the whole life of the screen and unregistered in onDestroy, so each found
        // device reaches aggiungiDispositivo.
        registerReceiver(ricevitore, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        findViewById(R.id.cerca).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // senza il permesso di localizzazione la ricerca non trova nulla
                if (ActivityCompat.checkSelfPermission(DeviceListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // This tap ends after the request without scanning; a scan starts only on a
                    // tap made while the permission is already granted.
                    ActivityCompat.requestPermissions(DeviceListActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                    return;
                }
                if (adapterBluetooth != null) {
                    // Cancelling first means a scan already in progress is restarted rather than
                    // left to run.
                    adapterBluetooth.cancelDiscovery();
                    adapterBluetooth.startDiscovery();
                }
            }
        });
    }

    /**
     * Builds the "name\naddress" entry and adds it only if the same text is not already listed, so
     * a device that is both paired and found, or found twice, shows once. A device with a null
     * name gives the text "null" before the newline, and the address still ends the entry.
     */
    private void aggiungiDispositivo(BluetoothDevice device) {
        String voce = device.getName() + "\n" + device.getAddress();
        if (dispositivi.getPosition(voce) < 0)
            dispositivi.add(voce);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scan this screen started, then removes the receiver registered in onCreate.
        if (adapterBluetooth != null)
            adapterBluetooth.cancelDiscovery();
        unregisterReceiver(ricevitore);
    }
}
