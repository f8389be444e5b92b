/*
 * Tests the Bluetooth printer path with Robolectric's shadow Bluetooth. The device list returns
 * the chosen address, Home connects to it, and what Home writes to the socket is read back from
 * the socket's output sink. Expected bytes are built as a three-byte print-mode command (0x1b,
 * 0x21, mode) followed by the GBK text and a newline. The printer button's background tells
 * connected from disconnected, and failures are caused by closing the sink or the socket first.
 */
package it.pelsaria.registratorecassafree;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StampanteTest extends Aiuti {

    private static final String INDIRIZZO = "00:11:22:33:44:55";

    private static BluetoothDevice dispositivo() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(INDIRIZZO);
    }

    /** The one socket that Robolectric hands to every RFCOMM connection. */
    private static BluetoothSocket socket() throws IOException {
        // The UUID is random because the shadow hands out the same socket for any service record,
        // so this reaches the socket Home opened.
        return dispositivo().createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static int icona(Home home) {
        // Returns the drawable the printer button background came from: the red border while
        // disconnected and the plain border once connected.
        return shadowOf(home.findViewById(R.id.stampante).getBackground()).getCreatedFromResId();
    }

    /** The printer button, then the address chosen in the device list, as Android hands it back. */
    private static void connetti(Home home) throws InterruptedException {
        premi(home, "stampante");
        Intent richiesta = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), richiesta.getComponent().getClassName());
        // Passes the result straight to Home, as if the list had returned INDIRIZZO.
        shadowOf(home).receiveResult(richiesta, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, INDIRIZZO));
        // The connection outcome is awaited by polling up to 500 times, 10 ms apart and idling
        // each time, until a toast appears; this is about 5 seconds at most.
        for (int i = 0; i < 500 && toast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static byte[] ricevuti(InputStream sink) throws IOException {
        ByteArrayOutputStream letti = new ByteArrayOutputStream();
        while (sink.available() > 0) letti.write(sink.read());
        return letti.toByteArray();
    }

    private static byte[] riga(int modo, String testo) throws IOException {
        ByteArrayOutputStream attesi = new ByteArrayOutputStream();
        attesi.write(new byte[]{0x1b, 0x21, (byte) modo});
        attesi.write((testo + "\n").getBytes("GBK"));
        return attesi.toByteArray();
    }

    @Test
    public void listaDispositiviRestituisceLIndirizzoScelto() {
        shadowOf(dispositivo()).setName("Stampante");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dispositivo()));
        DeviceListActivity lista = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView vista = lista.findViewById(R.id.dispositivi);

        // Search needs the location permission; with it granted here, the click starts a scan.
        shadowOf(lista.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        premi(lista, "cerca");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice trovato = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(trovato).setName("Altra");
        // A found-device broadcast adds a second entry after the paired one.
        lista.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, trovato));
        idle();
        assertEquals(2, vista.getAdapter().getCount());
        assertEquals("Stampante\n" + INDIRIZZO, vista.getAdapter().getItem(0));

        // Clicking the paired entry returns its address, cut from the end of the entry text.
        shadowOf(vista).performItemClick(0);
        assertTrue(lista.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lista).getResultCode());
        assertEquals(INDIRIZZO, shadowOf(lista).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void scontrinoArrivaAllaStampanteConImportiMascherati() throws Exception {
        prefs().edit().putString("nomeRep01", "Caffè").commit();
        Home home = avviaHome();
        assertEquals(R.drawable.homeicon_border_red, icona(home));
        connetti(home);
        assertEquals(stringa(R.string.bluetooth_connected), toast());
        assertEquals(R.drawable.homeicon_border, icona(home));
        InputStream sink = shadowOf(socket()).getOutputStreamSink();

        digita(home, "12.5");
        premi(home, "repA");
        ByteArrayOutputStream attesi = new ByteArrayOutputStream();
        // Registering a sale sends a blank line and then the sale line, with XXX.XX printed in
        // place of 12.50.
        attesi.write(riga(0, "\n"));
        attesi.write(riga(0, Aiuti.riga("Caffè", "XXX.XX")));
        assertArrayEquals(attesi.toByteArray(), ricevuti(sink));

        premi(home, "totale");
        String stampato = new String(ricevuti(sink), "GBK");
        // The total line is sent with mode 0x10 instead of 0.
        assertTrue(stampato.contains(new String(riga(0x10, Aiuti.riga("TOTALE", "XXX.XX")), "GBK")));
        assertTrue(stampato.contains(stringa(R.string.non_fiscale)));
        // With a printer connected, the dialog shows the free-version notice instead of the
        // receipt.
        assertEquals(stringa(R.string.msg_alert_versione_free), messaggio());

        premi(home, "stampante");
        // A second connect attempt while connected is refused with a toast.
        assertEquals(stringa(R.string.stampante_gia_connessa), toast());
    }

    @Test
    public void connessionePersaQuandoLaStampaFallisce() throws Exception {
        Home home = avviaHome();
        connetti(home);
        // Closing the sink makes the next write fail; feed then reports the lost connection and
        // the icon turns red again.
        shadowOf(socket()).getOutputStreamSink().close();
        premi(home, "feed");
        assertEquals(stringa(R.string.bluetooth_lost_connection), toast());
        assertEquals(R.drawable.homeicon_border_red, icona(home));
    }

    @Test
    public void connessioneNonRiuscita() throws Exception {
        // Closing the shared socket before Home connects makes the connection fail.
        socket().close();
        Home home = avviaHome();
        connetti(home);
        assertEquals(stringa(R.string.bluetooth_connection_failed), toast());
        assertEquals(R.drawable.homeicon_border_red, icona(home));
    }
}
